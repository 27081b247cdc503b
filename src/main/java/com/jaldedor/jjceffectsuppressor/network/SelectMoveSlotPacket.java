/*
 * Carries a slot and an action from client to server and, on the server thread, records a
 * quickcast press or release in the sender's persistent data. A press stores the move key, the
 * slot and a holding flag and selects the slot through RPGController; a release clears the holding
 * flag and starts the 4-tick cleanup window that CombatController.tickRpgQuickcastReleaseCleanup
 * counts down.
 */
package com.jaldedor.jjceffectsuppressor.network;

import com.jaldedor.jjceffectsuppressor.rpg.RPGController;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Quickcast key sent by the client: action 1 presses the move in the slot (or physical move 4201-4203), 2 releases it. */
public class SelectMoveSlotPacket {
    private final int slot;
    private final int action;

    public SelectMoveSlotPacket(int slot, int action) {
        this.slot = slot;
        this.action = action;
    }

    /**
     * Writes slot then action; decode must read them back in the same order.
     */
    public static void encode(SelectMoveSlotPacket packet, FriendlyByteBuf buf) {
        buf.m_130130_(packet.slot);
        buf.m_130130_(packet.action);
    }

    public static SelectMoveSlotPacket decode(FriendlyByteBuf buf) {
        return new SelectMoveSlotPacket(buf.m_130242_(), buf.m_130242_());
    }

    public static void handle(SelectMoveSlotPacket packet, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // The work runs later on the main server thread; a packet with no sending player does
        // nothing.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;
            run(player, packet.slot, packet.action);
        });
        context.setPacketHandled(true);
    }

    private static void run(ServerPlayer player, int slot, int action) {
        boolean physical = slot >= 4201 && slot <= 4203;
        // Slots 1 to 30 and physical moves 4201 to 4203 pass; anything else, such as 0 or 31, is
        // dropped before any data is written.
        if ((slot < 1 || slot > 30) && !physical) return;
        CompoundTag data = player.getPersistentData();
        String moveKey = "";
        if (action == 1) {
            // Physical moves use the number itself, slot 20 uses the domain move key, and other
            // slots join the technique base and slot: base 100 and slot 3 give "100:3".
            moveKey = physical ? String.valueOf(slot) : slot == 20 ? RPGController.domainMoveKey(player) : RPGController.currentTechniqueBase(player) + ":" + slot;
            data.m_128359_("jjces_rpg_active_quickcast_key", moveKey);
            data.m_128405_("jjces_rpg_active_quickcast_slot", slot);
            data.m_128379_("jjces_rpg_holding_quickcast", true);
            if (slot == 20) RPGController.primeNativeDomainExpansionCast(player);
            RPGController.setSelectedMoveSlot(player, slot);
        } else if (action == 2) {
            // Read only for the debug line; the stored key and slot stay until the cleanup window
            // ends.
            moveKey = data.m_128461_("jjces_rpg_active_quickcast_key");
            data.m_128379_("jjces_rpg_holding_quickcast", false);
            data.m_128405_("jjces_rpg_release_cleanup_ticks", 4);
        } else {
            return;
        }
        if (data.m_128471_("jjces_bind_debug")) {
            player.m_213846_(Component.m_237113_("JJC CT bind: slot " + slot + ", action " + action + ", move " + moveKey));
        }
    }
}
