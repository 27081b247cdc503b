// Stand-in for JujutsuCraft's SelectSukunaProcedure: gives the player Shrine (technique 1).
package net.mcreator.jujutsucraft.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class SelectSukunaProcedure {
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        Techniques.select(entity, 1);
    }
}
