// Stand-in for Fabric API: client-side payload receivers and sending to the integrated server.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

public final class ClientPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    static {
        // Server-to-client payloads (already decoded by the server side) reach this client's receivers.
        ServerPlayNetworking.CLIENT_SINK = ClientPlayNetworking::receiveFromServer;
    }

    private ClientPlayNetworking() {
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public interface Context {
        Minecraft client();

        LocalPlayer player();

        PacketSender responseSender();
    }

    private record PlayContext(Minecraft client, LocalPlayer player, PacketSender responseSender) implements Context {
    }

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /** Connected, and the server has a receiver for the channel. */
    public static boolean canSend(Identifier id) {
        return Minecraft.getInstance().getConnection() != null && ServerPlayNetworking.getGlobalReceivers().contains(id);
    }

    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        return canSend(type.id());
    }

    /** Hands the payload to the server as this client's player; throws when not connected. */
    public static void send(CustomPacketPayload payload) {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection == null) {
            throw new IllegalStateException("Cannot send packets when not in game!");
        }
        // Fabric API encodes the payload and sends it over the connection, but this stub passes
        // the payload object straight to the server side without encoding it.
        ServerPlayNetworking.receiveFromClient(connection.serverPlayer(), payload);
    }

    /** A payload the server sent to a player: runs this client's receiver when that player is the local one. */
    @SuppressWarnings("unchecked")
    private static void receiveFromServer(ServerPlayer target, CustomPacketPayload payload) {
        Minecraft client = Minecraft.getInstance();
        ClientPacketListener connection = client.getConnection();
        if (connection == null || connection.serverPlayer() != target) {
            return;
        }
        PlayPayloadHandler<CustomPacketPayload> handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(payload.type().id());
        if (handler != null) {
            // Fabric API runs play payload handlers on the client thread, but this stub calls the
            // handler right away on whichever thread delivered the payload.
            handler.receive(payload, new PlayContext(client, client.player, ClientPlayNetworking::send));
        }
    }
}
