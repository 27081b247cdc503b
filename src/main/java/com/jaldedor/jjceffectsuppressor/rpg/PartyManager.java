/*
 * Keeps player parties in memory with three static maps: party id to Party, player UUID to party
 * id, and invited player UUID to party id. create, accept and leave update the first two maps
 * together, so a player listed in a party's members is also mapped back to that party. Member
 * UUIDs are turned into online ServerPlayers through the server's player list, and partyPower
 * combines those players' RPGData grade values. Nothing here is saved, so all parties and invites
 * are lost when the class is unloaded.
 */
package com.jaldedor.jjceffectsuppressor.rpg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class PartyManager {
    private static final Map<UUID, Party> PARTIES = new HashMap<>();
    /**
     * A player with no entry here counts as not being in a party, even if a Party object still
     * lists them.
     */
    private static final Map<UUID, UUID> PLAYER_TO_PARTY = new HashMap<>();
    /**
     * Holds at most one pending invite per target, so a newer invite replaces an older one.
     */
    private static final Map<UUID, UUID> INVITES = new HashMap<>();

    private PartyManager() {
    }

    public static boolean inParty(ServerPlayer player) {
        return PLAYER_TO_PARTY.containsKey(player.m_20148_());
    }

    public static Party partyOf(ServerPlayer player) {
        UUID id = PLAYER_TO_PARTY.get(player.m_20148_());
        return id == null ? null : PARTIES.get(id);
    }

    /**
     * A UUID always matches itself, even with no party; two different players match only when both
     * map to the same non-null party id.
     */
    public static boolean sameParty(MinecraftServer server, UUID first, UUID second) {
        if (first == null || second == null) {
            return false;
        }
        if (first.equals(second)) {
            return true;
        }
        UUID partyA = PLAYER_TO_PARTY.get(first);
        UUID partyB = PLAYER_TO_PARTY.get(second);
        return partyA != null && partyA.equals(partyB);
    }

    public static void create(ServerPlayer owner, String name) {
        if (inParty(owner)) {
            owner.m_213846_(Component.m_237113_("You are already in a party."));
            return;
        }
        UUID id = UUID.randomUUID();
        // A null or blank name becomes the owner's display name followed by "'s Party".
        Party party = new Party(id, owner.m_20148_(), name == null || name.isBlank()
                ? owner.m_7755_().getString() + "'s Party"
                : name);
        party.members.add(owner.m_20148_());
        PARTIES.put(id, party);
        PLAYER_TO_PARTY.put(owner.m_20148_(), id);
        owner.m_213846_(Component.m_237113_("Created party: " + party.name));
    }

    public static void invite(ServerPlayer owner, ServerPlayer target) {
        Party party = partyOf(owner);
        if (party == null || !party.owner.equals(owner.m_20148_())) {
            owner.m_213846_(Component.m_237113_("Only a party owner can invite players."));
            return;
        }
        if (inParty(target)) {
            owner.m_213846_(Component.m_237113_(target.m_7755_().getString() + " is already in a party."));
            return;
        }
        INVITES.put(target.m_20148_(), party.id);
        owner.m_213846_(Component.m_237113_("Invited " + target.m_7755_().getString() + "."));
        target.m_213846_(Component.m_237113_("Party invite from " + owner.m_7755_().getString() + " to join " + party.name + ". Use /jjcrpg party accept."));
    }

    public static void accept(ServerPlayer player) {
        // The invite is removed before any check, so it is used up even when the party is gone or
        // the player is already in a party.
        UUID partyId = INVITES.remove(player.m_20148_());
        Party party = partyId == null ? null : PARTIES.get(partyId);
        if (party == null) {
            player.m_213846_(Component.m_237113_("You do not have a valid party invite."));
            return;
        }
        if (inParty(player)) {
            player.m_213846_(Component.m_237113_("Leave your current party first."));
            return;
        }
        party.members.add(player.m_20148_());
        PLAYER_TO_PARTY.put(player.m_20148_(), party.id);
        broadcast(player.f_8924_, party, player.m_7755_().getString() + " joined the party.");
    }

    public static void leave(ServerPlayer player) {
        Party party = partyOf(player);
        if (party == null) {
            player.m_213846_(Component.m_237113_("You are not in a party."));
            return;
        }
        party.members.remove(player.m_20148_());
        PLAYER_TO_PARTY.remove(player.m_20148_());
        // The owner leaving disbands the party, since ownership never passes on; the leaver is
        // removed first, so only the remaining members get the broadcast before they are unmapped.
        if (party.members.isEmpty() || party.owner.equals(player.m_20148_())) {
            broadcast(player.f_8924_, party, "Party disbanded.");
            party.members.forEach(PLAYER_TO_PARTY::remove);
            PARTIES.remove(party.id);
        } else {
            broadcast(player.f_8924_, party, player.m_7755_().getString() + " left the party.");
        }
    }

    /**
     * Falls back to a list of only the requester when there is no party or no member is online, so
     * the result is never empty.
     */
    public static List<ServerPlayer> onlineMembers(ServerPlayer requester) {
        Party party = partyOf(requester);
        if (party == null) {
            return List.of(requester);
        }
        List<ServerPlayer> out = new ArrayList<>();
        for (UUID id : party.members) {
            ServerPlayer p = requester.f_8924_.m_6846_().m_11259_(id);
            if (p != null) {
                out.add(p);
            }
        }
        return out.isEmpty() ? List.of(requester) : out;
    }

    public static int partyPower(ServerPlayer requester) {
        List<ServerPlayer> members = onlineMembers(requester);
        int highest = 0;
        int others = 0;
        for (ServerPlayer p : members) {
            int v = RPGData.gradeValue(RPGData.grade(p));
            // A new highest value moves the old highest into others, so highest ends as the
            // maximum and others as the sum of the rest; a tie goes to others.
            if (v > highest) {
                others += highest;
                highest = v;
            } else {
                others += v;
            }
        }
        // Example: grades worth 5, 3 and 2 give highest 5 and others 5; round(5 * 0.30F) is 2,
        // plus 2 for the extra members, so the power is 9.
        return Math.max(0, highest + Math.round(others * 0.30F) + Math.max(0, members.size() - 1));
    }

    public static String summary(ServerPlayer player) {
        Party party = partyOf(player);
        if (party == null) {
            return "Party: none";
        }
        StringBuilder builder = new StringBuilder();
        builder.append("Party: ").append(party.name).append(" | Power: ").append(partyPower(player)).append(" | Members: ");
        boolean first = true;
        // Lists only online members, so the shown members can be fewer than the party's members.
        for (ServerPlayer member : onlineMembers(player)) {
            if (!first) {
                builder.append(", ");
            }
            first = false;
            builder.append(member.m_7755_().getString()).append(" (").append(RPGData.grade(member)).append(")");
        }
        return builder.toString();
    }

    public static String inviteSummary(ServerPlayer player) {
        // Reads without removing, unlike accept; it shows "none" once the invited party has been
        // disbanded.
        UUID partyId = INVITES.get(player.m_20148_());
        Party party = partyId == null ? null : PARTIES.get(partyId);
        return party == null ? "none" : party.name;
    }

    public static void info(ServerPlayer player) {
        Party party = partyOf(player);
        if (party == null) {
            player.m_213846_(Component.m_237113_("Party: none"));
            return;
        }
        player.m_213846_(Component.m_237113_("Party: " + party.name + " | Power: " + partyPower(player)));
        for (ServerPlayer member : onlineMembers(player)) {
            player.m_213846_(Component.m_237113_("- " + member.m_7755_().getString() + " (" + RPGData.grade(member) + ")"));
        }
    }

    public static void broadcast(MinecraftServer server, Party party, String message) {
        // Loops over a copy of the members and skips any who are offline.
        for (UUID id : new ArrayList<>(party.members)) {
            ServerPlayer p = server.m_6846_().m_11259_(id);
            if (p != null) {
                p.m_213846_(Component.m_237113_(message));
            }
        }
    }

    public static final class Party {
        public final UUID id;
        /**
         * Set once at creation, and leave compares against it to decide whether the party
         * disbands.
         */
        public final UUID owner;
        public final String name;
        /**
         * Keeps join order, so the owner, who is added first in create, leads every broadcast,
         * summary and info list.
         */
        public final Set<UUID> members = new LinkedHashSet<>();

        private Party(UUID id, UUID owner, String name) {
            this.id = id;
            this.owner = owner;
            this.name = name;
        }
    }
}
