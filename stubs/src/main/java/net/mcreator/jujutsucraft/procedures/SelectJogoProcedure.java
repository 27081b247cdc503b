// Stand-in for JujutsuCraft's SelectJogoProcedure: gives the player Disaster Flames (technique 4), a curse's technique.
package net.mcreator.jujutsucraft.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class SelectJogoProcedure {
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        Techniques.select(entity, 4);
    }
}
