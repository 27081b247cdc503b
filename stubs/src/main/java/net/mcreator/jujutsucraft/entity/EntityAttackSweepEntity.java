// Stand-in for JujutsuCraft's EntityAttackSweepEntity: an attack hitbox (a @Pseudo mixin target).
package net.mcreator.jujutsucraft.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;

public class EntityAttackSweepEntity extends Entity {
    public EntityAttackSweepEntity(EntityType<EntityAttackSweepEntity> type, Level level) {
        super(type, level);
    }

    public EntityDimensions m_6972_(Pose pose) {
        return EntityDimensions.m_20395_(2.0F, 2.0F);
    }
}
