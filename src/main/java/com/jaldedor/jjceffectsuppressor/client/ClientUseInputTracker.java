/*
 * Declares a client-only Forge event subscriber with a private constructor and no handler methods,
 * so it receives no events.
 */
package com.jaldedor.jjceffectsuppressor.client;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jjc_effect_suppressor", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ClientUseInputTracker {
    private ClientUseInputTracker() {
    }

}
