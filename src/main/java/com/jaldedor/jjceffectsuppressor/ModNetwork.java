/*
 * Owns the mod's single SimpleChannel and registers four packet types on it: two sent server to
 * client and two client to server, each handled on the main game thread. Packet ids come from a
 * counter in registration order. Both sides therefore agree on ids only while they run the same
 * register sequence.
 */
package com.jaldedor.jjceffectsuppressor;

import com.jaldedor.jjceffectsuppressor.network.CombatStateSyncPacket;
import com.jaldedor.jjceffectsuppressor.network.RpgMenuActionPacket;
import com.jaldedor.jjceffectsuppressor.network.RpgMenuDataPacket;
import com.jaldedor.jjceffectsuppressor.network.SelectMoveSlotPacket;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

public final class ModNetwork {
    /**
     * Both version-check lambdas accept only an exact match with this string, so the channel
     * refuses a peer that reports any other value.
     */
    private static final String PROTOCOL_VERSION = "1";
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation(JJCEffectSuppressor.MODID, "main"),
            () -> PROTOCOL_VERSION,
            PROTOCOL_VERSION::equals,
            PROTOCOL_VERSION::equals
    );

    /**
     * Next id to hand out; it starts at 0 and reaches 4 after one register call.
     */
    private static int packetId = 0;

    private ModNetwork() {
    }

    /**
     * Must run before any packet is sent; the JJCEffectSuppressor constructor makes this call.
     */
    public static void register() {
        CHANNEL.messageBuilder(CombatStateSyncPacket.class, packetId++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(CombatStateSyncPacket::encode)
                .decoder(CombatStateSyncPacket::decode)
                .consumerMainThread(CombatStateSyncPacket::handle)
                .add();

        CHANNEL.messageBuilder(SelectMoveSlotPacket.class, packetId++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(SelectMoveSlotPacket::encode)
                .decoder(SelectMoveSlotPacket::decode)
                .consumerMainThread(SelectMoveSlotPacket::handle)
                .add();

        CHANNEL.messageBuilder(RpgMenuDataPacket.class, packetId++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(RpgMenuDataPacket::encode)
                .decoder(RpgMenuDataPacket::decode)
                .consumerMainThread(RpgMenuDataPacket::handle)
                .add();

        CHANNEL.messageBuilder(RpgMenuActionPacket.class, packetId++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(RpgMenuActionPacket::encode)
                .decoder(RpgMenuActionPacket::decode)
                .consumerMainThread(RpgMenuActionPacket::handle)
                .add();
    }
}
