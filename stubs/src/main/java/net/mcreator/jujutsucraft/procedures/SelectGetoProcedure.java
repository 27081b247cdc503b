// Stand-in for JujutsuCraft's SelectGetoProcedure: gives the player Cursed Spirit Manipulation (technique 18).
package net.mcreator.jujutsucraft.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class SelectGetoProcedure {
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        Techniques.select(entity, 18);
    }
}
