/*
 * Drives the client-side RPG menu through a Host started on the client dist, pressing keys and
 * clicking labels or coordinates. After each step it checks both the rendered screen line and the
 * joined player's server-side RPGData. The first test walks the mandatory race, path and technique
 * pick and then a Skill Tree purchase; the second checks how Esc behaves around that pick.
 */
package com.jaldedor.jjceffectsuppressor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaldedor.jjceffectsuppressor.example.Host;
import com.jaldedor.jjceffectsuppressor.network.RpgMenuActionPacket;
import com.jaldedor.jjceffectsuppressor.rpg.RPGData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import org.junit.jupiter.api.Test;

class ClientMenuTest {

    /** C1: J opens the pick; path, technique and Confirm claim the kit and show the Record; a Body node is bought in the Skill Tree. */
    @Test
    void jKeyPickThenRecordAndSkillTreePurchase() {
        Host host = new Host(Dist.CLIENT);
        ServerPlayer p = host.join("MenuWalker", false);
        host.tick(170);
        host.client.m_91152_(null);
        // Key 74 is the key the test description calls J, and the pick screen is expected right
        // after it.
        host.key(74);
        assertEquals("JJC RPG Menu:", host.screenLine());
        // The coordinate click picks the race; the assertion after it shows that it lands on
        // Sorcerer.
        host.click(300, 200);
        assertEquals("Sorcerer", RPGData.race(p));
        assertTrue(host.click("Striker"));
        assertTrue(host.click("Malevolent Shrine | Burst"));
        assertTrue(host.click("Confirm: Malevolent Shrine"));
        assertEquals("shrine", RPGData.selectedKit(p));
        assertTrue(Host.drain(p).contains("Selected innate technique: Malevolent Shrine. This technique is now claimed for this world."));
        assertTrue(host.screenLine().contains("[Profile] [Party] [Quest Board] [Skill Tree] [Innate Bindings]"), host.screenLine());

        // Three points against a two-point node: 3 - 2 leaves the 1 asserted below.
        RPGData.addStatPoints(p, 3);
        assertTrue(host.click("Skill Tree"));
        assertTrue(host.click("Body"));
        assertTrue(host.click("Body Control 0/1  2SP"), host.screenLine());
        assertEquals(1, RPGData.statPoints(p));
        assertTrue(RPGData.hasSkill(p, "body_awaken"));
        // Once the node is owned, its label switches from the priced 0/1 form to a checked 1/1
        // form.
        assertTrue(host.screenLine().contains("[✓ Body Control 1/1]"), host.screenLine());
        host.leave(p);
    }

    /** C1 rule: Esc is refused while the mandatory pick is open and accepted once a kit is chosen; J then opens the Record. */
    @Test
    void escapeRefusedDuringMandatoryPick() {
        Host host = new Host(Dist.CLIENT);
        ServerPlayer p = host.join("EscTester", false);
        // Key 256 is the Esc of the description; the menu line right after it shows Esc does not
        // leave the mandatory pick.
        host.key(256);
        assertEquals("JJC RPG Menu:", host.screenLine());
        host.click(300, 200);
        host.key(256);
        assertTrue(host.screenLine().startsWith("JJC RPG Menu: [< Path] [Brawler]"), host.screenLine());
        // The kit is claimed through the packet directly rather than by clicking, and from then on
        // Esc is no longer refused.
        ModNetwork.CHANNEL.sendToServer(new RpgMenuActionPacket("choose_kit", "shrine"));
        host.key(256);
        assertEquals("(no screen)", host.screenLine());
        // Sixty ticks with no screen show that the pick is not reopened once a kit is held.
        host.tick(60);
        assertEquals("(no screen)", host.screenLine());
        host.key(74);
        assertTrue(host.screenLine().contains("[Skill Tree]"), host.screenLine());
        host.leave(p);
    }
}
