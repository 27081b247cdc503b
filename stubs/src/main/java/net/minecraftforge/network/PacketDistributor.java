// Stand-in for Forge's PacketDistributor: picks where a packet goes (one player's client).
package net.minecraftforge.network;

import java.util.function.Supplier;
import net.minecraft.server.level.ServerPlayer;

public class PacketDistributor<T> {
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>();

    private PacketDistributor() {
    }

    public PacketTarget with(Supplier<T> input) {
        T target = input.get();
        return new PacketTarget(target instanceof ServerPlayer player ? player : null);
    }

    public static class PacketTarget {
        /** The one player a to-client packet is for. */
        public final ServerPlayer player;

        PacketTarget(ServerPlayer player) {
            this.player = player;
        }
    }
}
