/*
 * Checks the client HUD lines drawn from a combat state sync, using a client Host and a
 * GuiGraphics whose text draw only records each string.
 */
package com.jaldedor.jjceffectsuppressor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jaldedor.jjceffectsuppressor.example.Host;
import com.jaldedor.jjceffectsuppressor.network.CombatStateSyncPacket;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

class ClientHudTest {

    /** C3: a synced combat state shows the stagger and move-cooldown lines, counting down, and clears once stale; guard/parry stay off. */
    @Test
    void combatStateSyncDrawsHudLines() {
        Host host = new Host(Dist.CLIENT);
        ServerPlayer p = host.join("HudWatcher", false);
        List<String> lines = new ArrayList<>();
        // Overriding this one draw call turns the overlay's output into a list of strings the
        // asserts can compare.
        GuiGraphics graphics = new GuiGraphics() {
            @Override
            public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) {
                lines.add(text.getString());
                return x;
            }
        };
        RenderGuiOverlayEvent.Post hotbar = new RenderGuiOverlayEvent.Post(graphics, VanillaGuiOverlay.HOTBAR.type());
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p),
                new CombatStateSyncPacket(true, true, true, 10, 30, 55, 5, 60, true, 40, 3));
        // The same hotbar Post event is posted at each check, with the list cleared in between.
        MinecraftForge.EVENT_BUS.post(hotbar);
        assertEquals(List.of("STAGGERED: 3.0s", "Selected Move CD: 2.0s"), lines);
        host.tick(2);
        lines.clear();
        MinecraftForge.EVENT_BUS.post(hotbar);
        // Two ticks take 0.1s off each line, as 20 ticks a second shown in tenths.
        assertEquals(List.of("STAGGERED: 2.9s", "Selected Move CD: 1.9s"), lines);
        host.tick(12);
        lines.clear();
        MinecraftForge.EVENT_BUS.post(hotbar);
        // After 14 ticks both timers would still read above zero, yet nothing is drawn: the state
        // is dropped as stale, not counted out.
        assertEquals(List.of(), lines);
        host.leave(p);
    }
}
