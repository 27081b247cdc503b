/*
 * Runs the mod's chat commands on a dedicated-server Host with an operator and a plain player,
 * checking replies, RPGData, CursedResidue, ClaimedInnatesData, persistent-data flags and the menu
 * data sent to clients. Kits are chosen through RpgMenuActionPacket actions first, so each
 * player's menu data can be told apart by selectedKit. lastMenuData decodes sent RpgMenuDataPacket
 * objects newest first, because packets for several players land in one shared sent list.
 */
package com.jaldedor.jjceffectsuppressor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaldedor.jjceffectsuppressor.example.Host;
import com.jaldedor.jjceffectsuppressor.network.RpgMenuActionPacket;
import com.jaldedor.jjceffectsuppressor.network.RpgMenuDataPacket;
import com.jaldedor.jjceffectsuppressor.rpg.ClaimedInnatesData;
import com.jaldedor.jjceffectsuppressor.rpg.CursedResidue;
import com.jaldedor.jjceffectsuppressor.rpg.RPGData;
import java.util.List;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.Test;

class RpgCommandsTest {
    /**
     * The expected reply for each legacy command that now points to the skill tree.
     */
    private static final String REDIRECT = "V126: progression now comes from the Skill Tree. Open the RPG menu, use Skill Tree"
            + " branches, then use Innate Bindings only to bind unlocked moves.";

    private static void act(ServerPlayer player, String action, String value) {
        // Actions are handled for SimpleChannel.clientPlayer, so it is set before each send.
        SimpleChannel.clientPlayer = player;
        ModNetwork.CHANNEL.sendToServer(new RpgMenuActionPacket(action, value));
    }

    /** The menu data last sent to the client for the player holding this kit, decoded as the client reads it. */
    private static CompoundTag lastMenuData(String selectedKit) {
        // Scans backwards so the most recent matching packet wins; each candidate is encoded and
        // its NBT read back as the client reads it.
        List<Object> sent = ModNetwork.CHANNEL.sent;
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (sent.get(i) instanceof RpgMenuDataPacket packet) {
                FriendlyByteBuf buf = new FriendlyByteBuf();
                RpgMenuDataPacket.encode(packet, buf);
                CompoundTag data = buf.m_130260_();
                if (data.m_128461_("selectedKit").equals(selectedKit)) return data;
            }
        }
        // Fails the test when no menu data was ever sent for that kit.
        throw new AssertionError("no menu data sent for kit '" + selectedKit + "'");
    }

    /** S4: /jjcselect forces the selection screen open through the menu data, for oneself or (op) for targets. */
    @Test
    void selectCommandForcesSelectionScreenOpen() {
        Host host = new Host(Dist.DEDICATED_SERVER);
        ServerPlayer op = host.join("Admin", true);
        ServerPlayer target = host.join("Target", false);
        // Distinct kits give each player's menu data its own selectedKit.
        act(op, "choose_kit", "shrine");
        act(target, "choose_kit", "limitless");
        assertFalse(lastMenuData("limitless").m_128471_("forceOpenMenu"));
        Host.drain(op);
        // The command returns the number of players whose screen it opened, 1 here.
        assertEquals(1, host.command(op, "/jjcselect Target"));
        assertEquals(List.of("Opened the Innate selection screen for 1 player(s)."), Host.drain(op));
        assertTrue(lastMenuData("limitless").m_128471_("forceOpenMenu"));
        // After 100 ticks the flag has lapsed, and newer menu data showing it false has been sent.
        host.tick(100);
        assertFalse(lastMenuData("limitless").m_128471_("forceOpenMenu"));
        Host.drain(target);
        // Without a target, /jjcselect acts on the caller and works for a non-op player.
        assertEquals(1, host.command(target, "/jjcselect"));
        assertEquals(List.of("Opening the Innate selection screen."), Host.drain(target));
        assertTrue(lastMenuData("limitless").m_128471_("forceOpenMenu"));
        // Forcing the screen open leaves the chosen kit unchanged.
        assertEquals("limitless", RPGData.selectedKit(target));
    }

    /** S14: profile, ce and skill report status, residue gives items, bind debug toggles, legacy commands redirect. */
    @Test
    void statusCommandsReportGiveAndToggle() {
        Host host = new Host(Dist.DEDICATED_SERVER);
        ServerPlayer op = host.join("Nanami", true);
        Host.drain(op);
        // The op gives 70 residue to themselves by name.
        host.command(op, "/jjcrpg residue Nanami 70");
        assertEquals(70, CursedResidue.count(op));
        assertEquals(List.of("Gave 70 Cursed Residue to Nanami"), Host.drain(op));
        host.command(op, "/jjcrpg profile");
        String profile = Host.drain(op).get(0);
        // The profile line begins with grade and level and ends with the residue count.
        assertTrue(profile.startsWith("Grade: Grade 4 | Level: 1/100") && profile.endsWith("| Cursed Residue: 70"), profile);
        host.command(op, "/jjcrpg ce");
        List<String> ce = Host.drain(op);
        assertEquals("==== Technique Branch Stats ====", ce.get(0));
        assertTrue(ce.get(2).endsWith("| SP: 0 | Residue: 70"), ce.get(2));
        host.command(op, "/jjcrpg skill");
        assertTrue(Host.drain(op).get(0).startsWith("Selected Move: "));
        host.command(op, "/jjcbinddebug");
        // Each /jjcbinddebug flips jjces_bind_debug in persistent data.
        assertTrue(op.getPersistentData().m_128471_("jjces_bind_debug"));
        host.command(op, "/jjcbinddebug");
        assertFalse(op.getPersistentData().m_128471_("jjces_bind_debug"));
        assertEquals(List.of("JJC CT bind debug ON.", "JJC CT bind debug OFF."), Host.drain(op));
        for (String legacy : List.of("/jjcrpg unlock domain", "/jjcrpg ce output")) {
            // Legacy commands still return 1 and reply only with REDIRECT.
            assertEquals(1, host.command(op, legacy));
            assertEquals(List.of(REDIRECT), Host.drain(op), legacy);
        }
    }

    /** S15: /jjcrpg menu opens the menu and keeps the chosen technique; openinnate resets one's technique and prompts selection; promptmenu does so for a target. */
    @Test
    void rpgMenuCommandsResetTechniqueAndPromptSelection() {
        Host host = new Host(Dist.DEDICATED_SERVER);
        ServerPlayer op = host.join("Yaga", true);
        ServerPlayer student = host.join("Panda", false);
        act(op, "choose_kit", "limitless");
        assertEquals("limitless", RPGData.selectedKit(op));
        // Clearing sent ensures that the menu data found next comes from /jjcrpg menu itself.
        ModNetwork.CHANNEL.sent.clear();
        Host.drain(op);
        host.command(op, "/jjcrpg menu");
        assertEquals("limitless", RPGData.selectedKit(op));
        assertTrue(lastMenuData("limitless").m_128471_("forceOpenMenu"));
        // openinnate clears the kit, releases its claim, zeroes JJC's technique, sets 160
        // force-open ticks and sends menu data with an empty kit.
        host.command(op, "/jjcrpg openinnate");
        assertEquals("", RPGData.selectedKit(op));
        assertNull(ClaimedInnatesData.get(host.server).owner("limitless"));
        assertEquals(0.0, op.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY).orElse(null).PlayerCurseTechnique);
        assertEquals(160, op.getPersistentData().m_128451_("jjces_rpg_force_open_ticks"));
        assertTrue(lastMenuData("").m_128471_("forceOpenMenu"));
        assertEquals(List.of("Technique reset. You are flagged as a Sorcerer. Choose a new innate technique."), Host.drain(op));
        act(student, "choose_kit", "shrine");
        Host.drain(student);
        // promptmenu applies the same reset to a named target, who gets the reset message while
        // the op gets a confirmation.
        host.command(op, "/jjcrpg promptmenu Panda");
        assertEquals("", RPGData.selectedKit(student));
        assertEquals(List.of("Reset and prompted innate selection for Panda."), Host.drain(op));
        assertEquals(List.of("Technique reset. You are flagged as a Sorcerer. Choose a new innate technique."), Host.drain(student));
    }
}
