// Stand-in for Minecraft's net.minecraft.server.command.ServerCommandSource (intermediary class_2168): who runs
// a command, where, and with which permission level. Feedback and errors go to the source's player (as
// chat messages) or, for the console, to standard output; every line is also kept in messages.
package net.minecraft;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.server.MinecraftServer;

public class class_2168 {
    private final MinecraftServer server;
    private final class_3218 world;
    private final class_1297 entity;
    private final int level;
    public final List<class_2561> messages = new ArrayList<>();

    public class_2168(MinecraftServer server, class_3218 world, class_1297 entity, int level) {
        this.server = server;
        this.world = world;
        this.entity = entity;
        this.level = level;
    }

    public MinecraftServer method_9211() {
        return server;
    }

    public class_3218 method_9225() {
        return world;
    }

    public class_1297 method_9228() {
        return entity;
    }

    public boolean method_9259(int level) {
        return this.level >= level;
    }

    public class_3222 method_44023() {
        return entity instanceof class_3222 player ? player : null;
    }

    public class_3222 method_9207() throws CommandSyntaxException {
        if (entity instanceof class_3222 player) {
            return player;
        }
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    /**
     * broadcastToOps is ignored in this stub; in Minecraft, true also sends the feedback to other
     * operators.
     */
    public void method_9226(Supplier<class_2561> feedbackSupplier, boolean broadcastToOps) {
        output(feedbackSupplier.get());
    }

    public void method_9213(class_2561 message) {
        output(class_2561.method_43473().method_10852(message).method_27692(class_124.field_1061));
    }

    private void output(class_2561 message) {
        messages.add(message);
        if (entity instanceof class_3222 player) {
            player.method_7353(message, false);
        } else if (entity == null) {
            System.out.println(message.getString());
        }
    }
}
