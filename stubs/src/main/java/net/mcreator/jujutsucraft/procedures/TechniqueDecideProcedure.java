// Stand-in for JujutsuCraft's TechniqueDecideProcedure: makes one move the player's selected technique.
package net.mcreator.jujutsucraft.procedures;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PlayerVariables;
import net.minecraft.world.entity.Entity;

public class TechniqueDecideProcedure {
    public static void execute(Entity entity, boolean passive, boolean physical, double cost, double playerCT,
                               double playerSelect, String name) {
        if (entity == null || name == null) {
            return;
        }
        PlayerVariables vars = Techniques.vars(entity);
        vars.PassiveTechnique = passive;
        vars.PhysicalAttack = physical;
        vars.noChangeTechnique = false;
        vars.PlayerSelectCurseTechnique = playerSelect;
        vars.PlayerSelectCurseTechniqueName = name;
        vars.PlayerSelectCurseTechniqueCost = cost;
        vars.PlayerSelectCurseTechniqueCostOrgin = cost;
        vars.OverlayCursePower = "Curse Power";
        vars.OverlayCost = "Cost";
        vars.syncPlayerVariables(entity);
    }
}
