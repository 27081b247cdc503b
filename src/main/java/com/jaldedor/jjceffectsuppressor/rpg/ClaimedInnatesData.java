/*
 * Keeps a server-wide map from kit id to the UUID of the one player who holds that kit, stored as
 * saved data so claims outlast a restart. get fetches the shared instance from the server's
 * saved-data storage under DATA_NAME, load rebuilds the map from a "claims" list of kit/uuid
 * compounds, and m_7176_ writes it back in the same shape. claim, release and releaseAll change
 * the map and mark the data dirty so it is saved; the other methods only read it.
 */
package com.jaldedor.jjceffectsuppressor.rpg;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;

public class ClaimedInnatesData extends SavedData {

    private static final String DATA_NAME = "jjces_claimed_innates";
    private final Map<String, UUID> claimedByKit = new HashMap<>();

    /**
     * With no server a fresh, unregistered instance is returned, so it starts empty and claims
     * made on it are never saved or seen by other callers.
     */
    public static ClaimedInnatesData get(MinecraftServer server) {
        if (server == null) {
            return new ClaimedInnatesData();
        }
        return server.m_129783_()
                .m_8895_()
                .m_164861_(
                        ClaimedInnatesData::load,
                        ClaimedInnatesData::new,
                        DATA_NAME
                );
    }

    public static ClaimedInnatesData load(CompoundTag tag) {
        ClaimedInnatesData data = new ClaimedInnatesData();
        // Type 10 asks for compound entries, the shape m_7176_ writes.
        ListTag list = tag.m_128437_("claims", 10);

        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            String kit = entry.m_128461_("kit");
            String uuid = entry.m_128461_("uuid");

            // Entries with a blank kit or uuid are dropped rather than stored as claims.
            if (kit.isBlank() || uuid.isBlank()) {
                continue;
            }

            try {
                // A uuid string that UUID.fromString rejects skips just that entry instead of
                // failing the whole load.
                data.claimedByKit.put(kit, UUID.fromString(uuid));
            } catch (IllegalArgumentException ignored) {
            }
        }

        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();

        for (Map.Entry<String, UUID> entry : claimedByKit.entrySet()) {
            // Null or blank keys and null owners are left out, so load never meets them on the
            // next read.
            if (entry.getKey() == null || entry.getKey().isBlank() || entry.getValue() == null) {
                continue;
            }

            CompoundTag claim = new CompoundTag();
            claim.m_128359_("kit", entry.getKey());
            claim.m_128359_("uuid", entry.getValue().toString());
            list.add(claim);
        }

        tag.m_128365_("claims", list);
        return tag;
    }

    /**
     * True only when a different UUID holds the kit; an unclaimed kit or one held by this player
     * gives false.
     */
    public boolean isClaimedByOther(ServerPlayer player, String kitId) {
        if (player == null || kitId == null || kitId.isBlank()) {
            return false;
        }

        UUID owner = claimedByKit.get(kitId);
        return owner != null && !owner.equals(player.m_20148_());
    }

    public boolean isClaimedBy(ServerPlayer player, String kitId) {
        if (player == null || kitId == null || kitId.isBlank()) {
            return false;
        }

        UUID owner = claimedByKit.get(kitId);
        return owner != null && owner.equals(player.m_20148_());
    }

    public UUID owner(String kitId) {
        return kitId == null ? null : claimedByKit.get(kitId);
    }

    /**
     * Succeeds when the kit is free or already held by this player, so claiming twice is harmless;
     * fails only when another UUID owns it.
     */
    public boolean claim(ServerPlayer player, String kitId) {
        if (player == null || kitId == null || kitId.isBlank()) {
            return false;
        }

        UUID owner = claimedByKit.get(kitId);
        if (owner != null && !owner.equals(player.m_20148_())) {
            return false;
        }

        claimedByKit.put(kitId, player.m_20148_());
        // Marks the data dirty so the new claim is written at the next save.
        m_77762_();
        return true;
    }

    /**
     * Only the current owner can free a kit; calls for a free kit or another player's kit change
     * nothing.
     */
    public void release(ServerPlayer player, String kitId) {
        if (player == null || kitId == null || kitId.isBlank()) {
            return;
        }

        UUID owner = claimedByKit.get(kitId);
        if (owner == null || !owner.equals(player.m_20148_())) {
            return;
        }

        claimedByKit.remove(kitId);
        m_77762_();
    }

    /**
     * Drops every kit this player holds in one pass, for example both entries if they hold two
     * kits.
     */
    public void releaseAll(ServerPlayer player) {
        if (player == null) {
            return;
        }

        UUID uuid = player.m_20148_();
        boolean changed = claimedByKit.entrySet().removeIf(entry -> uuid.equals(entry.getValue()));

        // The data is marked dirty only if at least one claim was removed.
        if (changed) {
            m_77762_();
        }
    }
}
