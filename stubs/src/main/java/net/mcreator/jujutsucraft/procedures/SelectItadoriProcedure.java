// Stand-in for JujutsuCraft's SelectItadoriProcedure: gives the player Divergent Fist (technique 21).
package net.mcreator.jujutsucraft.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class SelectItadoriProcedure {
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        Techniques.select(entity, 21);
    }
}
