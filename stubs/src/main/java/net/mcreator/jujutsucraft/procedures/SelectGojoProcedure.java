// Stand-in for JujutsuCraft's SelectGojoProcedure: gives the player Limitless (technique 2) with the Six Eyes.
package net.mcreator.jujutsucraft.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class SelectGojoProcedure {
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        Techniques.select(entity, 2).FlagSixEyes = true;
    }
}
