// Stand-in for JujutsuCraft's PlayerPhysicalAbilityProcedure: the physical-gift passive that raises the player's health.
package net.mcreator.jujutsucraft.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

public class PlayerPhysicalAbilityProcedure {
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (entity instanceof LivingEntity living && living.m_21223_() > 0.0F) {
            living.m_21153_(living.m_21223_() + 2.0F);
        }
    }
}
