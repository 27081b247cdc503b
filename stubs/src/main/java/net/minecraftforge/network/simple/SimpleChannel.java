// Stand-in for Forge's SimpleChannel: in-JVM loopback; encodes, decodes a copy and runs the handler.
package net.minecraftforge.network.simple;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class SimpleChannel {
    /** The player of the local client: the sender of to-server packets (set by the host or tests). */
    public static ServerPlayer clientPlayer;
    /** Every message this channel sent, in order. */
    public final List<Object> sent = new ArrayList<>();
    private final Map<Class<?>, MessageBuilder<?>> messages = new HashMap<>();

    /**
     * The index is ignored and messages are keyed by class alone, unlike Forge, which uses the
     * index as the packet discriminator.
     */
    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int index, NetworkDirection direction) {
        return new MessageBuilder<>(this, type, direction);
    }

    /**
     * Without clientPlayer the message is dropped and not recorded in sent.
     */
    public <M> void sendToServer(M message) {
        if (clientPlayer != null) {
            deliver(message, NetworkDirection.PLAY_TO_SERVER, clientPlayer);
        }
    }

    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        if (target.player == null || target.player == clientPlayer) {
            deliver(message, NetworkDirection.PLAY_TO_CLIENT, null);
        } else {
            sent.add(message); // another player's client is not in this JVM
        }
    }

    @SuppressWarnings("unchecked")
    private <M> void deliver(M message, NetworkDirection direction, ServerPlayer sender) {
        MessageBuilder<M> registration = (MessageBuilder<M>) messages.get(message.getClass());
        if (registration == null) {
            throw new IllegalArgumentException("Invalid message " + message.getClass().getName());
        }
        sent.add(message);
        if (registration.direction != null && registration.direction != direction) {
            return; // Forge drops a message that arrives on the wrong side
        }
        // Encodes and decodes in this JVM and calls the consumer at once with the decoded copy,
        // instead of sending bytes over a connection as Forge does.
        FriendlyByteBuf buffer = new FriendlyByteBuf();
        registration.encoder.accept(message, buffer);
        M copy = registration.decoder.apply(buffer);
        NetworkEvent.Context context = new NetworkEvent.Context(sender);
        registration.consumer.accept(copy, () -> context);
    }

    public static class MessageBuilder<M> {
        private final SimpleChannel channel;
        private final Class<M> type;
        private final NetworkDirection direction;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> consumer;

        private MessageBuilder(SimpleChannel channel, Class<M> type, NetworkDirection direction) {
            this.channel = channel;
            this.type = type;
            this.direction = direction;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) {
            this.encoder = encoder;
            return this;
        }

        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) {
            this.decoder = decoder;
            return this;
        }

        public MessageBuilder<M> consumerMainThread(BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
            this.consumer = (message, context) -> context.get().enqueueWork(() -> {
                handler.accept(message, context);
                context.get().setPacketHandled(true);
            });
            return this;
        }

        public void add() {
            channel.messages.put(type, this);
        }
    }
}
