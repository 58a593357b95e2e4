// Stand-in for Fabric API's net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener: a
// listener whose reload (class_4013.method_14491) reads the resources in one go.
package net.fabricmc.fabric.api.resource;

import net.minecraft.class_4013;

public interface SimpleSynchronousResourceReloadListener extends IdentifiableResourceReloadListener, class_4013 {
}
