/*
 * Invoker interface that lets outside code call method_14134 on class_3215 with chunkX, chunkZ, a
 * class_2806 and the create flag. It returns a CompletableFuture of class_9259; callers cast the
 * manager to this interface.
 */
package net.norsario.mixin;

import java.util.concurrent.CompletableFuture;

import net.minecraft.class_2791;
import net.minecraft.class_2806;
import net.minecraft.class_3215;
import net.minecraft.class_9259;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_3215.class)
public interface ServerChunkManagerAccessor {
    @Invoker("method_14134")
    CompletableFuture<class_9259<class_2791>> norsario$invokeGetChunkFuture(int chunkX, int chunkZ, class_2806 leastStatus, boolean create);
}
