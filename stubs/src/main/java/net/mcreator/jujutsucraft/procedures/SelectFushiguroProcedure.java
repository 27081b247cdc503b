// Stand-in for JujutsuCraft's SelectFushiguroProcedure: gives the player Ten Shadows (technique 6).
package net.mcreator.jujutsucraft.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class SelectFushiguroProcedure {
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        Techniques.select(entity, 6);
    }
}
