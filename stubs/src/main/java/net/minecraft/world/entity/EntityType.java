// Stand-in for Minecraft's EntityType: a registered entity kind with its factory.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    /**
     * The pig gets the default 0.6 by 1.8 size here; the game's pig is 0.9 by 0.9.
     */
    public static final EntityType<Pig> f_20510_ = register("pig", new EntityType<>(Pig::new, MobCategory.CREATURE));
    public static final EntityType<Player> f_20532_ = register("player", new EntityType<>((type, level) -> null, MobCategory.MISC));
    public static final EntityType<ItemEntity> f_20461_ = register("item", new EntityType<>(ItemEntity::new, MobCategory.MISC, 0.25F, 0.25F));

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final float width;
    private final float height;

    public EntityType(EntityFactory<T> factory, MobCategory category) {
        this(factory, category, 0.6F, 1.8F);
    }

    private EntityType(EntityFactory<T> factory, MobCategory category, float width, float height) {
        this.factory = factory;
        this.category = category;
        this.width = width;
        this.height = height;
    }

    private static <T extends Entity> EntityType<T> register(String path, EntityType<T> type) {
        return BuiltInRegistries.f_256780_.register(new ResourceLocation("minecraft", path), type);
    }

    float width() {
        return width;
    }

    float height() {
        return height;
    }

    public Component m_20676_() {
        ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(this);
        return Component.m_237115_(id == null ? "entity.unregistered" : "entity." + id.m_135827_() + "." + id.m_135815_());
    }

    public T m_262496_(ServerLevel level, BlockPos pos, MobSpawnType reason) {
        T entity = factory.m_20721_(this, level);
        if (entity == null) {
            return null;
        }
        // Yaw and pitch stay 0 and no spawn setup runs; the game picks a random yaw and finalizes
        // mobs before adding them.
        entity.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.0F, 0.0F);
        level.m_7967_(entity);
        return entity;
    }

    public interface EntityFactory<T extends Entity> {
        T m_20721_(EntityType<T> type, Level level);
    }
}
