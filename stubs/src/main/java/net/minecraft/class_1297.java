// Stand-in for Minecraft's net.minecraft.entity.Entity (intermediary class_1297): an entity in a world,
// with its id, UUID, position, rotation, velocity, tracked data, command tags, custom name, vehicle and
// NBT. No physics: velocity is kept but never moves the entity; there is no fluid or collision check.
package net.minecraft;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.server.MinecraftServer;

public abstract class class_1297 {
    private static final AtomicInteger CURRENT_ID = new AtomicInteger();

    protected final class_2945 field_6011;
    public float field_5982;
    public float field_6004;
    public int field_6012;
    public float field_6017;
    public boolean field_6037;
    private final class_1299<?> type;
    private final int id = CURRENT_ID.incrementAndGet();
    private final class_5819 random = class_5819.method_43049(System.nanoTime() ^ id * 31L);
    private final Set<String> commandTags = new LinkedHashSet<>();
    private UUID uuid = UUID.randomUUID();
    private class_1937 world;
    private double x;
    private double y;
    private double z;
    private float yaw;
    private float pitch;
    private class_243 velocity = class_243.field_1353;
    private boolean onGround;
    private boolean sneaking;
    private boolean invisible;
    private boolean glowing;
    private class_2561 customName;
    private boolean customNameVisible;
    private class_1297 vehicle;
    private class_5529 removalReason;

    protected class_1297(class_1299<?> type, class_1937 world) {
        this.type = type;
        this.world = world;
        class_2945.class_9222 builder = new class_2945.class_9222(this);
        this.method_5693(builder);
        this.field_6011 = builder.method_56911();
    }

    protected abstract void method_5693(class_2945.class_9222 builder);

    protected abstract void method_5749(class_2487 nbt);

    protected abstract void method_5652(class_2487 nbt);

    /** Writes the entity's own NBT and that of its subclasses, as the game does when it saves an entity. */
    public class_2487 method_5647(class_2487 nbt) {
        // Position and motion are saved under six separate keys in this stub, unlike the game,
        // which saves them as the Pos and Motion lists of three doubles, so NBT written here will
        // not load in the game, nor game NBT here.
        nbt.method_10549("PosX", x);
        nbt.method_10549("PosY", y);
        nbt.method_10549("PosZ", z);
        nbt.method_10549("MotionX", velocity.field_1352);
        nbt.method_10549("MotionY", velocity.field_1351);
        nbt.method_10549("MotionZ", velocity.field_1350);
        class_2499 rotation = new class_2499();
        rotation.add(class_2494.method_23244(yaw));
        rotation.add(class_2494.method_23244(pitch));
        nbt.method_10566("Rotation", rotation);
        nbt.method_10556("OnGround", onGround);
        nbt.method_10569("Age", field_6012);
        nbt.method_25927("UUID", uuid);
        if (customName != null) {
            nbt.method_10582("CustomName", customName.getString());
        }
        if (customNameVisible) {
            nbt.method_10556("CustomNameVisible", true);
        }
        if (invisible) {
            nbt.method_10556("Invisible", true);
        }
        if (glowing) {
            nbt.method_10556("Glowing", true);
        }
        if (!commandTags.isEmpty()) {
            class_2499 tags = new class_2499();
            for (String tag : commandTags) {
                tags.add(class_2519.method_23256(tag));
            }
            nbt.method_10566("Tags", tags);
        }
        method_5652(nbt);
        return nbt;
    }

    public void method_5651(class_2487 nbt) {
        method_5814(nbt.method_10574("PosX"), nbt.method_10574("PosY"), nbt.method_10574("PosZ"));
        velocity = new class_243(nbt.method_10574("MotionX"), nbt.method_10574("MotionY"), nbt.method_10574("MotionZ"));
        if (nbt.method_10545("Rotation")) {
            class_2499 rotation = nbt.method_10554("Rotation", 5);
            if (rotation.size() == 2 && rotation.get(0) instanceof class_2494 savedYaw && rotation.get(1) instanceof class_2494 savedPitch) {
                yaw = savedYaw.value();
                pitch = savedPitch.value();
            }
        }
        onGround = nbt.method_10577("OnGround");
        field_6012 = nbt.method_10550("Age");
        if (nbt.method_25928("UUID")) {
            uuid = nbt.method_25926("UUID");
        }
        customName = nbt.method_10545("CustomName") ? class_2561.method_43470(nbt.method_10558("CustomName")) : null;
        customNameVisible = nbt.method_10577("CustomNameVisible");
        invisible = nbt.method_10577("Invisible");
        glowing = nbt.method_10577("Glowing");
        commandTags.clear();
        class_2499 tags = nbt.method_10554("Tags", 8);
        for (int i = 0; i < tags.size(); i++) {
            commandTags.add(tags.method_10608(i));
        }
        method_5749(nbt);
    }

    /** Ages the entity by one tick and keeps it on its vehicle. */
    public void method_5773() {
        field_5982 = yaw;
        field_6004 = pitch;
        field_6012++;
        if (vehicle != null) {
            if (vehicle.method_31481()) {
                vehicle = null;
            } else {
                method_5814(vehicle.x, vehicle.y + vehicle.type.method_17686(), vehicle.z);
            }
        }
    }

    public class_1299<?> method_5864() {
        return type;
    }

    public int method_5628() {
        return id;
    }

    public UUID method_5667() {
        return uuid;
    }

    public void method_5826(UUID uuid) {
        this.uuid = uuid;
    }

    public class_1937 method_37908() {
        return world;
    }

    /** Set by the world that takes the entity in (ServerWorld.spawnEntity) or moves it. */
    protected void method_51502(class_1937 world) {
        this.world = world;
    }

    public MinecraftServer method_5682() {
        return world == null ? null : world.method_8503();
    }

    public class_5819 method_59922() {
        return random;
    }

    public class_8109 method_48923() {
        return new class_8109();
    }

    public double method_23317() {
        return x;
    }

    public double method_23318() {
        return y;
    }

    public double method_23321() {
        return z;
    }

    public int method_31478() {
        return (int) Math.floor(y);
    }

    public class_243 method_19538() {
        return new class_243(x, y, z);
    }

    public class_2338 method_24515() {
        return class_2338.method_49637(x, y, z);
    }

    public float method_17682() {
        return type.method_17686();
    }

    public float method_5751() {
        return type.method_17686() * 0.85F;
    }

    public double method_23320() {
        return y + method_5751();
    }

    public class_243 method_33571() {
        return new class_243(x, method_23320(), z);
    }

    public class_238 method_5829() {
        double halfWidth = type.method_17685() / 2.0;
        return new class_238(x - halfWidth, y, z - halfWidth, x + halfWidth, y + type.method_17686(), z + halfWidth);
    }

    public void method_5814(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void method_5808(double x, double y, double z, float yaw, float pitch) {
        method_5814(x, y, z);
        method_36456(yaw);
        method_36457(pitch);
    }

    public void method_5859(double x, double y, double z) {
        method_5808(x, y, z, yaw, pitch);
    }

    public float method_36454() {
        return yaw;
    }

    public float method_36455() {
        return pitch;
    }

    public void method_36456(float yaw) {
        this.yaw = yaw;
    }

    public void method_36457(float pitch) {
        this.pitch = pitch;
    }

    public void method_5636(float bodyYaw) {
    }

    public void method_5847(float headYaw) {
    }

    public class_243 method_18798() {
        return velocity;
    }

    public void method_18799(class_243 velocity) {
        this.velocity = velocity;
    }

    public void method_18800(double x, double y, double z) {
        method_18799(new class_243(x, y, z));
    }

    public void method_24830(boolean onGround) {
        this.onGround = onGround;
    }

    public double method_5649(double x, double y, double z) {
        double dx = this.x - x;
        double dy = this.y - y;
        double dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double method_5707(class_243 pos) {
        return method_5649(pos.field_1352, pos.field_1351, pos.field_1350);
    }

    public double method_5858(class_1297 other) {
        return method_5649(other.x, other.y, other.z);
    }

    /**
     * Always false in this stub, unlike the game, which checks the water the entity touches.
     */
    public boolean method_5799() {
        return false;
    }

    /**
     * Always false in this stub, unlike the game, which checks for lava around the entity.
     */
    public boolean method_5771() {
        return false;
    }

    /**
     * Always false in this stub, unlike the game, which checks whether the eyes are under water.
     */
    public boolean method_5869() {
        return false;
    }

    public boolean method_5715() {
        return sneaking;
    }

    public void method_5660(boolean sneaking) {
        this.sneaking = sneaking;
    }

    public boolean method_7325() {
        return false;
    }

    public void method_5648(boolean invisible) {
        this.invisible = invisible;
    }

    public void method_5834(boolean glowing) {
        this.glowing = glowing;
    }

    public boolean method_5805() {
        return !method_31481();
    }

    public boolean method_31481() {
        return removalReason != null;
    }

    public void method_31472() {
        method_5650(class_5529.field_26999);
    }

    /** Marks the entity removed; the world drops removed entities from its list. */
    public void method_5650(class_5529 reason) {
        if (removalReason == null) {
            removalReason = reason;
        }
        vehicle = null;
    }

    public void method_5768() {
        method_5650(class_5529.field_26998);
    }

    public boolean method_5643(class_1282 source, float amount) {
        return false;
    }

    public class_1269 method_5688(class_1657 player, class_1268 hand) {
        return class_1269.field_5811;
    }

    public boolean method_5687(int level) {
        return method_5211() >= level;
    }

    protected int method_5211() {
        return 0;
    }

    public Set<String> method_5752() {
        return commandTags;
    }

    public boolean method_5780(String tag) {
        return commandTags.size() < 1024 && commandTags.add(tag);
    }

    public boolean method_5738(String tag) {
        return commandTags.remove(tag);
    }

    public class_2561 method_5797() {
        return customName;
    }

    public void method_5665(class_2561 name) {
        this.customName = name;
    }

    public boolean method_16914() {
        return customName != null;
    }

    public void method_5880(boolean visible) {
        this.customNameVisible = visible;
    }

    public class_2561 method_5476() {
        return customName != null ? customName : type.method_5897();
    }

    public class_1297 method_5854() {
        return vehicle;
    }

    /**
     * The force flag is ignored and the vehicle keeps no list of passengers, unlike the game,
     * where the vehicle tracks its passengers and force skips the ride checks.
     */
    public boolean method_5873(class_1297 entity, boolean force) {
        if (entity == this || entity == null || entity.method_31481()) {
            return false;
        }
        vehicle = entity;
        method_5814(entity.x, entity.y + entity.type.method_17686(), entity.z);
        return true;
    }

    /** Drops the stack as an item entity at the entity's feet; null when nothing is dropped. */
    public class_1542 method_5775(class_1799 stack) {
        // Unlike the game, the dropped item gets no pickup delay, so it can be picked up at once.
        if (stack.method_7960() || world == null || world.method_8608()) {
            return null;
        }
        class_1542 item = new class_1542(world, x, y, z, stack.method_7972());
        world.method_8649(item);
        return item;
    }

    /** Moves the entity to the target; into another world it goes as a copy, as the game does. */
    public class_1297 method_5731(class_5454 target) {
        if (method_31481()) {
            return null;
        }
        class_3218 destination = target.world();
        if (destination == null || destination == world) {
            method_5808(target.pos().field_1352, target.pos().field_1351, target.pos().field_1350, target.yaw(), target.pitch());
            method_18799(target.velocity());
            target.postDimensionTransition().onTransition(this);
            return this;
        }
        class_1297 copy = type.method_5883(destination);
        if (copy == null) {
            return null;
        }
        copy.method_5651(method_5647(new class_2487()));
        copy.method_5808(target.pos().field_1352, target.pos().field_1351, target.pos().field_1350, target.yaw(), target.pitch());
        copy.method_18799(target.velocity());
        method_5650(class_5529.field_27002);
        destination.method_8649(copy);
        target.postDimensionTransition().onTransition(copy);
        return copy;
    }

    /**
     * Plays nothing in this stub, unlike the game, which plays the sound at the entity unless it
     * is silent.
     */
    public void method_5783(class_3414 sound, float volume, float pitch) {
    }

    public class_3419 method_5634() {
        return class_3419.field_15254;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + method_5476().getString() + "'/" + id + ", " + x + ", " + y + ", " + z + "]";
    }

    public enum class_5529 {
        field_26998,
        field_26999,
        field_27002
    }
}
