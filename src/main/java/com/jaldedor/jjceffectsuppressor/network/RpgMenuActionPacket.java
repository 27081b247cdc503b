/*
 * Server-side handler for menu actions a client sends as an action string plus one value string.
 * handle looks up the sending player on the main thread and sends it to run, which switches on the
 * action name. It then always sends a fresh RpgMenuDataPacket back to that player. Unknown
 * actions, bad enum names and malformed numbers are ignored, so a bad request still produces a
 * refresh. Many older action names now lead only to legacyProgressionRedirect.
 */
package com.jaldedor.jjceffectsuppressor.network;

import com.jaldedor.jjceffectsuppressor.ModNetwork;
import com.jaldedor.jjceffectsuppressor.rpg.CurseUpgrades;
import com.jaldedor.jjceffectsuppressor.rpg.PartyManager;
import com.jaldedor.jjceffectsuppressor.rpg.QuestManager;
import com.jaldedor.jjceffectsuppressor.rpg.RPGController;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class RpgMenuActionPacket {
    private final String action;
    private final String value;

    public RpgMenuActionPacket(String action, String value) {
        // Null becomes the empty string, so encode and the switch never see null.
        this.action = action == null ? "" : action;
        this.value = value == null ? "" : value;
    }

    public static void encode(RpgMenuActionPacket packet, FriendlyByteBuf buf) {
        // The same limits, 64 for the action and 128 for the value, are passed on both the write
        // and the read side.
        buf.m_130072_(packet.action, 64);
        buf.m_130072_(packet.value, 128);
    }

    public static RpgMenuActionPacket decode(FriendlyByteBuf buf) {
        return new RpgMenuActionPacket(buf.m_130136_(64), buf.m_130136_(128));
    }

    public static void handle(RpgMenuActionPacket packet, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // Packets without a sending player are dropped without a refresh.
            if (player == null) return;
            run(player, packet.action, packet.value);
            // This refresh follows every action, including unknown ones.
            sendRefresh(player);
        });
        context.setPacketHandled(true);
    }

    private static void run(ServerPlayer player, String action, String value) {
        switch (action) {
            case "request" -> RPGController.refreshAdvancementProgression(player);
            case "cc_buy" -> {
                try {
                    // Stat.valueOf throws IllegalArgumentException for a name that is not a
                    // constant, and that is caught here, so an unknown stat buys nothing.
                    CurseUpgrades.buy(player, CurseUpgrades.Stat.valueOf(value));
                } catch (IllegalArgumentException ignored) {
                }
                // Together with the refresh in handle, this makes two refreshes for cc_buy.
                // cc_refund below does the same.
                sendRefresh(player);
            }
            case "cc_refund" -> {
                try {
                    CurseUpgrades.refundOne(player, CurseUpgrades.Stat.valueOf(value));
                } catch (IllegalArgumentException ignored) {
                }
                sendRefresh(player);
            }
            case "choose_race" -> RPGController.chooseRace(player, value);
            case "choose_kit" -> RPGController.chooseKit(player, value);
            // A blank value falls back to the player's name followed by "'s Party".
            case "party_create" -> PartyManager.create(player, value != null && !value.isBlank() ? value : player.m_7755_().getString() + "'s Party");
            case "party_accept" -> PartyManager.accept(player);
            case "party_leave" -> PartyManager.leave(player);
            case "quest_swarm" -> QuestManager.startSwarm(player);
            case "quest_retrieve" -> QuestManager.startRetrieve(player);
            case "quest_boss" -> QuestManager.startBoss(player);
            case "quest_turnin" -> QuestManager.turnIn(player);
            case "quest_abandon" -> QuestManager.abandon(player);
            case "skill_unlock_current" -> RPGController.legacyProgressionRedirect(player);
            case "skill_upgrade_current" -> RPGController.legacyProgressionRedirect(player);
            case "skill_unlock_move" -> RPGController.legacyProgressionRedirect(player);
            case "skill_upgrade_move" -> RPGController.legacyProgressionRedirect(player);
            case "skill_bind_move" -> {
                // Expects "index|move": for "2|dash", sep is 1, index is 2 and the move is "dash".
                // Input with no '|' (sep -1) or nothing before it (sep 0) is skipped.
                int sep = value == null ? -1 : value.indexOf('|');
                if (sep > 0) {
                    try {
                        int index = Integer.parseInt(value.substring(0, sep));
                        RPGController.bindQuickMove(player, index, value.substring(sep + 1));
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
            case "skill_bind_key" -> {
                // The limit of 3 keeps any further '|' in the last part: "65|a|b|c" gives ["65",
                // "a", "b|c"]. Fewer than three parts is ignored, as is a non-numeric key code.
                String[] parts = value == null ? new String[0] : value.split("\\|", 3);
                if (parts.length == 3) {
                    try {
                        int keyCode = Integer.parseInt(parts[0]);
                        RPGController.bindPhysicalKeyMove(player, keyCode, parts[1], parts[2]);
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
            case "skill_rct" -> RPGController.legacyProgressionRedirect(player);
            case "skill_rct2" -> RPGController.legacyProgressionRedirect(player);
            case "skill_simple_domain" -> RPGController.legacyProgressionRedirect(player);
            case "skill_falling_blossom" -> RPGController.legacyProgressionRedirect(player);
            case "skill_domain" -> RPGController.legacyProgressionRedirect(player);
            case "rct_upgrade" -> RPGController.legacyProgressionRedirect(player);
            case "domain_upgrade" -> RPGController.legacyProgressionRedirect(player);
            case "ce_upgrade" -> RPGController.legacyProgressionRedirect(player);
            case "ce_output" -> RPGController.legacyProgressionRedirect(player);
            case "ce_efficiency" -> RPGController.legacyProgressionRedirect(player);
            case "ce_recovery" -> RPGController.legacyProgressionRedirect(player);
            case "ce_control" -> RPGController.legacyProgressionRedirect(player);
            case "ji_node" -> RPGController.upgradeJujutsuInfiniteNode(player, value);
            default -> {
            }
        }
    }

    /**
     * Builds the menu data for this player and sends it to that player only.
     */
    public static void sendRefresh(ServerPlayer player) {
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new RpgMenuDataPacket(RpgMenuDataPacket.build(player)));
    }
}
