// Stand-in for JujutsuCraft's JujutsucraftModGameRules: the jujutsuGainFame rule.
package net.mcreator.jujutsucraft.init;

import net.minecraft.world.level.GameRules;

public class JujutsucraftModGameRules {
    public static final GameRules.Key<GameRules.BooleanValue> JUJUTSU_GAIN_FAME = GameRules.register("jujutsuGainFame", true);
}
