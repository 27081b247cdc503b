// Stand-in for Forge's PacketDistributor: picks where a packet goes (one player, all players, the server).
package net.minecraftforge.network;

import java.util.function.Supplier;
import net.minecraft.server.level.ServerPlayer;

public class PacketDistributor<T> {
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(NetworkDirection.PLAY_TO_CLIENT);
    public static final PacketDistributor<Void> ALL = new PacketDistributor<>(NetworkDirection.PLAY_TO_CLIENT);
    public static final PacketDistributor<Void> SERVER = new PacketDistributor<>(NetworkDirection.PLAY_TO_SERVER);

    private final NetworkDirection direction;

    private PacketDistributor(NetworkDirection direction) {
        this.direction = direction;
    }

    public PacketTarget with(Supplier<T> input) {
        T target = input.get();
        return new PacketTarget(direction, target instanceof ServerPlayer player ? player : null);
    }

    public PacketTarget noArg() {
        return new PacketTarget(direction, null);
    }

    public static class PacketTarget {
        private final NetworkDirection direction;
        /** The one player a to-client packet is for; null for all players. */
        public final ServerPlayer player;

        PacketTarget(NetworkDirection direction, ServerPlayer player) {
            this.direction = direction;
            this.player = player;
        }

        public NetworkDirection getDirection() {
            return direction;
        }
    }
}
