// Stand-in helper for JujutsuCraft's procedures: reads and writes a player's technique variables.
package net.mcreator.jujutsucraft.procedures;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PlayerVariables;
import net.minecraft.world.entity.Entity;

final class Techniques {
    private Techniques() {
    }

    static PlayerVariables vars(Entity entity) {
        return entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY).orElse(new PlayerVariables());
    }

    static PlayerVariables select(Entity entity, double technique) {
        PlayerVariables vars = vars(entity);
        vars.PlayerCurseTechnique = technique;
        vars.PlayerCurseTechnique2 = technique;
        vars.SecondTechnique = false;
        vars.PlayerSelectCurseTechnique = 0;
        vars.syncPlayerVariables(entity);
        return vars;
    }
}
