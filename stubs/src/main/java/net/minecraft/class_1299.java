// Stand-in for Minecraft's net.minecraft.entity.EntityType (intermediary class_1299): creates entities and
// gives them their size. Registered by id in Registries.ENTITY_TYPE: the types the mod names and the
// vanilla mobs a quest data pack names, hostile ones as plain HostileEntity, others as PathAwareEntity.
package net.minecraft;

public class class_1299<T extends class_1297> implements class_5575<class_1297, T> {
    /** TypeFilter: the entity itself when it is of this type (used by World.getEntitiesByType). */
    @Override
    @SuppressWarnings("unchecked")
    public T method_31796(class_1297 entity) {
        return entity.method_5864() == this ? (T) entity : null;
    }

    @Override
    public Class<? extends class_1297> method_31794() {
        return class_1297.class;
    }

    public static final class_1299<class_1646> field_6077 = register("villager", class_1646::new, 0.6F, 1.95F);
    public static final class_1299<class_3222> field_6097 = register("player", null, 0.6F, 1.8F);
    public static final class_1299<class_1542> field_6052 = register("item", class_1542::new, 0.25F, 0.25F);
    public static final class_1299<class_1541> field_6063 = register("tnt", class_1541::new, 0.98F, 0.98F);

    static {
        for (String id : new String[] {"zombie", "husk", "drowned", "zombie_villager", "skeleton", "stray",
                "wither_skeleton", "creeper", "witch", "pillager", "vindicator", "evoker", "enderman", "blaze"}) {
            // Every mob here shares 0.6 by 1.95. In the game a creeper or an enderman has its own
            // height.
            class_1299.<class_1588>register(id, class_1588::new, 0.6F, 1.95F);
        }
        class_1299.<class_1588>register("spider", class_1588::new, 1.4F, 0.9F);
        class_1299.<class_1588>register("cave_spider", class_1588::new, 0.7F, 0.5F);
        class_1299.<class_1588>register("ravager", class_1588::new, 1.95F, 2.2F);
        for (String id : new String[] {"pig", "cow", "sheep", "chicken", "horse", "wolf"}) {
            // Every animal here gets the cow's 0.9 by 1.4. In the game a chicken is 0.4 by 0.7.
            class_1299.<class_1314>register(id, class_1314::new, 0.9F, 1.4F);
        }
        class_1299.<class_1314>register("iron_golem", class_1314::new, 1.4F, 2.7F);
    }

    private final class_4049<T> factory;
    private final float width;
    private final float height;

    public class_1299(class_4049<T> factory, float width, float height) {
        this.factory = factory;
        this.width = width;
        this.height = height;
    }

    private static <T extends class_1297> class_1299<T> register(String id, class_4049<T> factory, float width, float height) {
        return class_2378.method_10230(class_7923.field_41177, class_2960.method_60656(id), new class_1299<>(factory, width, height));
    }

    /** A new entity of this type in the world, not yet spawned; null for a type made otherwise (player). */
    public T method_5883(class_1937 world) {
        return factory == null ? null : factory.create(this, world);
    }

    public boolean method_5896() {
        return this != field_6097;
    }

    public class_2561 method_5897() {
        class_2960 id = class_7923.field_41177.method_10221(this);
        return class_2561.method_43471("entity." + id.method_12836() + "." + id.method_12832());
    }

    public float method_17685() {
        return width;
    }

    public float method_17686() {
        return height;
    }

    @Override
    public String toString() {
        return "EntityType[" + class_7923.field_41177.method_10221(this) + "]";
    }

    @FunctionalInterface
    public interface class_4049<T extends class_1297> {
        T create(class_1299<T> type, class_1937 world);
    }
}
