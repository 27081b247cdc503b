// Stand-in for JujutsuCraft's KeyChangeTechniqueOnKeyPressedProcedure: steps to the next physical move.
package net.mcreator.jujutsucraft.procedures;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PlayerVariables;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class KeyChangeTechniqueOnKeyPressedProcedure {
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (entity == null) {
            return;
        }
        PlayerVariables vars = Techniques.vars(entity);
        if (vars.noChangeTechnique) {
            return;
        }
        // Cycles through only three physical moves whatever the technique, where the mod's
        // procedure steps through the technique's own moves.
        int next = vars.PhysicalAttack ? ((int) Math.round(vars.PlayerSelectCurseTechnique) + 1) % 3 : 0;
        String name = Component.m_237115_("jujutsu.technique.attack" + (next + 1)).getString();
        TechniqueDecideProcedure.execute(entity, false, true, 0, vars.PlayerCurseTechnique, next, name);
    }
}
