/*
 * Checks race and innate-kit choices made through RpgMenuActionPacket actions on a
 * dedicated-server Host: what RPGData stores, the world-wide claim in ClaimedInnatesData, and the
 * values written into JujutsuCraft's PlayerVariables capability. Menu data is verified by encoding
 * the last sent RpgMenuDataPacket into a FriendlyByteBuf and reading its NBT back as the client
 * would. Later checks cover reapplication on login and respawn, the Curse path's kit list, and
 * refusals for a claimed kit and for a second choice.
 */
package com.jaldedor.jjceffectsuppressor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaldedor.jjceffectsuppressor.example.Host;
import com.jaldedor.jjceffectsuppressor.network.RpgMenuActionPacket;
import com.jaldedor.jjceffectsuppressor.network.RpgMenuDataPacket;
import com.jaldedor.jjceffectsuppressor.rpg.ClaimedInnatesData;
import com.jaldedor.jjceffectsuppressor.rpg.RPGData;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PlayerVariables;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.Test;

class RaceAndKitTest {

    private static void act(ServerPlayer player, String action, String value) {
        // Actions are handled for SimpleChannel.clientPlayer, so it is set before each send.
        SimpleChannel.clientPlayer = player;
        ModNetwork.CHANNEL.sendToServer(new RpgMenuActionPacket(action, value));
    }

    private static PlayerVariables vars(ServerPlayer player) {
        // Gives null when the player lacks the capability; every caller here expects it to be
        // present.
        return player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY).orElse(null);
    }

    /** S12: race and kit chosen in the menu are stored, claimed and applied to JujutsuCraft (the menu data shows its CE), then reapplied on login and respawn. */
    @Test
    void chosenKitIsClaimedAppliedAndReapplied() {
        Host host = new Host(Dist.DEDICATED_SERVER);
        ServerPlayer player = host.join("Gojo", false);
        Host.drain(player);
        // Race is chosen first, then the kit; each choice answers with one line.
        act(player, "choose_race", "Sorcerer");
        act(player, "choose_kit", "limitless");
        assertEquals(List.of("Path set: Sorcerer. Now choose your innate technique.",
                "Selected innate technique: Limitless. This technique is now claimed for this world."), Host.drain(player));
        assertEquals("Sorcerer", RPGData.race(player));
        assertEquals("limitless", RPGData.selectedKit(player));
        // The claim records the chooser's UUID in server-wide data.
        assertEquals(player.m_20148_(), ClaimedInnatesData.get(host.server).owner("limitless"));
        // Choosing limitless sets JJC's technique number to 2.
        assertEquals(2.0, vars(player).PlayerCurseTechnique);
        vars(player).PlayerCursePower = 137.0;
        // A request action makes the server reply with menu data, which is then the last entry in
        // the channel's sent list.
        act(player, "request", "");
        FriendlyByteBuf buf = new FriendlyByteBuf();
        RpgMenuDataPacket.encode((RpgMenuDataPacket) ModNetwork.CHANNEL.sent.get(ModNetwork.CHANNEL.sent.size() - 1), buf);
        // The CE set to 137.0 on the capability is reported as the integer jjcCe.
        assertEquals(137, buf.m_130260_().m_128451_("jjcCe"));

        // Clearing the technique and then posting a login event checks that the stored kit is
        // written back.
        vars(player).PlayerCurseTechnique = 0.0;
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        assertEquals(2.0, vars(player).PlayerCurseTechnique);

        // Respawn yields a new player object, so race, kit and technique must all carry over to
        // it.
        ServerPlayer respawned = host.server.m_6846_().respawn(player, false);
        assertEquals("limitless", RPGData.selectedKit(respawned));
        assertEquals("Sorcerer", RPGData.race(respawned));
        assertEquals(2.0, vars(respawned).PlayerCurseTechnique);
    }

    /** S12, Curse path: a Curse player's kits arrive filed under the curse paths, and one can be confirmed. */
    @Test
    void cursePlayerConfirmsKitFromCursePath() {
        Host host = new Host(Dist.DEDICATED_SERVER);
        ServerPlayer player = host.join("Choso", false);
        // The race choice itself sends fresh menu data, read here without a request.
        act(player, "choose_race", "Curse");
        FriendlyByteBuf buf = new FriendlyByteBuf();
        RpgMenuDataPacket.encode((RpgMenuDataPacket) ModNetwork.CHANNEL.sent.get(ModNetwork.CHANNEL.sent.size() - 1), buf);
        // Type 10 is the NBT compound tag, so each list entry is a kit compound, indexed here by
        // its id.
        ListTag kits = buf.m_130260_().m_128437_("kits", 10);
        Map<String, CompoundTag> byId = new HashMap<>();
        for (int i = 0; i < kits.size(); i++) {
            byId.put(kits.m_128728_(i).m_128461_("id"), kits.m_128728_(i));
        }
        assertEquals("Ruin", byId.get("choso").m_128461_("archetype"));
        assertEquals("Blight", byId.get("disaster_tides").m_128461_("archetype"));
        assertEquals("The Maw", byId.get("mahito").m_128461_("archetype"));
        // For a Curse, choso is allowed and limitless is not.
        assertTrue(byId.get("choso").m_128471_("allowed") && !byId.get("limitless").m_128471_("allowed"));

        // The disallowed kit leaves the selection empty.
        act(player, "choose_kit", "limitless");
        assertEquals("", RPGData.selectedKit(player));
        act(player, "choose_kit", "choso");
        assertEquals("choso", RPGData.selectedKit(player));
        assertEquals("Curse", RPGData.race(player));
        // choso sets JJC's technique to 10 and its profession to 1.
        assertEquals(10.0, vars(player).PlayerCurseTechnique);
        assertEquals(1.0, vars(player).PlayerProfession);
    }

    /** A kit claimed by another player (even one who left) is refused, and a second kit choice is refused. */
    @Test
    void claimedKitAndSecondChoiceAreRefused() {
        Host host = new Host(Dist.DEDICATED_SERVER);
        ServerPlayer holder = host.join("Holder", false);
        ServerPlayer rival = host.join("Rival", false);
        act(holder, "choose_kit", "limitless");
        // The holder leaves before the rival tries, so the claim must outlive the holder's
        // session.
        host.leave(holder);
        Host.drain(rival);
        act(rival, "choose_kit", "limitless");
        assertEquals("", RPGData.selectedKit(rival));
        assertEquals(List.of("Limitless is already claimed by another player."), Host.drain(rival));
        // The rival's first valid choice succeeds, and the later ratio choice is refused as a
        // second pick.
        act(rival, "choose_kit", "shrine");
        Host.drain(rival);
        act(rival, "choose_kit", "ratio");
        assertEquals("shrine", RPGData.selectedKit(rival));
        assertEquals(List.of("You already chose an innate technique. Your first choice is locked for this world."), Host.drain(rival));
        // A refused choice claims nothing.
        assertNull(ClaimedInnatesData.get(host.server).owner("ratio"));
        assertEquals(holder.m_20148_(), ClaimedInnatesData.get(host.server).owner("limitless"));
    }
}
