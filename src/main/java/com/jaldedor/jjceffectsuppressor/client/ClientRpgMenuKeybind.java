/*
 * Registers the key that opens the RPG menu and polls it once per client tick. A press toggles
 * JjcRpgMenuScreen and sends a "request" RpgMenuActionPacket. Once f_91074_ and f_91073_ are both
 * present, the same request is sent again at four fixed points during a 140-tick window.
 */
package com.jaldedor.jjceffectsuppressor.client;

import com.jaldedor.jjceffectsuppressor.ModNetwork;
import com.jaldedor.jjceffectsuppressor.network.RpgMenuActionPacket;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

public final class ClientRpgMenuKeybind {
    public static final String CATEGORY = "key.categories.jjc_effect_suppressor.rpg";
    public static final KeyMapping OPEN_RPG_MENU = new KeyMapping(
            "key.jjc_effect_suppressor.open_rpg_menu",
            InputConstants.Type.KEYSYM,
            74,
            CATEGORY
    );

    /**
     * Ticks left in the post-join window during which extra requests are sent.
     */
    private static int joinSyncTicks = 0;
    /**
     * Marks that the join window has already started, so it begins only once per stretch in which
     * both values are non-null.
     */
    private static boolean hadClientWorld = false;

    private ClientRpgMenuKeybind() {
    }

    @Mod.EventBusSubscriber(modid = "jjc_effect_suppressor", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class ModBusEvents {
        private ModBusEvents() {
        }

        @SubscribeEvent
        public static void registerKeys(RegisterKeyMappingsEvent event) {
            event.register(OPEN_RPG_MENU);
        }
    }

    @Mod.EventBusSubscriber(modid = "jjc_effect_suppressor", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
    public static final class ForgeBusEvents {
        private ForgeBusEvents() {
        }

        @SubscribeEvent
        public static void onClientTick(TickEvent.ClientTickEvent event) {
            if (event.phase != TickEvent.Phase.END) return;

            Minecraft mc = Minecraft.m_91087_();
            // Clearing both fields here makes the next time both values are present start a new
            // 140-tick window.
            if (mc.f_91074_ == null || mc.f_91073_ == null) {
                joinSyncTicks = 0;
                hadClientWorld = false;
                return;
            }

            if (!hadClientWorld) {
                hadClientWorld = true;
                joinSyncTicks = 140; // ~7 seconds of retry window after joining.
            }

            // Each true result toggles the screen and also asks the server for fresh data.
            while (OPEN_RPG_MENU.m_90859_()) {
                JjcRpgMenuScreen.toggleManually();
                ModNetwork.CHANNEL.sendToServer(new RpgMenuActionPacket("request", ""));
            }

            // Re-request the menu data a few times after joining.
            if (joinSyncTicks > 0) {
                joinSyncTicks--;
                // Counting from the first tick with a world, where the counter goes from 140 to
                // 139, these values are reached on ticks 20, 60, 100 and 130.
                if (joinSyncTicks == 120 || joinSyncTicks == 80 || joinSyncTicks == 40 || joinSyncTicks == 10) {
                    ModNetwork.CHANNEL.sendToServer(new RpgMenuActionPacket("request", ""));
                }
            }
        }
    }
}
