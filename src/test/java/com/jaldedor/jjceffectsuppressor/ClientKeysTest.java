/*
 * Client-side key tests: each starts a client Host, logs in a player with the shrine kit and
 * drives key, mouse and screen input through Host, then checks the quickcast entries
 * SelectMoveSlotPacket writes to persistent data and the binding RPGData stores.
 */
package com.jaldedor.jjceffectsuppressor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaldedor.jjceffectsuppressor.example.Host;
import com.jaldedor.jjceffectsuppressor.network.RpgMenuActionPacket;
import com.jaldedor.jjceffectsuppressor.rpg.RPGData;
import com.mojang.blaze3d.platform.InputConstants;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PlayerVariables;
import net.minecraft.client.KeyMapping;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import org.junit.jupiter.api.Test;

class ClientKeysTest {

    /**
     * Sends the shrine kit choice as the client would, then presses key 256 before handing the
     * player back.
     */
    private static ServerPlayer joinWithKit(Host host, String name) {
        ServerPlayer p = host.join(name, false);
        ModNetwork.CHANNEL.sendToServer(new RpgMenuActionPacket("choose_kit", "shrine"));
        host.key(256);
        return p;
    }

    /** C2: a quick-cast key held reaches the server as a slot press; its release starts the quick-cast cleanup. */
    @Test
    void quickCastKeyPressAndRelease() {
        Host host = new Host(Dist.CLIENT);
        ServerPlayer p = joinWithKit(host, "QuickCaster");
        // Binds the third quick-move mapping to key 71 directly, as Host.bind would.
        for (KeyMapping mapping : host.client.f_91066_.f_92059_) {
            if (mapping.m_90860_().equals("key.jjc_effect_suppressor.quick_move_3")) mapping.setKey(InputConstants.Type.KEYSYM.m_84895_(71));
        }
        CompoundTag data = p.getPersistentData();
        // Host.key holds the key down across one tick, so the press arrives as slot 3 with key
        // "100:3", the technique base 100 after the shrine kit joined with the slot.
        host.key(71);
        assertEquals(3, data.m_128451_("jjces_rpg_active_quickcast_slot"));
        assertEquals("100:3", data.m_128461_("jjces_rpg_active_quickcast_key"));
        assertTrue(data.m_128471_("jjces_rpg_holding_quickcast"));
        // The release reaches the server on the following tick, which clears the holding flag and
        // leaves the cleanup counter at 4.
        host.tick(1);
        assertFalse(data.m_128471_("jjces_rpg_holding_quickcast"));
        assertEquals(4, data.m_128451_("jjces_rpg_release_cleanup_ticks"));
        host.leave(p);
    }

    private static void startBind(Host host) {
        // Key 74 opens the menu; the second assert prints the screen line when the bind button is
        // missing.
        host.key(74);
        assertTrue(host.click("Innate Bindings"));
        assertTrue(host.click("Bind: Unbound"), host.screenLine());
    }

    /** C2: a key bound in Innate Bindings (a lone Shift waits for the next key) is stored by the server, sent back, and pressed with no screen open selects its move, Knockback Attack. */
    @Test
    void innateBindingKeyCastsWithNoScreenOpen() {
        Host host = new Host(Dist.CLIENT);
        ServerPlayer p = joinWithKit(host, "KeyBinder");
        startBind(host);
        // Key 340 alone makes no binding; 75, the next key, is the one stored.
        host.key(340);
        host.key(75);
        // The bound move is physical move 4202, one of the ids SelectMoveSlotPacket accepts beside
        // slots 1 to 30.
        assertEquals("4202", RPGData.boundMoveByKey(p, 75));
        assertTrue(host.screenLine().contains("[Bind: K]"), host.screenLine());
        assertTrue(host.click("Close"));
        CompoundTag data = p.getPersistentData();
        // After Close no screen is open, so the key goes to the key mappings and casts the bound
        // move.
        host.key(75);
        PlayerVariables vars = p.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY).orElse(null);
        assertTrue(vars.PhysicalAttack);
        assertEquals("Knockback Attack", vars.PlayerSelectCurseTechniqueName);
        assertTrue(data.m_128471_("jjces_rpg_holding_quickcast"));
        host.tick(1);
        assertFalse(data.m_128471_("jjces_rpg_holding_quickcast"));
        assertEquals(4, data.m_128451_("jjces_rpg_release_cleanup_ticks"));
        host.leave(p);
    }

    /** C2: a move bound to a mouse button in Innate Bindings sends its press and release to the server. */
    @Test
    void innateBindingMouseButtonCasts() {
        Host host = new Host(Dist.CLIENT);
        ServerPlayer p = joinWithKit(host, "MouseBinder");
        startBind(host);
        // In bind mode a left click on the screen binds the mouse button, stored under code 10000.
        host.click(5, 5);
        assertEquals("4202", RPGData.boundMoveByKey(p, 10000));
        assertTrue(host.click("Close"));
        CompoundTag data = p.getPersistentData();
        // Mouse button 0 with no screen open sends the bound move's press; its release follows a
        // tick later.
        host.mouse(0);
        assertTrue(data.m_128471_("jjces_rpg_holding_quickcast"));
        host.tick(1);
        assertFalse(data.m_128471_("jjces_rpg_holding_quickcast"));
        host.leave(p);
    }
}
