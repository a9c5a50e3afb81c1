// Stand-in for Fabric API: server-side payload receivers and sending; payloads travel encoded through their codecs.
package net.fabricmc.fabric.api.networking.v1;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayNetworking {
    // Stand-in: the client side sets this to receive each decoded server-to-client payload.
    public static BiConsumer<ServerPlayer, CustomPacketPayload> CLIENT_SINK;

    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();
    // Decoded payloads kept per player while no client side is attached.
    private static final Map<ServerPlayer, List<CustomPacketPayload>> UNDELIVERED = new WeakHashMap<>();

    private ServerPlayNetworking() {
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public interface Context {
        ServerPlayer player();

        MinecraftServer server();
    }

    private record PlayContext(ServerPlayer player, MinecraftServer server) implements Context {
    }

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    // The channels that have a receiver on the server.
    public static java.util.Set<Identifier> getGlobalReceivers() {
        return java.util.Set.copyOf(RECEIVERS.keySet());
    }

    // A connected player can receive every registered server-to-client type.
    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        return player.connection != null && PayloadTypeRegistry.clientboundPlay().get(type) != null;
    }

    public static PacketSender getSender(ServerPlayer player) {
        return payload -> send(player, payload);
    }

    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        CustomPacketPayload delivered = roundTrip(PayloadTypeRegistry.clientboundPlay().get(payload.type()), payload, player);
        BiConsumer<ServerPlayer, CustomPacketPayload> sink = CLIENT_SINK;
        if (sink != null) {
            sink.accept(player, delivered);
        } else {
            synchronized (UNDELIVERED) {
                UNDELIVERED.computeIfAbsent(player, p -> new ArrayList<>()).add(delivered);
            }
        }
    }

    // Stand-in: payloads sent to this player that no client side has taken yet (the list is emptied).
    public static List<CustomPacketPayload> takeUndelivered(ServerPlayer player) {
        synchronized (UNDELIVERED) {
            List<CustomPacketPayload> list = UNDELIVERED.remove(player);
            return list == null ? new ArrayList<>() : list;
        }
    }

    // Stand-in: a payload from this player's client; it is decoded and handed to the registered receiver.
    // Returns false when no receiver is registered for its type.
    @SuppressWarnings("unchecked")
    public static boolean receiveFromClient(ServerPlayer player, CustomPacketPayload payload) {
        CustomPacketPayload decoded = roundTrip(PayloadTypeRegistry.serverboundPlay().get(payload.type()), payload, player);
        PlayPayloadHandler<CustomPacketPayload> handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(payload.type().id());
        if (handler == null) {
            return false;
        }
        // The receiver runs at once on the calling thread; Fabric API hands play receivers to the
        // server thread.
        handler.receive(decoded, new PlayContext(player, player.level().getServer()));
        return true;
    }

    // Writes the payload with its codec and reads a fresh copy back, as the wire would.
    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> T roundTrip(StreamCodec<? super RegistryFriendlyByteBuf, T> codec, CustomPacketPayload payload, ServerPlayer player) {
        if (codec == null) {
            throw new IllegalArgumentException("Payload type " + payload.type().id() + " is not registered for this direction");
        }
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(player.registryAccess());
        codec.encode(buf, (T) payload);
        return codec.decode(buf);
    }
}
