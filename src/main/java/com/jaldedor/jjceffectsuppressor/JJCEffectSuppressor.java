/*
 * Builds the Forge mod instance. Its constructor registers fourteen handler classes on the Forge
 * event bus, then sets up the network channel and logs the version. Each handler is registered as
 * a Class object, so Forge binds only that class's static @SubscribeEvent methods.
 */
package com.jaldedor.jjceffectsuppressor;

import com.jaldedor.jjceffectsuppressor.rpg.CurseCirculation;
import com.jaldedor.jjceffectsuppressor.rpg.FingerBalance;
import com.jaldedor.jjceffectsuppressor.rpg.GetoCurseDeathPreserver;
import com.jaldedor.jjceffectsuppressor.rpg.GetoKeepInventoryCloneShim;
import com.jaldedor.jjceffectsuppressor.rpg.JakesTeams;
import com.jaldedor.jjceffectsuppressor.rpg.JjcNativeConfigFixes;
import com.jaldedor.jjceffectsuppressor.rpg.QuestManager;
import com.jaldedor.jjceffectsuppressor.rpg.RPGController;
import com.jaldedor.jjceffectsuppressor.rpg.SpawnControl;
import com.jaldedor.jjceffectsuppressor.rpg.StackingSanitizer;
import com.mojang.logging.LogUtils;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * JJC Effect Suppressor mod entry point: registers the event handlers
 * and the network channel.
 */
@Mod(JJCEffectSuppressor.MODID)
public class JJCEffectSuppressor {
    public static final String MODID = "jjc_effect_suppressor";
    /**
     * Read only by the load message below.
     */
    public static final String VERSION = "V226";
    public static final Logger LOGGER = LogUtils.getLogger();

    public JJCEffectSuppressor() {
        MinecraftForge.EVENT_BUS.register(EffectBlocker.class);
        MinecraftForge.EVENT_BUS.register(CombatController.class);
        MinecraftForge.EVENT_BUS.register(StarterItemCleanup.class);
        MinecraftForge.EVENT_BUS.register(SixEyesSuppressor.class);
        MinecraftForge.EVENT_BUS.register(SpawnControl.class);
        MinecraftForge.EVENT_BUS.register(FingerBalance.class);
        MinecraftForge.EVENT_BUS.register(RPGController.class);
        MinecraftForge.EVENT_BUS.register(JakesTeams.class);
        MinecraftForge.EVENT_BUS.register(StackingSanitizer.class);
        MinecraftForge.EVENT_BUS.register(GetoKeepInventoryCloneShim.class);
        MinecraftForge.EVENT_BUS.register(JjcNativeConfigFixes.class);
        MinecraftForge.EVENT_BUS.register(CurseCirculation.class);
        MinecraftForge.EVENT_BUS.register(QuestManager.class);
        MinecraftForge.EVENT_BUS.register(GetoCurseDeathPreserver.class);

        // Runs once, during mod construction. ModNetwork hands out packet ids in call order, so a
        // second register call would add the same packet classes again under new ids.
        ModNetwork.register();

        LOGGER.info("JujutsuCraft Effect Suppressor {} loaded. See README.txt for the changelog.", VERSION);
    }
}
