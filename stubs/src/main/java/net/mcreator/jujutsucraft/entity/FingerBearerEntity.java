// Stand-in for JujutsuCraft's FingerBearerEntity: the curse that carries a Sukuna finger.
package net.mcreator.jujutsucraft.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class FingerBearerEntity extends Monster {
    public FingerBearerEntity(EntityType<FingerBearerEntity> type, Level level) {
        super(type, level);
    }
}
