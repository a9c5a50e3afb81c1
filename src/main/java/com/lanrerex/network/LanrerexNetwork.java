/*
 * Defines the companion mod's network layer: packet identifiers, payload records with their stream
 * codecs, codec and receiver registration, server-side send helpers, and the server handlers that
 * act on client requests. Client-to-server data leaves through ChannelBridge.sendToServer and is
 * decoded into a record whose compact constructor clamps strings and floats. The global receiver
 * then moves work onto the server thread, and handleServer resolves a companion by entity id or
 * through LanrerexCommand.findForPlayer, checks access with PacketPolicy, and applies changes.
 * Server-to-client records are built by helpers such as sendCompanionToast and syncPathToTracking
 * and go out through sendToPlayer or sendToTracking. registerPayloads must run before any packet
 * is sent; register calls it first.
 */
package com.lanrerex.network;

import com.lanrerex.ai.tasks.MineTask;
import com.lanrerex.core.CompanionAccessPolicy;
import com.lanrerex.core.NumericGuard;
import com.lanrerex.entity.LanrerexEntity;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.networking.v1.FriendlyByteBufs;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.FarmlandBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Lanrerex packet network (Fabric payloads). */
public final class LanrerexNetwork {
    /**
     * Every id lives in the "lanrerex" namespace. Each record uses its id to build its Type, and
     * ChannelBridge uses the C2S ids as raw channel names, so renaming a path changes both the
     * payload type and the raw channel.
     */
    public static final Identifier ID_S2C_OPEN_CUSTOMIZE_GUI = pktId("s2c_open_customize_gui");
    public static final Identifier ID_C2S_UPDATE_BOT_CONFIG = pktId("c2s_update_bot_config");
    public static final Identifier ID_C2S_INVENTORY_ACTION = pktId("c2s_inventory_action");
    public static final Identifier ID_S2C_SYNC_BOT_PATH = pktId("s2c_sync_bot_path");
    public static final Identifier ID_S2C_START_BLUEPRINT_PREVIEW = pktId("s2c_start_blueprint_preview");
    public static final Identifier ID_C2S_CONFIRM_BLUEPRINT_BUILD = pktId("c2s_confirm_blueprint_build");
    public static final Identifier ID_C2S_QUICK_COMMAND = pktId("c2s_quick_command");
    public static final Identifier ID_S2C_COMPANION_TOAST = pktId("s2c_companion_toast");
    public static final Identifier ID_C2S_SYNC_AI_STATUS = pktId("c2s_sync_ai_status");
    public static final Identifier ID_S2C_COMPANION_AI_CONTEXT = pktId("s2c_companion_ai_context");
    public static final Identifier ID_C2S_AI_COMPANION_REPLY = pktId("c2s_ai_companion_reply");
    public static final Identifier ID_C2S_SET_TALKING_STATE = pktId("c2s_set_talking_state");
    public static final Identifier ID_C2S_TACTICAL_PING = pktId("c2s_tactical_ping");
    public static final Identifier ID_S2C_SPAWN_WORLD_PING = pktId("s2c_spawn_world_ping");
    public static final Identifier ID_C2S_VOICE_TRANSCRIPT = pktId("c2s_voice_transcript");
    public static final Identifier ID_S2C_OPEN_BOT_INV = pktId("open_bot_inv");

    /**
     * Process-wide bridge that client code fills with sender callbacks; until a sender is
     * attached, sendToServer does nothing.
     */
    public static final ChannelBridge CHANNEL = new ChannelBridge();

    /**
     * Builds the namespaced identifier from a bare path, for example "c2s_quick_command" becomes
     * lanrerex:c2s_quick_command.
     */
    private static Identifier pktId(String path) { return Identifier.fromNamespaceAndPath("lanrerex", path); }

    /**
     * Holds only static members and nested types, so it is never instantiated.
     */
    private LanrerexNetwork() {}

    // --- High-level server-side helpers ---

    /** Send a server->client packet safely: validates player, payload and connection before sending. */
    public static void sendToPlayer(ServerPlayer player, net.minecraft.network.protocol.common.custom.CustomPacketPayload s2cPacket) {
        // Null arguments and disconnected players return quietly instead of throwing, so callers
        // can pass a possibly-null player without their own checks.
        if (player == null || s2cPacket == null || player.hasDisconnected()) return;
        // canSend is true only when the player's client has declared it accepts this payload type;
        // otherwise the packet is dropped without notice.
        if (ServerPlayNetworking.canSend(player, s2cPacket.type())) {
            ServerPlayNetworking.send(player, s2cPacket);
        }
    }

    /** Safely send a server->client packet to all watchers tracking the given entity. */
    public static void sendToTracking(Entity entity, net.minecraft.network.protocol.common.custom.CustomPacketPayload s2cPacket) {
        // Tracking lookups are only valid on the server, so a client-side entity returns at once
        // and nothing is sent.
        if (entity == null || s2cPacket == null || entity.level().isClientSide()) return;
        // Visits each player that currently has this entity loaded, and each one is checked on its
        // own, so one disconnected or incompatible client does not stop the others from receiving
        // it.
        for (ServerPlayer watcher : PlayerLookup.tracking(entity)) {
            if (!watcher.hasDisconnected() && ServerPlayNetworking.canSend(watcher, s2cPacket.type())) {
                ServerPlayNetworking.send(watcher, s2cPacket);
            }
        }
    }

    // --- Payload registration & handler binding ---

    private static volatile boolean payloadsRegistered = false;

    /** Registers s2c/c2s payload codecs; later calls do nothing. */
    public static synchronized void registerPayloads() {
        // The synchronized method plus the flag makes repeat calls do nothing, so each payload
        // type is registered once even if several init paths call this.
        if (payloadsRegistered) return;
        // The flag is set before any registration runs, so if a registration throws partway, later
        // calls still return here and do not try again.
        payloadsRegistered = true;

        // Clientbound codecs are the S2C records the server writes; a client can decode a type
        // only if it is registered here.
        PayloadTypeRegistry.clientboundPlay().register(S2COpenCustomizeGuiPacket.TYPE, S2COpenCustomizeGuiPacket.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(S2CSyncBotPathPacket.TYPE, S2CSyncBotPathPacket.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(S2CStartBlueprintPreviewPacket.TYPE, S2CStartBlueprintPreviewPacket.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(S2CCompanionToastPacket.TYPE, S2CCompanionToastPacket.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(S2CCompanionAiContextPacket.TYPE, S2CCompanionAiContextPacket.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(S2CSpawnWorldPingPacket.TYPE, S2CSpawnWorldPingPacket.STREAM_CODEC);

        // Serverbound codecs for the C2S records; a new client-to-server packet must also get a
        // receiver in register and a branch in both chains of ChannelBridge.sendToServer.
        PayloadTypeRegistry.serverboundPlay().register(C2SUpdateBotConfigPacket.TYPE, C2SUpdateBotConfigPacket.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(C2SInventoryActionPacket.TYPE, C2SInventoryActionPacket.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(C2SConfirmBlueprintBuildPacket.TYPE, C2SConfirmBlueprintBuildPacket.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(C2SQuickCommandPacket.TYPE, C2SQuickCommandPacket.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(C2SSyncAiStatusPacket.TYPE, C2SSyncAiStatusPacket.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(C2SAiCompanionReplyPacket.TYPE, C2SAiCompanionReplyPacket.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(C2SSetTalkingStatePacket.TYPE, C2SSetTalkingStatePacket.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(C2STacticalPingPacket.TYPE, C2STacticalPingPacket.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(C2SVoiceTranscriptPacket.TYPE, C2SVoiceTranscriptPacket.STREAM_CODEC);
    }

    /** Registers payload types and binds server-side receivers. */
    public static void register() {
        // Codecs are registered before any receiver is bound, so every receiver below refers to a
        // type that already has a codec.
        registerPayloads();
        // C2S receivers run on the server thread and skip players that have disconnected
        ServerPlayNetworking.registerGlobalReceiver(C2SUpdateBotConfigPacket.TYPE, (pkt, context) -> {
            // The player is read from the context on the network thread, before the work is handed
            // off, and the task below keeps that reference.
            ServerPlayer player = context.player();
            // execute queues the handler on the server's main thread, because handlers change
            // entities, inventories and menus, which must happen on that thread.
            context.server().execute(() -> {
                // The player may have left between the packet's arrival and this task running, so
                // a disconnected sender is skipped here.
                if (player.hasDisconnected()) return;
                // The handler does its own companion lookup and access check; this receiver only
                // adds the thread hand-off and the disconnect check.
                C2SUpdateBotConfigPacket.handleServer(pkt, player);
            });
        });
        // Inventory actions follow the same hand-off; the handler checks access and, for some
        // actions, that the sender's open menu belongs to this companion.
        ServerPlayNetworking.registerGlobalReceiver(C2SInventoryActionPacket.TYPE, (pkt, context) -> {
            ServerPlayer player = context.player();
            context.server().execute(() -> {
                if (player.hasDisconnected()) return;
                C2SInventoryActionPacket.handleServer(pkt, player);
            });
        });
        // Blueprint confirmations are handed to the server thread, where the handler checks the
        // origin's distance and world bounds before starting a build task.
        ServerPlayNetworking.registerGlobalReceiver(C2SConfirmBlueprintBuildPacket.TYPE, (pkt, context) -> {
            ServerPlayer player = context.player();
            context.server().execute(() -> {
                if (player.hasDisconnected()) return;
                C2SConfirmBlueprintBuildPacket.handleServer(pkt, player);
            });
        });
        // Quick commands use the same pattern; some of their actions need no companion at all and
        // are handled before the access check.
        ServerPlayNetworking.registerGlobalReceiver(C2SQuickCommandPacket.TYPE, (pkt, context) -> {
            ServerPlayer player = context.player();
            context.server().execute(() -> {
                if (player.hasDisconnected()) return;
                C2SQuickCommandPacket.handleServer(pkt, player);
            });
        });
        // AI status updates carry only three flags and need no companion lookup; the handler
        // passes them on keyed by the sender's UUID.
        ServerPlayNetworking.registerGlobalReceiver(C2SSyncAiStatusPacket.TYPE, (pkt, context) -> {
            ServerPlayer player = context.player();
            context.server().execute(() -> {
                if (player.hasDisconnected()) return;
                C2SSyncAiStatusPacket.handleServer(pkt, player);
            });
        });
        // AI replies from the client can claim an unowned companion and start tasks, so they go
        // through the same server-thread hand-off.
        ServerPlayNetworking.registerGlobalReceiver(C2SAiCompanionReplyPacket.TYPE, (pkt, context) -> {
            ServerPlayer player = context.player();
            context.server().execute(() -> {
                if (player.hasDisconnected()) return;
                C2SAiCompanionReplyPacket.handleServer(pkt, player);
            });
        });
        // Talking state changes are applied only to the entity named in the packet, with no
        // fallback lookup.
        ServerPlayNetworking.registerGlobalReceiver(C2SSetTalkingStatePacket.TYPE, (pkt, context) -> {
            ServerPlayer player = context.player();
            context.server().execute(() -> {
                if (player.hasDisconnected()) return;
                C2SSetTalkingStatePacket.handleServer(pkt, player);
            });
        });
        // Tactical pings carry only the shift flag; the handler finds the companion itself and
        // casts rays from the sender's eyes.
        ServerPlayNetworking.registerGlobalReceiver(C2STacticalPingPacket.TYPE, (pkt, context) -> {
            ServerPlayer player = context.player();
            context.server().execute(() -> {
                if (player.hasDisconnected()) return;
                C2STacticalPingPacket.handleServer(pkt, player);
            });
        });
        // Voice transcripts start a round trip: the handler sends the text straight back to this
        // same client as AI context.
        ServerPlayNetworking.registerGlobalReceiver(C2SVoiceTranscriptPacket.TYPE, (pkt, context) -> {
            ServerPlayer player = context.player();
            context.server().execute(() -> {
                if (player.hasDisconnected()) return;
                C2SVoiceTranscriptPacket.handleServer(pkt, player);
            });
        });
    }

    // --- Companion speech & AI context sync ---

    /** Sends a companion toast message to the player. */
    public static void sendCompanionToast(ServerPlayer player, String botName, int botLevel, String msg) {
        // Null or empty messages are not sent; a null botName still works because the toast
        // record's constructor turns it into an empty string.
        if (player == null || msg == null || msg.isEmpty()) return;
        sendToPlayer(player, new S2CCompanionToastPacket(botName, botLevel, msg));
    }

    // --- Interaction & GUI open helpers ---

    /** Opens the companion customization GUI on the player's client with the default tab.
     *  With a null bot the studio opens on tab 3 without a companion. */
    public static void openCustomizeGui(ServerPlayer player, LanrerexEntity bot) {
        // -1 is passed through unchanged as the initial tab when a bot is given; how the client
        // reads it is up to the client.
        openCustomizeGuiTab(player, bot, -1);
    }

    /** Opens the companion studio on {@code initialTab}; without a bot, tab 3 is used and the entity id is -1. */
    public static void openCustomizeGuiTab(ServerPlayer player, LanrerexEntity bot, int initialTab) {
        if (player == null) return;
        // With no bot the client receives entity id -1, which never belongs to a real entity.
        int entityId = bot != null ? bot.getId() : -1;
        // The caller's tab is used only with a bot; for example, openCustomizeGuiTab(player, null,
        // 5) still sends tab 3.
        int tab = bot != null ? initialTab : 3;
        sendToPlayer(player, new S2COpenCustomizeGuiPacket(entityId, tab));
    }

    /** Sends a player message plus the companion's live context to the player's client for an AI reply. */
    public static void sendAiContextToOwner(ServerPlayer player, LanrerexEntity bot, String message, boolean situationalEvent) {
        // A blank message sends nothing, so the client never gets an AI request with no content.
        if (player == null || bot == null || message == null || message.isBlank()) return;
        // Uses the companion's own level when it is a server level and falls back to the player's,
        // so the context summary reads the world the companion stands in.
        ServerLevel level = bot.level() instanceof ServerLevel sl ? sl : player.level();
        // Unnamed companions use the literal "Lanrerex" as their name in the prompt context.
        String botName = bot.getCustomName() != null ? bot.getCustomName().getString() : "Lanrerex";
        String liveCtx = bot.buildLiveAiContextSummary(level);
        // The message is trimmed here, and the record's constructor then cuts the names to 48
        // characters, the message to 320 and the live context to 384, so no writeUtf limit is
        // exceeded.
        sendToPlayer(player, new S2CCompanionAiContextPacket(
                bot.getId(), botName, player.getName().getString(), message.trim(), liveCtx, situationalEvent));
    }

    /** Opens the blueprint preview screen on the client side. */
    public static void openBlueprintPreview(ServerPlayer player, int botEntityId, boolean isSchem, String blueprintId, BlockPos origin) {
        // No player check is needed here because sendToPlayer drops a null player; a null origin
        // becomes BlockPos.ZERO and the id is cut to 64 characters in the record's constructor.
        sendToPlayer(player, new S2CStartBlueprintPreviewPacket(botEntityId, isSchem, blueprintId, origin));
    }

    /** Broadcasts the server-side navigation path (up to 48 nodes) to all clients watching this bot. */
    public static void syncPathToTracking(LanrerexEntity bot, com.lanrerex.ai.path.ApexPath path, int startIndex) {
        // Path sync runs only on the server; a missing bot or a client-side call does nothing.
        if (bot == null || bot.level().isClientSide()) return;

        // Flag 512 is the same bit as the 0x200 checked in C2SUpdateBotConfigPacket.handleServer;
        // when it is off, or the path is empty or already consumed, the else branch sends an empty
        // path so clients stop drawing the old route.
        if (path != null && !path.isEmpty() && startIndex < path.size() && bot.isAiFlagEnabled(512)) {
            // Sends the remainder of the path from startIndex, capped at 48 nodes; for example a
            // 100-node path from index 70 sends 30 nodes, and from index 10 sends 48.
            int maxSend = Math.min(path.size() - startIndex, 48);
            List<BlockPos> nodes = new java.util.ArrayList<>(maxSend);
            byte[] actions = new byte[maxSend];
            for (int i = 0; i < maxSend; i++) {
                com.lanrerex.ai.path.ApexPathNode n = path.get(startIndex + i);
                nodes.add(n.pos());
                // Each node's action travels as its enum ordinal cast to a byte, so a client can
                // read it only if it has the same enum order, and reordering that enum changes
                // what clients display.
                actions[i] = (byte) n.action().ordinal();
            }
            sendToTracking(bot, new S2CSyncBotPathPacket(bot.getId(), nodes, actions));
        } else {
            // Clear path visualization if no path or flag disabled
            sendToTracking(bot, new S2CSyncBotPathPacket(bot.getId(), Collections.emptyList(), new byte[0]));
        }
    }

    /** Sends typed C2S packets through the attached client senders (typed payload and/or raw buffer). */
    public static final class ChannelBridge {
        /**
         * Two optional outlets: a raw sender taking an identifier and a byte buffer, and a typed
         * sender taking the payload object. They are volatile so an attach on one thread is seen
         * by sends on another.
         */
        private volatile BiConsumer<Identifier, FriendlyByteBuf> clientToServerSender;
        private volatile Consumer<net.minecraft.network.protocol.common.custom.CustomPacketPayload> clientPayloadSender;

        private ChannelBridge() {}

        /**
         * Replaces any earlier raw sender; passing null detaches it.
         */
        public void attachClientSender(BiConsumer<Identifier, FriendlyByteBuf> sender) {
            this.clientToServerSender = sender;
        }

        /**
         * Replaces any earlier typed sender; passing null detaches it.
         */
        public void attachClientPayloadSender(Consumer<net.minecraft.network.protocol.common.custom.CustomPacketPayload> sender) {
            this.clientPayloadSender = sender;
        }

        /**
         * Accepts only the nine C2S record types; any other non-null object throws
         * IllegalArgumentException, but only after at least one sender is attached.
         */
        public void sendToServer(Object packet) {
            if (packet == null) return;
            // Both volatile fields are read once into locals, so one call works with a fixed pair
            // of senders even if another thread attaches a new one during the call.
            BiConsumer<Identifier, FriendlyByteBuf> rawSender = clientToServerSender;
            Consumer<net.minecraft.network.protocol.common.custom.CustomPacketPayload> payloadSender = clientPayloadSender;
            // With neither sender attached the call returns before type dispatch, so even an
            // unsupported object is dropped here without an exception.
            if (rawSender == null && payloadSender == null) return;
            Identifier id;
            net.minecraft.network.protocol.common.custom.CustomPacketPayload typedPayload;
            // Maps each record type to its channel id; the payload itself doubles as the typed
            // form because every branch's record implements CustomPacketPayload.
            if (packet instanceof C2SUpdateBotConfigPacket p) {
                id = ID_C2S_UPDATE_BOT_CONFIG;
                typedPayload = p;
            } else if (packet instanceof C2SInventoryActionPacket p) {
                id = ID_C2S_INVENTORY_ACTION;
                typedPayload = p;
            } else if (packet instanceof C2SConfirmBlueprintBuildPacket p) {
                id = ID_C2S_CONFIRM_BLUEPRINT_BUILD;
                typedPayload = p;
            } else if (packet instanceof C2SQuickCommandPacket p) {
                id = ID_C2S_QUICK_COMMAND;
                typedPayload = p;
            } else if (packet instanceof C2SSyncAiStatusPacket p) {
                id = ID_C2S_SYNC_AI_STATUS;
                typedPayload = p;
            } else if (packet instanceof C2SAiCompanionReplyPacket p) {
                id = ID_C2S_AI_COMPANION_REPLY;
                typedPayload = p;
            } else if (packet instanceof C2SSetTalkingStatePacket p) {
                id = ID_C2S_SET_TALKING_STATE;
                typedPayload = p;
            } else if (packet instanceof C2STacticalPingPacket p) {
                id = ID_C2S_TACTICAL_PING;
                typedPayload = p;
            } else if (packet instanceof C2SVoiceTranscriptPacket p) {
                id = ID_C2S_VOICE_TRANSCRIPT;
                typedPayload = p;
            } else {
                throw new IllegalArgumentException("Unsupported C2S packet: " + packet.getClass().getName());
            }
            // The typed sender gets the record object and relies on the codecs registered in
            // registerPayloads to serialize it.
            if (payloadSender != null) {
                payloadSender.accept(typedPayload);
            }
            // When both senders are attached the packet is sent through both, once typed and once
            // as raw bytes.
            if (rawSender != null) {
                // Each raw send gets a fresh buffer filled by the record's static encode, the same
                // method its STREAM_CODEC uses, so both routes produce the same byte layout.
                FriendlyByteBuf buf = FriendlyByteBufs.create();
                if (packet instanceof C2SUpdateBotConfigPacket p) {
                    C2SUpdateBotConfigPacket.encode(p, buf);
                } else if (packet instanceof C2SInventoryActionPacket p) {
                    C2SInventoryActionPacket.encode(p, buf);
                } else if (packet instanceof C2SConfirmBlueprintBuildPacket p) {
                    C2SConfirmBlueprintBuildPacket.encode(p, buf);
                } else if (packet instanceof C2SQuickCommandPacket p) {
                    C2SQuickCommandPacket.encode(p, buf);
                } else if (packet instanceof C2SSyncAiStatusPacket p) {
                    C2SSyncAiStatusPacket.encode(p, buf);
                } else if (packet instanceof C2SAiCompanionReplyPacket p) {
                    C2SAiCompanionReplyPacket.encode(p, buf);
                } else if (packet instanceof C2SSetTalkingStatePacket p) {
                    C2SSetTalkingStatePacket.encode(p, buf);
                } else if (packet instanceof C2STacticalPingPacket p) {
                    C2STacticalPingPacket.encode(p, buf);
                } else if (packet instanceof C2SVoiceTranscriptPacket p) {
                    C2SVoiceTranscriptPacket.encode(p, buf);
                }
                // Hands the raw sender the channel id from the first dispatch chain together with
                // the encoded bytes.
                rawSender.accept(id, buf);
            }
        }
    }

    /** Clamps and access rules used by the packet handlers. */
    public static final class PacketPolicy {
        /**
         * Holds only static methods and a nested enum.
         */
        private PacketPolicy() {}

        /**
         * The three ways a recall can end: an instant teleport that may cross dimensions, a
         * walking task in the same dimension, or a refusal with a message.
         */
        public enum MoveRecallMode { TELEPORT_CROSS_DIM, WALK_OR_SPRINT, DENY_CROSS_DIM }

        /**
         * Bounds 0.4 to 2.5 with 1.0 as the third argument, matching the range noted on the config
         * record's customScale field.
         */
        public static float clampScale(float value) {
            return NumericGuard.clampFinite(value, 0.4f, 2.5f, 1.0f);
        }

        /**
         * Bounds 0.5 to 1.8 with 1.0 as the third argument, matching the range on moveSpeedMult.
         */
        public static float clampSpeedMult(float value) {
            return NumericGuard.clampFinite(value, 0.5f, 1.8f, 1.0f);
        }

        /**
         * Bounds 1.5 to 12.0 with 3.5 as the third argument, matching the range on followDist.
         */
        public static float clampFollowDist(float value) {
            return NumericGuard.clampFinite(value, 1.5f, 12.0f, 3.5f);
        }

        /**
         * Passes its arguments unchanged to CompanionAccessPolicy so packet code and other callers
         * share one rule.
         */
        public static boolean canOpenInventory(boolean botSurvivalMode, boolean playerCreative, boolean playerSpectator,
                                               boolean trustedOrNearbyUnowned, double distSqr) {
            return CompanionAccessPolicy.canOpenInventory(botSurvivalMode, playerCreative, playerSpectator,
                    trustedOrNearbyUnowned, distSqr);
        }

        /** @return true when creative bag open should teleport the companion to the player. */
        public static boolean shouldTeleportForInventory(boolean botSurvivalMode, boolean playerCreative, boolean sameDimension) {
            // True only for a non-survival companion, a creative player and different dimensions;
            // for example (false, true, false) gives true, while (false, true, true) gives false
            // because the bag opens in place.
            return !botSurvivalMode && playerCreative && !sameDimension;
        }

        /** Resolves how {@code TP_HERE}/recall should move the companion. A non-survival companion with a creative player teleports across dimensions. */
        public static MoveRecallMode resolveMoveRecallMode(boolean botSurvivalMode, boolean playerCreative, boolean sameDimension) {
            // The creative override is checked first, so it wins even in the same dimension:
            // (false, true, true) teleports. Then (true, true, true) walks, and (true, false,
            // false) is refused.
            if (!botSurvivalMode && playerCreative) return MoveRecallMode.TELEPORT_CROSS_DIM;
            if (sameDimension) return MoveRecallMode.WALK_OR_SPRINT;
            return MoveRecallMode.DENY_CROSS_DIM;
        }

        public static boolean canAcceptRemoteItemTransfer(boolean survivalLocked, boolean sameDimension, double distSqr) {
            // A survival-locked transfer across dimensions is rejected before any distance test,
            // because distanceToSqr across two levels compares raw coordinates from different
            // worlds.
            if (survivalLocked && !sameDimension) return false;
            return CompanionAccessPolicy.canAcceptRemoteItemTransfer(survivalLocked, distSqr);
        }

        public static boolean canClaimUnownedBot(java.util.UUID botOwnerUuid, boolean sameDimension, double distSqr) {
            // All conditions must hold: no owner, same dimension, and a finite squared distance
            // from 0 to 324 (18 squared). NaN, infinite or negative values fail, and any owned
            // companion fails.
            return botOwnerUuid == null && sameDimension
                    && java.lang.Double.isFinite(distSqr) && distSqr >= 0.0 && distSqr <= 18.0 * 18.0;
        }

        public static String clampPacketUtf(String value, int maxChars) {
            // Null input or a non-positive limit gives an empty string, so encoders never receive
            // null.
            if (value == null || maxChars <= 0) return "";
            // Strings already within the limit are returned as they are.
            if (value.length() <= maxChars) return value;
            int end = maxChars;
            // If the cut would leave a high surrogate as the last char, that char is dropped too.
            // For example, limit 5 with a surrogate pair at indices 4 and 5 returns 4 chars, so
            // the result never ends in half a pair and never exceeds maxChars.
            if (java.lang.Character.isHighSurrogate(value.charAt(end - 1))) end--;
            return value.substring(0, end);
        }

        public static String clampPacketUtfEllipsis(String value, int maxChars) {
            if (value == null || maxChars <= 0) return "";
            if (value.length() <= maxChars) return value;
            // Limits of 3 or less leave no room for text plus "...", so those cut without an
            // ellipsis.
            if (maxChars <= 3) return clampPacketUtf(value, maxChars);
            // Reserves three chars for the ellipsis, for example a 200-char message with limit 160
            // becomes 157 chars plus "..." for exactly 160.
            return clampPacketUtf(value, maxChars - 3) + "...";
        }

        /**
         * The field order written here is the order OpenBotInvPayload.decode reads, so both must
         * change together.
         */
        public static void writeOpenInventoryScreenData(FriendlyByteBuf buf, int entityId, String botName, int botLevel,
                                                        String roleName, int hp, int maxHp, int armor, int food,
                                                        boolean sharedCoop, boolean survivalMode) {
            buf.writeVarInt(entityId);
            // The name is cut to the same 48 it is written with, because writeUtf throws when a
            // string is longer than its limit.
            buf.writeUtf(clampPacketUtf(botName, 48), 48);
            buf.writeVarInt(botLevel);
            buf.writeUtf(clampPacketUtf(roleName, 24), 24);
            buf.writeVarInt(hp);
            buf.writeVarInt(maxHp);
            buf.writeVarInt(armor);
            buf.writeVarInt(food);
            buf.writeBoolean(sharedCoop);
            buf.writeBoolean(survivalMode);
        }

        /**
         * Builds the record through its compact constructor, which cuts the name and role before
         * anything is written.
         */
        public static OpenBotInvPayload createOpenInventoryPayload(int entityId, String botName, int botLevel,
                                                                   String roleName, int hp, int maxHp, int armor, int food,
                                                                   boolean sharedCoop, boolean survivalMode) {
            return new OpenBotInvPayload(entityId, botName, botLevel, roleName, hp, maxHp, armor, food, sharedCoop, survivalMode);
        }
    }

    /**
     * Carries what the bot inventory screen shows: entity id, name, level, role, health, armor,
     * food and two mode flags.
     */
    public record OpenBotInvPayload(int entityId, String botName, int botLevel, String roleName,
                                    int hp, int maxHp, int armor, int food,
                                    boolean sharedCoop, boolean survivalMode) implements CustomPacketPayload {
        public static final Type<OpenBotInvPayload> TYPE = new Type<>(ID_S2C_OPEN_BOT_INV);
        /**
         * Wraps the static encode and decode as a stream codec; the decode side is the tolerant
         * reader below.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenBotInvPayload> STREAM_CODEC = StreamCodec.of(
                (buf, pkt) -> OpenBotInvPayload.encode(pkt, buf),
                buf -> OpenBotInvPayload.decode(buf));

        /**
         * Clamping in the constructor means every instance, whether built by the server or
         * decoded, already fits the 48 and 24 char write limits.
         */
        public OpenBotInvPayload {
            botName = PacketPolicy.clampPacketUtf(botName, 48);
            roleName = PacketPolicy.clampPacketUtf(roleName, 24);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() { return TYPE; }

        public static void encode(OpenBotInvPayload pkt, FriendlyByteBuf buf) {
            PacketPolicy.writeOpenInventoryScreenData(buf, pkt.entityId, pkt.botName, pkt.botLevel, pkt.roleName,
                    pkt.hp, pkt.maxHp, pkt.armor, pkt.food, pkt.sharedCoop, pkt.survivalMode);
        }

        /**
         * Only the entity id is required. Each later field is read only while bytes remain, so a
         * buffer holding just the id decodes as name "Lanrerex", level 1, role "AUTO_FLEX", hp and
         * maxHp 20, armor 0, food 20 and both flags false.
         */
        public static OpenBotInvPayload decode(FriendlyByteBuf buf) {
            int entityId = buf.readVarInt();
            String name = buf.isReadable() ? buf.readUtf(48) : "Lanrerex";
            int level = buf.isReadable() ? buf.readVarInt() : 1;
            String role = buf.isReadable() ? buf.readUtf(24) : "AUTO_FLEX";
            int hp = buf.isReadable() ? buf.readVarInt() : 20;
            int maxHp = buf.isReadable() ? buf.readVarInt() : 20;
            int armor = buf.isReadable() ? buf.readVarInt() : 0;
            int food = buf.isReadable() ? buf.readVarInt() : 20;
            // The && short-circuits, so nothing is read from an exhausted buffer and the flag
            // defaults to false.
            boolean sharedCoop = buf.isReadable() && buf.readBoolean();
            boolean survival = buf.isReadable() && buf.readBoolean();
            return new OpenBotInvPayload(entityId, name, level, role, hp, maxHp, armor, food, sharedCoop, survival);
        }
    }

    // ── S2C: Open Customize / Studio GUI ────────────────────────────────────────
    /** Sent from server to open the customize/studio GUI.
     *  entityId is -1 when no companion is given. */
    public record S2COpenCustomizeGuiPacket(int entityId, int initialTab) implements CustomPacketPayload {
        /**
         * Payload type bound to the customize-GUI id; registered as clientbound.
         */
        public static final Type<S2COpenCustomizeGuiPacket> TYPE = new Type<>(ID_S2C_OPEN_CUSTOMIZE_GUI);
        public static final StreamCodec<RegistryFriendlyByteBuf, S2COpenCustomizeGuiPacket> STREAM_CODEC = StreamCodec.of(
                (buf, pkt) -> S2COpenCustomizeGuiPacket.encode(pkt, buf),
                buf -> S2COpenCustomizeGuiPacket.decode(buf));

        @Override
        public Type<? extends CustomPacketPayload> type() { return TYPE; }

        /**
         * Two VarInts; -1 for a missing companion costs the full five-byte VarInt width.
         */
        public static void encode(S2COpenCustomizeGuiPacket pkt, FriendlyByteBuf buf) {
            buf.writeVarInt(pkt.entityId);
            buf.writeVarInt(pkt.initialTab);
        }

        /**
         * Reads in write order; the two arguments are evaluated left to right, so entityId comes
         * first.
         */
        public static S2COpenCustomizeGuiPacket decode(FriendlyByteBuf buf) {
            return new S2COpenCustomizeGuiPacket(buf.readVarInt(), buf.readVarInt());
        }
    }

    // ── C2S: Save Bot Configuration ──────────────────────────────────────────────
    /** Sent from client to save companion settings and optionally run a quick action. */
    public record C2SUpdateBotConfigPacket(
            int entityId,
            String customName,
            String skinTarget,
            int skinPreset,
            int armModelMode,
            byte skinPartsMask,
            String mobMorphId,
            float customScale,         // size multiplier (0.4 - 2.5)
            boolean matchMobHitbox,
            float moveSpeedMult,       // movement speed multiplier (0.5 - 1.8)
            float followDist,          // follow distance (1.5 - 12)
            int combatStyle,
            int aiFlags,               // AI toggle bitmask
            int nameTagMode,
            int traitOrdinal,          // LanrerexEntity.Trait ordinal
            int squadRole,
            boolean brainEnabled,
            int skillTier,
            String quickAction         // quick action name; empty or unknown only confirms the save
    ) implements CustomPacketPayload {
        /**
         * Payload type bound to the config-update id; registered as serverbound.
         */
        public static final Type<C2SUpdateBotConfigPacket> TYPE = new Type<>(ID_C2S_UPDATE_BOT_CONFIG);
        public static final StreamCodec<RegistryFriendlyByteBuf, C2SUpdateBotConfigPacket> STREAM_CODEC = StreamCodec.of(
                (buf, pkt) -> C2SUpdateBotConfigPacket.encode(pkt, buf),
                buf -> C2SUpdateBotConfigPacket.decode(buf));

        /**
         * The compact constructor runs on the client when the packet is built and again on the
         * server when it is decoded, so the handler always sees strings within their write limits
         * and floats inside the clamp ranges. Null strings become "".
         */
        public C2SUpdateBotConfigPacket {
            customName = PacketPolicy.clampPacketUtf(customName, 32);
            skinTarget = PacketPolicy.clampPacketUtf(skinTarget, 32);
            mobMorphId = PacketPolicy.clampPacketUtf(mobMorphId, 96);
            customScale = PacketPolicy.clampScale(customScale);
            moveSpeedMult = PacketPolicy.clampSpeedMult(moveSpeedMult);
            followDist = PacketPolicy.clampFollowDist(followDist);
            quickAction = PacketPolicy.clampPacketUtf(quickAction, 32);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() { return TYPE; }

        /**
         * The write order here is the read order in decode; adding a field means inserting it at
         * the same position in both.
         */
        public static void encode(C2SUpdateBotConfigPacket pkt, FriendlyByteBuf buf) {
            buf.writeVarInt(pkt.entityId);
            buf.writeUtf(pkt.customName, 32);
            buf.writeUtf(pkt.skinTarget, 32);
            buf.writeVarInt(pkt.skinPreset);
            buf.writeVarInt(pkt.armModelMode);
            buf.writeByte(pkt.skinPartsMask);
            buf.writeUtf(pkt.mobMorphId, 96);
            buf.writeFloat(pkt.customScale);
            buf.writeBoolean(pkt.matchMobHitbox);
            buf.writeFloat(pkt.moveSpeedMult);
            buf.writeFloat(pkt.followDist);
            buf.writeVarInt(pkt.combatStyle);
            buf.writeVarInt(pkt.aiFlags);
            buf.writeVarInt(pkt.nameTagMode);
            buf.writeVarInt(pkt.traitOrdinal);
            buf.writeVarInt(pkt.squadRole);
            buf.writeBoolean(pkt.brainEnabled);
            buf.writeVarInt(pkt.skillTier);
            buf.writeUtf(pkt.quickAction, 32);
        }

        /**
         * Java evaluates constructor arguments left to right, so these nested reads consume the
         * buffer in exactly the order encode wrote.
         */
        public static C2SUpdateBotConfigPacket decode(FriendlyByteBuf buf) {
            return new C2SUpdateBotConfigPacket(
                buf.readVarInt(), buf.readUtf(32), buf.readUtf(32),
                buf.readVarInt(), buf.readVarInt(),
                buf.readByte(), buf.readUtf(96),
                buf.readFloat(), buf.readBoolean(),
                buf.readFloat(), buf.readFloat(),
                buf.readVarInt(), buf.readVarInt(),
                buf.readVarInt(),
                buf.readVarInt(),
                buf.readVarInt(),
                buf.readBoolean(),
                buf.readVarInt(),
                buf.readUtf(32));
        }

        public static void handleServer(C2SUpdateBotConfigPacket pkt, ServerPlayer sender) {
            if (sender == null) return;
            ServerLevel level = sender.level();
            // The entity id is not range-checked here; an id that matches nothing gives null, and
            // the next line falls back.
            Entity e = level.getEntity(pkt.entityId);
            // Any id that does not resolve to a companion falls back to findForPlayer, so the
            // config is applied to whichever companion that lookup returns for the sender.
            LanrerexEntity bot = e instanceof LanrerexEntity r ? r : com.lanrerex.command.LanrerexCommand.findForPlayer(level, sender);
            if (bot == null) return;
            // Owner means the sender's UUID equals the stored owner UUID; the gamemaster
            // permission level counts as owner for this handler.
            boolean isOwnerOrOp = sender.getUUID().equals(bot.getOwnerUUID())
                    || sender.permissions().hasPermission(net.minecraft.server.permissions.Permissions.COMMANDS_GAMEMASTER);
            // Access is granted to owners and operators, trusted players, or anyone meeting
            // canClaimUnownedBot; all others are dropped without a message.
            if (!isOwnerOrOp && !bot.isTrustedBy(sender)
                    && !PacketPolicy.canClaimUnownedBot(bot.getOwnerUUID(), bot.level() == level, sender.distanceToSqr(bot))) return;

            // Claim an unowned companion for the sender.
            if (bot.getOwnerUUID() == null) {
                // Only reachable after one of the access checks passed, so an unowned companion is
                // claimed by the first player who saves its config; setting isOwnerOrOp lets that
                // player change flag 0x800 and Co-Op below.
                bot.setOwner(sender);
                isOwnerOrOp = true;
            }
            // Locked when the companion is in survival player mode or the sender is in neither
            // creative nor spectator; for example a survival player editing a non-survival
            // companion is still locked.
            boolean survivalLocked = bot.isSurvivalPlayerMode()
                    || (!sender.isCreative() && !sender.isSpectator());

            // Apply customizations
            String trimmedName = pkt.customName.trim();
            // A blank or whitespace-only name leaves the current custom name in place instead of
            // clearing it.
            if (!trimmedName.isEmpty()) bot.setCustomName(Component.literal(trimmedName));
            bot.setSkinTarget(pkt.skinTarget.trim());
            bot.setSkinPreset(pkt.skinPreset);
            bot.setArmModelMode(pkt.armModelMode);
            bot.setSkinPartsMask(pkt.skinPartsMask);
            // Morph, scale, hitbox matching, speed and name tag mode change only when not locked;
            // skin, follow distance and combat style change either way.
            if (!survivalLocked) {
                bot.setMobMorphId(pkt.mobMorphId);
                // Clamped again here; values from the constructor are already in range and pass
                // through unchanged.
                bot.setCustomScale(PacketPolicy.clampScale(pkt.customScale));
                bot.setMatchMobHitbox(pkt.matchMobHitbox);
                bot.setMoveSpeedMultiplier(PacketPolicy.clampSpeedMult(pkt.moveSpeedMult));
                bot.setNameTagMode(pkt.nameTagMode);
            }
            bot.setFollowDistance(PacketPolicy.clampFollowDist(pkt.followDist));
            bot.setCombatStyle(pkt.combatStyle);

            // Sanitize AI toggle flags — only the owner/OP may change flag 0x800;
            // for everyone else its previous value is kept
            int prevFlags = bot.getAiFlags();
            // Non-owners keep the companion's current 0x800 bit. For example prevFlags 0x800 with
            // packet flags 0 gives (0 & ~0x800) | 0x800 = 0x800, so the bit stays set.
            int newFlags = isOwnerOrOp
                    ? pkt.aiFlags
                    : (pkt.aiFlags & ~0x800) | (prevFlags & 0x800);
            bot.setAiFlags(newFlags);
            // Path visualization was turned off — clear the client-side route display immediately
            if (((prevFlags & 0x200) != 0)
                    && !bot.isAiFlagEnabled(512)) {
                // A null path takes the else branch of syncPathToTracking and sends an empty
                // route, so watching clients erase it immediately instead of waiting for the next
                // path update.
                LanrerexNetwork.syncPathToTracking(bot, null, 0);
            }
            bot.setSquadRole(pkt.squadRole);

            // Apply visual trait
            LanrerexEntity.Trait[] traits = LanrerexEntity.Trait.values();
            // An ordinal outside the Trait array is ignored and the current trait stays.
            if (pkt.traitOrdinal >= 0 && pkt.traitOrdinal < traits.length) {
                bot.setTrait(traits[pkt.traitOrdinal]);
            }

            // Apply AI / Brain state + Skill Tier upgrade
            bot.setBrainEnabled(pkt.brainEnabled);
            // Tier ordinals are compared before and after the setter, so the owner is messaged
            // only when the tier actually changed; resending the same tier is silent.
            int prevSkill = bot.getSkillTierSetting().ordinal();
            bot.setSkillTier(pkt.skillTier);
            if (prevSkill != bot.getSkillTierSetting().ordinal()) {
                com.lanrerex.ai.SkillTier st = bot.getSkillTierSetting();
                bot.msgOwner("§d✦ Skill Tier set to " + st.coloredLabel() + "§d (" + st.getArabicName()
                        + ") — now " + bot.getBotBrain().getEffectiveIq(bot) + " IQ!");
            }

            // Dispatch quick actions if specified
            switch (pkt.quickAction) {
                // Matching is exact and case-sensitive after the constructor's 32-char cut;
                // "follow" or an unknown name falls to the default branch, which only confirms the
                // save. Named actions do not print that confirmation.
                case "FOLLOW" -> bot.giveTask(com.lanrerex.ai.tasks.Tasks.follow());
                case "GUARD" -> bot.giveTask(com.lanrerex.ai.tasks.Tasks.guard());
                case "EQUIP_BEST" -> {
                    bot.syncArmorAndOffhand();
                    bot.equipBestWeapon();
                    sender.sendOverlayMessage(Component.literal("§a✔ Equipped best armor, shield & weapon!"));
                }
                case "STOP" -> bot.stopAllTasks();
                // The house is placed three blocks east and south of the companion, and a fresh
                // Random picks the house type each time.
                case "BUILD_HOUSE" -> bot.giveTask(com.lanrerex.ai.tasks.Tasks.buildHouse(bot.blockPosition().offset(3, 0, 3), new java.util.Random()));
                case "BUILD_PALACE" -> bot.giveTask(com.lanrerex.ai.tasks.Tasks.buildHouse(bot.blockPosition().offset(3, 0, 3), com.lanrerex.ai.tasks.HouseBuilder.HouseType.ARABIAN_PALACE));
                case "MINE_DIAMOND" -> bot.giveTask(new com.lanrerex.ai.tasks.MineTask(com.lanrerex.ai.tasks.MineTask.TargetOre.DIAMOND, 16));
                case "MINE_GOLD" -> bot.giveTask(new com.lanrerex.ai.tasks.MineTask(com.lanrerex.ai.tasks.MineTask.TargetOre.GOLD, 24));
                case "MINE_IRON" -> bot.giveTask(new com.lanrerex.ai.tasks.MineTask(com.lanrerex.ai.tasks.MineTask.TargetOre.IRON, 32));
                case "MINE_DEBRIS" -> bot.giveTask(new com.lanrerex.ai.tasks.MineTask(com.lanrerex.ai.tasks.MineTask.TargetOre.ANCIENT_DEBRIS, 8));
                case "FISH" -> bot.giveTask(com.lanrerex.ai.tasks.Tasks.fish(12));
                case "COOK" -> bot.giveTask(com.lanrerex.ai.tasks.Tasks.cook());
                case "STORE" -> bot.giveTask(com.lanrerex.ai.tasks.Tasks.store());
                case "GIVE" -> bot.giveTask(com.lanrerex.ai.tasks.Tasks.give());
                case "CHOP" -> bot.giveTask(com.lanrerex.ai.tasks.Tasks.chop(32));
                case "FARM" -> bot.giveTask(com.lanrerex.ai.tasks.Tasks.farm(32));
                case "LIGHT_AREA" -> bot.giveTask(com.lanrerex.ai.tasks.Tasks.lightArea(24));
                // Loot recovery is handed to the command code with the sender and this companion
                // rather than given as a task here.
                case "RECOVER_LOOT" -> com.lanrerex.command.LanrerexCommand.dispatchRecoverLoot(sender, bot);
                case "PATROL" -> bot.giveTask(com.lanrerex.ai.tasks.Tasks.patrol(20));
                case "EMOTE_WAVE" -> bot.triggerEmote(1, 65);
                case "EMOTE_CHEER" -> bot.triggerEmote(2, 75);
                case "SET_HOME" -> {
                    // Home is the sender's block position, not the companion's.
                    bot.setHomePos(sender.blockPosition());
                    sender.sendOverlayMessage(Component.literal("§a✔ Home Base set to " + sender.blockPosition().toShortString() + "!"));
                }
                case "GO_HOME" -> {
                    // Without a stored home, no task is given and the sender is told to set one
                    // first.
                    if (bot.getHomePos() != null) {
                        bot.giveTask(com.lanrerex.ai.tasks.Tasks.gotoPos(bot.getHomePos(), false, false));
                    } else {
                        sender.sendOverlayMessage(Component.literal("§cNo Home Base set yet — click Set Home first!"));
                    }
                }
                case "OPEN_INVENTORY" -> bot.openRealInventory(sender);
                case "SQUAD_FOLLOW" -> {
                    // broadcastSquadOrder returns the number of members it reached, and that count
                    // goes into the overlay; zero is reported as zero.
                    int n = com.lanrerex.ai.SquadCoordinator.broadcastSquadOrder(level, sender, "FOLLOW");
                    sender.sendOverlayMessage(Component.literal("§a✔ Ordered " + n + " squad member(s) to Follow!"));
                }
                case "SQUAD_GUARD" -> {
                    int n = com.lanrerex.ai.SquadCoordinator.broadcastSquadOrder(level, sender, "GUARD");
                    sender.sendOverlayMessage(Component.literal("§a✔ Ordered " + n + " squad member(s) to Guard!"));
                }
                case "SQUAD_STOP" -> {
                    int n = com.lanrerex.ai.SquadCoordinator.broadcastSquadOrder(level, sender, "STOP");
                    sender.sendOverlayMessage(Component.literal("§e✔ Halted " + n + " squad member(s)!"));
                }
                case "DEPLOY_SQUAD" -> com.lanrerex.ai.SquadCoordinator.deployFourBotSquad(level, sender);
                // The dimension test compares the companion's level with the sender's, and the
                // PacketPolicy rules decide between teleport, sprint and refusal.
                case "TP_HERE" -> {
                    switch (PacketPolicy.resolveMoveRecallMode(bot.isSurvivalPlayerMode(), sender.isCreative(),
                            bot.level() == level)) {
                        case TELEPORT_CROSS_DIM -> {
                            // The companion returned by the teleport is not used here; nothing
                            // later in this branch touches bot again.
                            bot.teleportToOwnerCrossDim(sender);
                            sender.sendOverlayMessage(Component.literal("§b✔ Teleported companion to your side!"));
                        }
                        case WALK_OR_SPRINT -> {
                            bot.giveTask(com.lanrerex.ai.tasks.Tasks.gotoPos(sender.blockPosition(), false, true));
                            sender.sendOverlayMessage(Component.literal("§b➤ " + bot.getName().getString() + " is sprinting to your position!"));
                        }
                        case DENY_CROSS_DIM -> sender.sendOverlayMessage(
                                Component.literal("§eYour companion is in another dimension — meet at the portal in Survival Mode!"));
                    }
                }
                case "GOTO_LOOK" -> {
                    // Casts from the sender's eyes up to 256 blocks with partial tick 0 and fluids
                    // ignored, so water is passed through to the block beneath.
                    net.minecraft.world.phys.HitResult hit = sender.pick(256.0, 0, false);
                    if (hit instanceof net.minecraft.world.phys.BlockHitResult bhr && hit.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK) {
                        // The destination is the block above the hit block, so the companion is
                        // sent to stand on top of it.
                        net.minecraft.core.BlockPos dest = bhr.getBlockPos().above().immutable();
                        bot.giveTask(com.lanrerex.ai.tasks.Tasks.gotoPos(dest, false, true));
                        sender.sendOverlayMessage(Component.literal("§b➤ Sent companion to crosshair block §e" + dest.toShortString()));
                    } else {
                        sender.sendOverlayMessage(Component.literal("§eAim at terrain/block within 256m to send companion there!"));
                    }
                }
                case "BEATGAME" -> bot.giveTask(com.lanrerex.ai.tasks.Tasks.beatGame());
                // Runs a scan of radius 2000 with the sender's command source, so the command code
                // sees it as issued by that player.
                case "SCAN_2000" -> com.lanrerex.command.LanrerexCommand.runContinentalScan(sender.createCommandSourceStack(), 2000);
                case "SQUAD_RECALL" -> {
                    int n = com.lanrerex.ai.SquadCoordinator.broadcastSquadOrder(level, sender, "RECALL");
                    sender.sendOverlayMessage(Component.literal("§b✔ Recalled " + n + " squad member(s) to your side!"));
                }
                case "EAT_NOW" -> {
                    // The overlay wording follows survivalLocked; when no food is found, nothing
                    // is eaten and the sender is told so.
                    if (bot.consumeBestEdible()) {
                        sender.sendOverlayMessage(Component.literal(survivalLocked
                                ? "§a✔ Companion is eating food!"
                                : "§a✔ Companion ate & healed!"));
                    } else {
                        sender.sendOverlayMessage(Component.literal("§eNo edible food in companion inventory."));
                    }
                }
                case "SHARE_LOOT" -> {
                    // Only a zero result is reported; a successful share prints nothing from this
                    // branch.
                    int shared = bot.shareLootWithNearbyPlayers(sender);
                    if (shared == 0) sender.sendOverlayMessage(Component.literal("§eNo surplus loot to share right now."));
                }
                case "TOGGLE_COOP" -> {
                    // Only owners or operators may flip Co-Op; a claim made earlier in this
                    // handler already counts as ownership.
                    if (isOwnerOrOp) {
                        boolean next = !bot.isSharedCoop();
                        bot.setSharedCoop(next);
                        sender.sendOverlayMessage(Component.literal("§d✦ Co-Op Friend Sharing: " + (next ? "§aON — friends can command & use bag!" : "§cOFF — owner & trusted friends only.")));
                    } else {
                        sender.sendOverlayMessage(Component.literal("§cOnly the companion's Owner can change Co-Op access."));
                    }
                }
                case "GIFT_HELD" -> {
                    // Checks access before reading the held item, and break leaves the switch so
                    // nothing is handed over.
                    if (!PacketPolicy.canAcceptRemoteItemTransfer(survivalLocked, bot.level() == level,
                            sender.distanceToSqr(bot))) {
                        sender.sendOverlayMessage(Component.literal("§eMove within 6 blocks (same dimension) to hand items to your companion!"));
                        break;
                    }
                    net.minecraft.world.item.ItemStack held = sender.getItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND);
                    if (held.isEmpty()) {
                        sender.sendOverlayMessage(Component.literal("§eHold an item/block in your main hand to gift it."));
                    } else {
                        // When locked, the gift is limited to what fits; for example 64 held with
                        // room for 20 gives 20 and leaves 44 in hand. When not locked the whole
                        // stack is given.
                        int canTake = survivalLocked ? bot.getInsertableCount(held) : held.getCount();
                        if (canTake <= 0) {
                            sender.sendOverlayMessage(Component.literal("§cCompanion's 36-slot inventory is full!"));
                        } else {
                            // The gift is a copy with the chosen count, so the companion never
                            // shares the player's stack instance.
                            net.minecraft.world.item.ItemStack gift = held.copyWithCount(canTake);
                            bot.addToInventory(gift);
                            // Players with instabuild keep their stack, as creative placement
                            // does.
                            if (!sender.getAbilities().instabuild) held.shrink(canTake);
                            bot.syncArmorAndOffhand();
                            sender.swing(net.minecraft.world.InteractionHand.MAIN_HAND, true);
                            bot.swing(net.minecraft.world.InteractionHand.MAIN_HAND, true);
                            bot.playSound(net.minecraft.sounds.SoundEvents.ITEM_PICKUP, 0.9f, 1.1f);
                            sender.sendOverlayMessage(Component.literal("§a✔ Handed " + gift.getCount() + "x " + gift.getHoverName().getString() + " to companion!"));
                        }
                    }
                }
                // Empty and unknown quick actions land here, so a plain save shows this
                // confirmation.
                default -> sender.sendOverlayMessage(Component.literal("§a✔ Companion appearance, AI & morph settings saved!"));
            }
        }
    }

    // ── C2S: Inventory Action (Sort / Auto-Equip / Open Studio / Deposit / Open Real Inv) ────────────
    /** Inventory utility action sent from the client.
     *  action: 0=SORT, 1=EQUIP_BEST, 2=OPEN_STUDIO (customize), 3=DEPOSIT_CHEST, 4=OPEN_INVENTORY (real bag), 5=EAT_HEAL, 6=RECALL_TP, 7=SHARE_LOOT, 8=TOGGLE_COOP */
    public record C2SInventoryActionPacket(int entityId, int action) implements CustomPacketPayload {
        /**
         * Payload type bound to the inventory-action id; registered as serverbound.
         */
        public static final Type<C2SInventoryActionPacket> TYPE = new Type<>(ID_C2S_INVENTORY_ACTION);
        public static final StreamCodec<RegistryFriendlyByteBuf, C2SInventoryActionPacket> STREAM_CODEC = StreamCodec.of(
                (buf, pkt) -> C2SInventoryActionPacket.encode(pkt, buf),
                buf -> C2SInventoryActionPacket.decode(buf));

        /**
         * Action codes 0 to 8 as sent on the wire; values outside this set reach the final switch
         * and do nothing.
         */
        public static final int ACTION_SORT = 0;
        public static final int ACTION_EQUIP_BEST = 1;
        public static final int ACTION_OPEN_STUDIO = 2;
        public static final int ACTION_DEPOSIT_CHEST = 3;
        public static final int ACTION_OPEN_INVENTORY = 4;
        public static final int ACTION_EAT_HEAL = 5;
        public static final int ACTION_RECALL_TP = 6;
        public static final int ACTION_SHARE_LOOT = 7;
        public static final int ACTION_TOGGLE_COOP = 8;

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
        /**
         * Two VarInts, entity id first.
         */
        public static void encode(C2SInventoryActionPacket pkt, FriendlyByteBuf buf) { buf.writeVarInt(pkt.entityId); buf.writeVarInt(pkt.action); }
        public static C2SInventoryActionPacket decode(FriendlyByteBuf buf) { return new C2SInventoryActionPacket(buf.readVarInt(), buf.readVarInt()); }

        public static void handleServer(C2SInventoryActionPacket pkt, ServerPlayer sender) {
            if (sender == null) return;
            ServerLevel level = sender.level();
            // Negative ids skip the lookup, and both that and an unmatched id fall back to
            // findForPlayer.
            net.minecraft.world.entity.Entity e = pkt.entityId >= 0 ? level.getEntity(pkt.entityId) : null;
            LanrerexEntity bot = e instanceof LanrerexEntity r ? r : com.lanrerex.command.LanrerexCommand.findForPlayer(level, sender);
            // With no companion, only the studio action still does something: it opens the studio
            // with no companion. Every other action just reports that none was found.
            if (bot == null) {
                if (pkt.action == ACTION_OPEN_STUDIO) {
                    // The open container is closed first so the studio screen replaces it instead
                    // of stacking over a menu.
                    sender.closeContainer();
                    LanrerexNetwork.openCustomizeGuiTab(sender, null, 3);
                } else {
                    sender.sendOverlayMessage(Component.literal("§cNo companion found! Summon one with a Commander Wand or /lanrerex spawn."));
                }
                return;
            }
            boolean trusted = bot.isTrustedBy(sender);
            // Trust alone, or meeting canClaimUnownedBot, is enough; unlike the config handler,
            // this one never claims the companion.
            boolean nearbyUnowned = PacketPolicy.canClaimUnownedBot(
                    bot.getOwnerUUID(), bot.level() == level, sender.distanceToSqr(bot));
            boolean allowed = trusted || nearbyUnowned;
            if (!allowed) {
                sender.sendOverlayMessage(Component.literal("§cThis companion belongs to another player."));
                return;
            }
            // Recall is handled before the general switch and returns, so it never reaches the
            // menu-bound actions.
            if (pkt.action == ACTION_RECALL_TP) {
                switch (PacketPolicy.resolveMoveRecallMode(bot.isSurvivalPlayerMode(), sender.isCreative(),
                        bot.level() == level)) {
                    case TELEPORT_CROSS_DIM -> {
                        // Uses the companion returned by the teleport for the name in the message.
                        LanrerexEntity arrived = bot.teleportToOwnerCrossDim(sender);
                        sender.sendOverlayMessage(Component.literal("§b✔ Teleported " + arrived.getName().getString() + " to your side!"));
                    }
                    case WALK_OR_SPRINT -> {
                        bot.giveTask(com.lanrerex.ai.tasks.Tasks.gotoPos(sender.blockPosition(), false, true));
                        sender.sendOverlayMessage(Component.literal("§b➤ " + bot.getName().getString() + " is sprinting to your side!"));
                    }
                    case DENY_CROSS_DIM -> sender.sendOverlayMessage(Component.literal("§eYour companion is in another dimension — meet at the portal in Survival Mode!"));
                }
                return;
            }
            // A creative player pulls a non-survival companion from another dimension before opening its bag.
            if (pkt.action == ACTION_OPEN_INVENTORY) {
                // A creative pull across dimensions opens the bag on the returned companion, the
                // one now beside the player; otherwise the bag opens on the companion where it is.
                if (PacketPolicy.shouldTeleportForInventory(bot.isSurvivalPlayerMode(), sender.isCreative(), bot.level() == level)) {
                    LanrerexEntity arrived = bot.teleportToOwnerCrossDim(sender);
                    arrived.openRealInventory(sender);
                } else {
                    bot.openRealInventory(sender);
                }
                return;
            }
            // Switch over the action code; an unlisted code matches no case and the packet has no
            // effect.
            switch (pkt.action) {
                case ACTION_SORT -> {
                    // Sorting runs only when the sender's open menu is a still-valid bot inventory
                    // for this same companion, so a stale or mismatched screen is ignored
                    // silently.
                    if (sender.containerMenu instanceof com.lanrerex.inventory.BotInventoryMenu m
                            && m.stillValid(sender) && m.getBot() == bot) m.sortBackpack();
                }
                case ACTION_EQUIP_BEST -> {
                    if (sender.containerMenu instanceof com.lanrerex.inventory.BotInventoryMenu m
                            && m.stillValid(sender) && m.getBot() == bot) m.autoEquipBest();
                }
                case ACTION_OPEN_STUDIO -> {
                    // Open the Lanrerex customize / AI studio for this companion
                    sender.closeContainer();
                    LanrerexEntity target = bot;
                    // Creative players are teleported to from another dimension or beyond 55
                    // blocks (3025 squared); survival players never are.
                    if (sender.isCreative() && (bot.level() != level || sender.distanceToSqr(bot) > 55.0 * 55.0)) {
                        target = bot.teleportToOwnerCrossDim(sender);
                    }
                    // After a possible teleport, the studio opens only if the companion now shares
                    // the sender's level.
                    if (target.level() == level) {
                        LanrerexNetwork.openCustomizeGui(sender, target);
                    } else {
                        sender.sendOverlayMessage(Component.literal("§eCompanion is in another dimension — use Recall or meet at the portal!"));
                    }
                }
                case ACTION_DEPOSIT_CHEST -> {
                    if (sender.containerMenu instanceof com.lanrerex.inventory.BotInventoryMenu m
                            && m.stillValid(sender) && m.getBot() == bot) m.depositSurplusToBaseChest();
                }
                case ACTION_EAT_HEAL -> {
                    if (bot.consumeBestEdible()) {
                        // The overlay wording depends on the companion's survival mode at the
                        // moment it starts eating.
                        boolean survivalMode = bot.isSurvivalPlayerMode();
                        sender.sendOverlayMessage(Component.literal(survivalMode
                                ? "§a✔ Companion started eating food."
                                : "§a❤ Companion ate food & healed!"));
                    } else {
                        sender.sendOverlayMessage(Component.literal("§eNo edible food in companion bag — place food inside the backpack first!"));
                    }
                }
                case ACTION_SHARE_LOOT -> {
                    // shared counts stacks given away; zero gives the message explaining what was
                    // kept.
                    int shared = bot.shareLootWithNearbyPlayers(sender);
                    sender.sendOverlayMessage(Component.literal(shared > 0
                            ? "§d✦ Shared " + shared + " surplus loot stack(s) with nearby teammates!"
                            : "§eNo surplus loot to share (kept companion's tools, armor & rations)."));
                }
                case ACTION_TOGGLE_COOP -> {
                    // Ownership is computed on the spot here because this handler grants access to
                    // trusted players too, and only owners or operators may toggle Co-Op.
                    boolean isOwnerOrOp = sender.getUUID().equals(bot.getOwnerUUID())
                            || sender.permissions().hasPermission(net.minecraft.server.permissions.Permissions.COMMANDS_GAMEMASTER);
                    if (isOwnerOrOp) {
                        boolean next = !bot.isSharedCoop();
                        bot.setSharedCoop(next);
                        sender.sendOverlayMessage(Component.literal("§d✦ Co-Op Friend Access: " + (next ? "§aON — friends can use Wireless Bag & commands!" : "§cOFF")));
                    } else {
                        sender.sendOverlayMessage(Component.literal("§cOnly the Owner can toggle Co-Op Friend Access."));
                    }
                }
            }
        }
    }

    /** Sent from server to all clients tracking a bot to visualize the active navigation route. */
    public record S2CSyncBotPathPacket(int entityId, List<BlockPos> nodes, byte[] actions) implements CustomPacketPayload {
        /**
         * Payload type bound to the path-sync id; registered as clientbound.
         */
        public static final Type<S2CSyncBotPathPacket> TYPE = new Type<>(ID_S2C_SYNC_BOT_PATH);
        public static final StreamCodec<RegistryFriendlyByteBuf, S2CSyncBotPathPacket> STREAM_CODEC = StreamCodec.of(
                (buf, pkt) -> S2CSyncBotPathPacket.encode(pkt, buf),
                buf -> S2CSyncBotPathPacket.decode(buf));

        /**
         * Null lists become empty so encode can always take their size and length.
         */
        public S2CSyncBotPathPacket {
            nodes = nodes == null ? List.of() : nodes;
            actions = actions == null ? new byte[0] : actions;
        }
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
        public static void encode(S2CSyncBotPathPacket pkt, FriendlyByteBuf buf) {
            buf.writeVarInt(pkt.entityId);
            // Writes the count, then each position followed by its action byte; missing action
            // entries are written as 0.
            buf.writeVarInt(pkt.nodes.size());
            for (int i = 0; i < pkt.nodes.size(); i++) {
                buf.writeBlockPos(pkt.nodes.get(i));
                buf.writeByte(i < pkt.actions.length ? pkt.actions[i] : 0);
            }
        }
        public static S2CSyncBotPathPacket decode(FriendlyByteBuf buf) {
            int entityId = buf.readVarInt();
            // The count is clamped to 0..64 before allocating, so a negative or huge VarInt cannot
            // force a large allocation; the server sends at most 48, within that cap.
            int count = Math.min(64, Math.max(0, buf.readVarInt()));
            List<BlockPos> nodes = new java.util.ArrayList<>(count);
            byte[] actions = new byte[count];
            for (int i = 0; i < count; i++) {
                nodes.add(buf.readBlockPos());
                actions[i] = buf.readByte();
            }
            return new S2CSyncBotPathPacket(entityId, nodes, actions);
        }
    }

    // ── Blueprint Preview Packets ──────────────────────────────────────────────────

    public record S2CStartBlueprintPreviewPacket(int entityId, boolean isSchem, String blueprintId, BlockPos origin) implements CustomPacketPayload {
        /**
         * Payload type bound to the blueprint-preview id; registered as clientbound.
         */
        public static final Type<S2CStartBlueprintPreviewPacket> TYPE = new Type<>(ID_S2C_START_BLUEPRINT_PREVIEW);
        public static final StreamCodec<RegistryFriendlyByteBuf, S2CStartBlueprintPreviewPacket> STREAM_CODEC = StreamCodec.of(
                (buf, pkt) -> S2CStartBlueprintPreviewPacket.encode(pkt, buf),
                buf -> S2CStartBlueprintPreviewPacket.decode(buf));

        /**
         * Cuts the id to the 64 chars encode writes and replaces a null origin with BlockPos.ZERO,
         * so encode never receives null.
         */
        public S2CStartBlueprintPreviewPacket {
            blueprintId = PacketPolicy.clampPacketUtf(blueprintId, 64);
            origin = origin == null ? BlockPos.ZERO : origin;
        }
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
        /**
         * Field order is id, flag, blueprint id, origin, and decode reads the same order.
         */
        public static void encode(S2CStartBlueprintPreviewPacket pkt, FriendlyByteBuf buf) {
            buf.writeVarInt(pkt.entityId);
            buf.writeBoolean(pkt.isSchem);
            buf.writeUtf(pkt.blueprintId, 64);
            buf.writeBlockPos(pkt.origin);
        }
        public static S2CStartBlueprintPreviewPacket decode(FriendlyByteBuf buf) {
            return new S2CStartBlueprintPreviewPacket(buf.readVarInt(), buf.readBoolean(), buf.readUtf(64), buf.readBlockPos());
        }
    }

    public record C2SConfirmBlueprintBuildPacket(int entityId, boolean isSchem, String blueprintId, BlockPos origin, int rotationOrdinal) implements CustomPacketPayload {
        /**
         * Payload type bound to the blueprint-confirm id; registered as serverbound.
         */
        public static final Type<C2SConfirmBlueprintBuildPacket> TYPE = new Type<>(ID_C2S_CONFIRM_BLUEPRINT_BUILD);
        public static final StreamCodec<RegistryFriendlyByteBuf, C2SConfirmBlueprintBuildPacket> STREAM_CODEC = StreamCodec.of(
                (buf, pkt) -> C2SConfirmBlueprintBuildPacket.encode(pkt, buf),
                buf -> C2SConfirmBlueprintBuildPacket.decode(buf));

        /**
         * Same normalization as the preview packet, so a confirmation built from preview data
         * carries the same id and origin.
         */
        public C2SConfirmBlueprintBuildPacket {
            blueprintId = PacketPolicy.clampPacketUtf(blueprintId, 64);
            origin = origin == null ? BlockPos.ZERO : origin;
        }
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
        /**
         * Same layout as the preview packet with the rotation ordinal appended at the end.
         */
        public static void encode(C2SConfirmBlueprintBuildPacket pkt, FriendlyByteBuf buf) {
            buf.writeVarInt(pkt.entityId);
            buf.writeBoolean(pkt.isSchem);
            buf.writeUtf(pkt.blueprintId, 64);
            buf.writeBlockPos(pkt.origin);
            buf.writeVarInt(pkt.rotationOrdinal);
        }
        public static C2SConfirmBlueprintBuildPacket decode(FriendlyByteBuf buf) {
            return new C2SConfirmBlueprintBuildPacket(buf.readVarInt(), buf.readBoolean(), buf.readUtf(64), buf.readBlockPos(), buf.readVarInt());
        }

        /**
         * The companion in the packet is used only if accessible; otherwise a squad member is
         * chosen, and the origin is validated before any task starts.
         */
        public static void handleServer(C2SConfirmBlueprintBuildPacket pkt, ServerPlayer sender) {
            if (sender == null) return;
            ServerLevel level = sender.level();
            LanrerexEntity bot = null;
            // A named companion is accepted only when the sender is trusted or meets
            // canClaimUnownedBot; otherwise bot stays null and the squad fallback runs.
            if (pkt.entityId >= 0) {
                Entity e = level.getEntity(pkt.entityId);
                if (e instanceof LanrerexEntity r && (r.isTrustedBy(sender)
                        || PacketPolicy.canClaimUnownedBot(r.getOwnerUUID(), r.level() == level, sender.distanceToSqr(r)))) {
                    bot = r;
                }
            }
            if (bot == null) {
                List<LanrerexEntity> squad = com.lanrerex.ai.SquadCoordinator.getSquadMembers(level, sender.getUUID());
                // Builders sort first (key 0), then others (key 1), with nearer members first
                // within each group; for example a builder 40 blocks away is chosen over a
                // follower 5 blocks away.
                bot = squad.stream()
                        .sorted(Comparator.<LanrerexEntity>comparingInt(b -> b.getSquadRole() == com.lanrerex.entity.LanrerexEntity.SquadRole.BUILDER ? 0 : 1)
                                .thenComparingDouble(b -> b.distanceToSqr(sender)))
                        .findFirst()
                        .orElse(null);
            }
            if (bot != null) {
                // The origin must lie within the world's build bounds and within 256 blocks of the
                // sender, compared as squared distance against 65536.
                if (!level.isInWorldBounds(pkt.origin) || sender.blockPosition().distSqr(pkt.origin) > 256.0 * 256.0) {
                    sender.sendOverlayMessage(Component.literal("§cBlueprint origin must be within 256 blocks and valid world height!"));
                    return;
                }
                net.minecraft.world.level.block.Rotation[] rots = net.minecraft.world.level.block.Rotation.values();
                // The ordinal is clamped to the Rotation array, so any value below 0 uses the
                // first rotation and any value above the end uses the last.
                net.minecraft.world.level.block.Rotation rot = rots[Mth.clamp(pkt.rotationOrdinal, 0, rots.length - 1)];
                if (pkt.isSchem) {
                    bot.giveTask(new com.lanrerex.ai.tasks.BuildSchemTask(pkt.blueprintId, pkt.origin, rot));
                } else {
                    // Starts from WOOD_CABIN; valueOf on the upper-cased id replaces it, and an
                    // unknown name throws, is caught, and keeps the cabin.
                    com.lanrerex.ai.tasks.HouseBuilder.HouseType hType = com.lanrerex.ai.tasks.HouseBuilder.HouseType.WOOD_CABIN;
                    try {
                        hType = com.lanrerex.ai.tasks.HouseBuilder.HouseType.valueOf(pkt.blueprintId.toUpperCase(java.util.Locale.ROOT));
                    } catch (Exception ignored) {}
                    bot.giveTask(com.lanrerex.ai.tasks.Tasks.buildHouse(pkt.origin, hType, rot));
                }
            } else {
                // Failure goes to chat rather than the action bar, so the player still sees it
                // after closing the preview.
                sender.sendSystemMessage(Component.literal("§cNo active Lanrerex companion found to build this blueprint!"));
            }
        }
    }

    // ── C2S: Quick Command ────────────────────────────────────────────────────────
    public record C2SQuickCommandPacket(int entityId, String action) implements CustomPacketPayload {
        /**
         * Payload type bound to the quick-command id; registered as serverbound.
         */
        public static final Type<C2SQuickCommandPacket> TYPE = new Type<>(ID_C2S_QUICK_COMMAND);
        public static final StreamCodec<RegistryFriendlyByteBuf, C2SQuickCommandPacket> STREAM_CODEC = StreamCodec.of(
                (buf, pkt) -> C2SQuickCommandPacket.encode(pkt, buf),
                buf -> C2SQuickCommandPacket.decode(buf));

        /**
         * Action names are cut to 32 chars, the same limit encode and decode use.
         */
        public C2SQuickCommandPacket {
            action = PacketPolicy.clampPacketUtf(action, 32);
        }

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
        public static void encode(C2SQuickCommandPacket pkt, FriendlyByteBuf buf) { buf.writeVarInt(pkt.entityId); buf.writeUtf(pkt.action, 32); }
        public static C2SQuickCommandPacket decode(FriendlyByteBuf buf) { return new C2SQuickCommandPacket(buf.readVarInt(), buf.readUtf(32)); }

        /**
         * Some actions run with no companion; the rest need a companion the sender may command.
         */
        public static void handleServer(C2SQuickCommandPacket pkt, ServerPlayer sender) {
            if (sender == null) return;
            ServerLevel level = sender.level();

            // Negative or unmatched ids fall back to the sender's companion from findForPlayer.
            Entity e = pkt.entityId >= 0 ? level.getEntity(pkt.entityId) : null;
            LanrerexEntity bot = e instanceof LanrerexEntity r ? r : com.lanrerex.command.LanrerexCommand.findForPlayer(level, sender);

            // Actions that do not require a specific companion instance
            if ("SCAN_2000".equals(pkt.action)) {
                // These two actions return before the null-bot check and the access check, so they
                // run whether or not a companion was found.
                com.lanrerex.command.LanrerexCommand.runContinentalScan(sender.createCommandSourceStack(), 2000);
                return;
            }
            if ("DEPLOY_SQUAD".equals(pkt.action)) {
                com.lanrerex.ai.SquadCoordinator.deployFourBotSquad(level, sender);
                return;
            }
            if ("OPEN_STUDIO".equals(pkt.action) && bot == null) {
                // With no companion, the studio opens with no companion instead of reporting an
                // error.
                LanrerexNetwork.openCustomizeGuiTab(sender, null, 3);
                return;
            }
            if (bot == null) {
                sender.sendOverlayMessage(Component.literal("§cNo companion found! Summon one with a Commander Wand or /lanrerex spawn."));
                return;
            }
            // Only trusted players, or anyone within 18 blocks of an unowned companion, may command it.
            if (!bot.isTrustedBy(sender)
                    && !PacketPolicy.canClaimUnownedBot(bot.getOwnerUUID(), bot.level() == level, sender.distanceToSqr(bot))) {
                // The refusal text depends on ownership: owned companions report another owner,
                // and unowned ones ask the sender to come within 18 blocks.
                sender.sendOverlayMessage(Component.literal(bot.getOwnerUUID() != null
                        ? "§cThis companion belongs to another player."
                        : "§eMove within 18 blocks to command an unclaimed companion."));
                return;
            }
            // Exact, case-sensitive matching with no default; any action not listed does nothing
            // and sends no reply.
            switch (pkt.action) {
                case "FOLLOW" -> bot.giveTask(com.lanrerex.ai.tasks.Tasks.follow());
                case "GUARD" -> bot.giveTask(com.lanrerex.ai.tasks.Tasks.guard());
                case "OPEN_INVENTORY" -> {
                    // Same bag rule as the inventory packet: a creative pull across dimensions
                    // opens the bag on the returned companion.
                    if (PacketPolicy.shouldTeleportForInventory(bot.isSurvivalPlayerMode(), sender.isCreative(), bot.level() == level)) {
                        LanrerexEntity arrived = bot.teleportToOwnerCrossDim(sender);
                        arrived.openRealInventory(sender);
                    } else {
                        bot.openRealInventory(sender);
                    }
                }
                case "OPEN_STUDIO" -> {
                    // Creative senders teleport a companion that is in another dimension or more
                    // than 55 blocks away; then the studio opens only if the target shares the
                    // sender's level.
                    LanrerexEntity target = sender.isCreative()
                            && (bot.level() != level || sender.distanceToSqr(bot) > 55.0 * 55.0)
                            ? bot.teleportToOwnerCrossDim(sender) : bot;
                    if (target.level() == level) {
                        LanrerexNetwork.openCustomizeGui(sender, target);
                    } else {
                        sender.sendOverlayMessage(Component.literal("§eCompanion is in another dimension — use Recall or meet at the portal!"));
                    }
                }
                case "MINE_DIAMOND" -> bot.giveTask(new com.lanrerex.ai.tasks.MineTask(com.lanrerex.ai.tasks.MineTask.TargetOre.DIAMOND, 16));
                case "CHOP" -> bot.giveTask(com.lanrerex.ai.tasks.Tasks.chop(32));
                case "FARM" -> bot.giveTask(com.lanrerex.ai.tasks.Tasks.farm(32));
                case "FISH" -> bot.giveTask(com.lanrerex.ai.tasks.Tasks.fish(12));
                case "COOK" -> bot.giveTask(com.lanrerex.ai.tasks.Tasks.cook());
                case "PATROL" -> bot.giveTask(com.lanrerex.ai.tasks.Tasks.patrol(20));
                case "LIGHT_AREA" -> bot.giveTask(com.lanrerex.ai.tasks.Tasks.lightArea(24));
                case "RECOVER_LOOT" -> com.lanrerex.command.LanrerexCommand.dispatchRecoverLoot(sender, bot);
                // Recall follows the three PacketPolicy outcomes, using the teleported companion's
                // name in the message.
                case "TP_HERE" -> {
                    switch (PacketPolicy.resolveMoveRecallMode(bot.isSurvivalPlayerMode(), sender.isCreative(),
                            bot.level() == level)) {
                        case TELEPORT_CROSS_DIM -> {
                            LanrerexEntity arrived = bot.teleportToOwnerCrossDim(sender);
                            sender.sendOverlayMessage(Component.literal("§b✔ Recalled " + arrived.getName().getString() + " to your side!"));
                        }
                        case WALK_OR_SPRINT -> {
                            bot.giveTask(com.lanrerex.ai.tasks.Tasks.gotoPos(sender.blockPosition(), false, true));
                            sender.sendOverlayMessage(Component.literal("§b➤ " + bot.getName().getString() + " is sprinting to your side!"));
                        }
                        case DENY_CROSS_DIM -> sender.sendOverlayMessage(Component.literal(
                                "§eYour companion is in another dimension — meet at the portal in Survival Mode!"));
                    }
                }
                case "GOTO_LOOK" -> {
                    // The same 256-block, fluid-ignoring pick as the config packet's GOTO_LOOK,
                    // sending the companion to the block above the hit.
                    net.minecraft.world.phys.HitResult hit = sender.pick(256.0, 0, false);
                    if (hit instanceof net.minecraft.world.phys.BlockHitResult bhr && hit.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK) {
                        net.minecraft.core.BlockPos dest = bhr.getBlockPos().above().immutable();
                        bot.giveTask(com.lanrerex.ai.tasks.Tasks.gotoPos(dest, false, true));
                        sender.sendOverlayMessage(Component.literal("§b➤ Sent companion to crosshair block §e" + dest.toShortString()));
                    } else {
                        sender.sendOverlayMessage(Component.literal("§eAim at terrain within 256m to send companion there!"));
                    }
                }
                case "STOP" -> {
                    // Unlike the config packet's STOP, this branch also confirms the halt in the
                    // action bar.
                    bot.stopAllTasks();
                    sender.sendOverlayMessage(Component.literal("§e✔ Companion halted all active tasks."));
                }
            }
        }
    }

    // ── S2C: Companion Toast ─────────────────────────────────────────────────────────
    /** Companion toast message sent from server to client. */
    public record S2CCompanionToastPacket(String botName, int botLevel, String message) implements CustomPacketPayload {
        /**
         * Payload type bound to the toast id; registered as clientbound.
         */
        public static final Type<S2CCompanionToastPacket> TYPE = new Type<>(ID_S2C_COMPANION_TOAST);
        public static final StreamCodec<RegistryFriendlyByteBuf, S2CCompanionToastPacket> STREAM_CODEC = StreamCodec.of(
                (buf, pkt) -> S2CCompanionToastPacket.encode(pkt, buf),
                buf -> S2CCompanionToastPacket.decode(buf));

        /**
         * The name is cut to 48 chars; the message is cut to 160 with an ellipsis, so long speech
         * shows as truncated rather than silently cut.
         */
        public S2CCompanionToastPacket {
            botName = PacketPolicy.clampPacketUtf(botName, 48);
            message = PacketPolicy.clampPacketUtfEllipsis(message, 160);
        }
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
        /**
         * Order is name, level, message, and decode reads the same order.
         */
        public static void encode(S2CCompanionToastPacket pkt, FriendlyByteBuf buf) {
            buf.writeUtf(pkt.botName, 48);
            buf.writeVarInt(pkt.botLevel);
            buf.writeUtf(pkt.message, 160);
        }
        public static S2CCompanionToastPacket decode(FriendlyByteBuf buf) {
            return new S2CCompanionToastPacket(buf.readUtf(48), buf.readVarInt(), buf.readUtf(160));
        }
    }

    // ── C2S: AI Status Sync ──────────────────────────────────────────────────────────
    /** Client AI status and chat/event preferences, forwarded to RoamerEvents. */
    public record C2SSyncAiStatusPacket(boolean aiReady, boolean listenAllChat, boolean reactiveEvents) implements CustomPacketPayload {
        /**
         * Payload type bound to the AI-status id; registered as serverbound.
         */
        public static final Type<C2SSyncAiStatusPacket> TYPE = new Type<>(ID_C2S_SYNC_AI_STATUS);
        public static final StreamCodec<RegistryFriendlyByteBuf, C2SSyncAiStatusPacket> STREAM_CODEC = StreamCodec.of(
                (buf, pkt) -> C2SSyncAiStatusPacket.encode(pkt, buf),
                buf -> C2SSyncAiStatusPacket.decode(buf));

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
        /**
         * Three booleans in declaration order, one byte each.
         */
        public static void encode(C2SSyncAiStatusPacket pkt, FriendlyByteBuf buf) {
            buf.writeBoolean(pkt.aiReady);
            buf.writeBoolean(pkt.listenAllChat);
            buf.writeBoolean(pkt.reactiveEvents);
        }
        public static C2SSyncAiStatusPacket decode(FriendlyByteBuf buf) {
            return new C2SSyncAiStatusPacket(buf.readBoolean(), buf.readBoolean(), buf.readBoolean());
        }
        public static void handleServer(C2SSyncAiStatusPacket pkt, ServerPlayer sender) {
            if (sender == null) return;
            // Passes the sender's UUID and the three flags on unchanged; no companion is involved.
            com.lanrerex.event.RoamerEvents.updatePlayerAiStatus(sender.getUUID(), pkt.aiReady, pkt.listenAllChat, pkt.reactiveEvents);
        }
    }

    /** Server -> client: player message plus live companion context for an AI reply. */
    public record S2CCompanionAiContextPacket(int botEntityId, String companionName, String playerName,
                                              String playerMessage, String liveContext,
                                              boolean situationalEvent) implements CustomPacketPayload {
        /**
         * Payload type bound to the AI-context id; registered as clientbound.
         */
        public static final Type<S2CCompanionAiContextPacket> TYPE = new Type<>(ID_S2C_COMPANION_AI_CONTEXT);
        public static final StreamCodec<RegistryFriendlyByteBuf, S2CCompanionAiContextPacket> STREAM_CODEC = StreamCodec.of(
                (buf, pkt) -> S2CCompanionAiContextPacket.encode(pkt, buf),
                buf -> S2CCompanionAiContextPacket.decode(buf));

        /**
         * The limits here (48, 48, 320, 384) match the writeUtf limits in encode, so any
         * constructed instance encodes without exceeding them.
         */
        public S2CCompanionAiContextPacket {
            companionName = PacketPolicy.clampPacketUtf(companionName, 48);
            playerName = PacketPolicy.clampPacketUtf(playerName, 48);
            playerMessage = PacketPolicy.clampPacketUtf(playerMessage, 320);
            liveContext = PacketPolicy.clampPacketUtf(liveContext, 384);
        }

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
        /**
         * Order is id, companion name, player name, message, context, flag, and decode reads the
         * same order.
         */
        public static void encode(S2CCompanionAiContextPacket pkt, FriendlyByteBuf buf) {
            buf.writeVarInt(pkt.botEntityId);
            buf.writeUtf(pkt.companionName, 48);
            buf.writeUtf(pkt.playerName, 48);
            buf.writeUtf(pkt.playerMessage, 320);
            buf.writeUtf(pkt.liveContext, 384);
            buf.writeBoolean(pkt.situationalEvent);
        }
        public static S2CCompanionAiContextPacket decode(FriendlyByteBuf buf) {
            return new S2CCompanionAiContextPacket(buf.readVarInt(), buf.readUtf(48), buf.readUtf(48),
                    buf.readUtf(320), buf.readUtf(384), buf.readBoolean());
        }
    }

    /** Client -> server: AI companion reply text, mood, emote and action command to execute. */
    public record C2SAiCompanionReplyPacket(int botEntityId, String cleanReply, String emotion, String actionCommand, String emote, boolean broadcastChat) implements CustomPacketPayload {
        /**
         * Payload type bound to the AI-reply id; registered as serverbound.
         */
        public static final Type<C2SAiCompanionReplyPacket> TYPE = new Type<>(ID_C2S_AI_COMPANION_REPLY);
        public static final StreamCodec<RegistryFriendlyByteBuf, C2SAiCompanionReplyPacket> STREAM_CODEC = StreamCodec.of(
                (buf, pkt) -> C2SAiCompanionReplyPacket.encode(pkt, buf),
                buf -> C2SAiCompanionReplyPacket.decode(buf));

        /**
         * Null fields get defaults before clamping: emotion "CALM", action "NONE", emote "NONE",
         * and a null reply becomes "" through clampPacketUtf.
         */
        public C2SAiCompanionReplyPacket {
            cleanReply = PacketPolicy.clampPacketUtf(cleanReply, 260);
            emotion = PacketPolicy.clampPacketUtf(emotion == null ? "CALM" : emotion, 24);
            actionCommand = PacketPolicy.clampPacketUtf(actionCommand == null ? "NONE" : actionCommand, 32);
            emote = PacketPolicy.clampPacketUtf(emote == null ? "NONE" : emote, 24);
        }

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
        public static void encode(C2SAiCompanionReplyPacket pkt, FriendlyByteBuf buf) {
            buf.writeVarInt(pkt.botEntityId);
            buf.writeUtf(pkt.cleanReply, 260);
            buf.writeUtf(pkt.emotion, 24);
            buf.writeUtf(pkt.actionCommand, 32);
            // The null test never fires for constructed instances, since the constructor already
            // replaced null.
            buf.writeUtf(pkt.emote == null ? "NONE" : pkt.emote, 24);
            buf.writeBoolean(pkt.broadcastChat);
        }
        /**
         * Reads six fields in write order; the constructor then reapplies defaults and limits on
         * the server side.
         */
        public static C2SAiCompanionReplyPacket decode(FriendlyByteBuf buf) {
            return new C2SAiCompanionReplyPacket(buf.readVarInt(), buf.readUtf(260), buf.readUtf(24), buf.readUtf(32), buf.readUtf(24), buf.readBoolean());
        }

        /**
         * Runs only for accessible companions; it may claim an unowned one, then applies mood,
         * speech and at most one action.
         */
        public static void handleServer(C2SAiCompanionReplyPacket pkt, ServerPlayer sender) {
            if (sender == null) return;
            ServerLevel level = sender.level();
            Entity e = level.getEntity(pkt.botEntityId);
            LanrerexEntity bot = e instanceof LanrerexEntity r ? r : com.lanrerex.command.LanrerexCommand.findForPlayer(level, sender);
            // Missing or inaccessible companions end the handler quietly; nothing is spoken or
            // done.
            if (bot == null || !(bot.isTrustedBy(sender)
                    || PacketPolicy.canClaimUnownedBot(bot.getOwnerUUID(), bot.level() == level, sender.distanceToSqr(bot)))) return;

            // Claim an unowned companion for the sender.
            if (bot.getOwnerUUID() == null) bot.setOwner(sender);
            // Same lock rule as the config handler; here it only governs GIVE's transfer check.
            boolean survivalLocked = bot.isSurvivalPlayerMode()
                    || (!sender.isCreative() && !sender.isSpectator());

            // 1. Mood emote
            bot.applyEmotionToMood(pkt.emotion);
            // The emote name is passed on as received; "NONE" is the default when the client sent
            // null.
            bot.triggerEmoteByName(pkt.emote);

            // 2. Speech bubble, toast and chat echo (optionally to nearby players)
            String botName = bot.getCustomName() != null ? bot.getCustomName().getString() : "Lanrerex";
            // A whitespace-only reply counts as empty, and then no bubble, toast or chat line is
            // produced, though mood and action still apply.
            String spoken = pkt.cleanReply == null ? "" : pkt.cleanReply.trim();
            if (!spoken.isEmpty()) {
                bot.setSpeechBubble(spoken, 160);
                // The toast adds a 6-char formatting prefix before the 160-char ellipsis cut, so a
                // 260-char reply shows its first 151 chars plus "...".
                sendCompanionToast(sender, botName, bot.getBotLevel(), "\u00a7d\u2726 \u00a7f" + spoken);
                // Non-survival companions without the player-style tag get a decorated tag; others
                // use the plain chat form with the name in angle brackets.
                net.minecraft.network.chat.Component chatLine = (!bot.isSurvivalPlayerMode() && !bot.isPlayerStyleNameTag())
                        ? net.minecraft.network.chat.Component.literal("\u00a78[\u00a7d\u2726 " + botName + "\u00a78]\u00a7r " + spoken)
                        : net.minecraft.network.chat.Component.literal("<" + botName + "> " + spoken);
                sender.sendSystemMessage(chatLine);
                if (pkt.broadcastChat) {
                    for (ServerPlayer other : level.players()) {
                        // The echo goes only to living players in the sender's level within 32
                        // blocks (1024 squared) of the companion, and the sender is skipped
                        // because it already got the line.
                        if (other != sender && other.isAlive() && other.distanceToSqr(bot) <= 32 * 32) {
                            other.sendSystemMessage(chatLine);
                        }
                    }
                }
            }

            // 3. Physical Server action parsing/dispatch
            String cmd = pkt.actionCommand == null ? "NONE" : pkt.actionCommand.trim().toUpperCase(java.util.Locale.ROOT);
            // The command is trimmed and upper-cased with the root locale, so " follow " matches
            // "FOLLOW"; "NONE" and unknown commands reach the empty default.
            switch (cmd) {
                case "FOLLOW" -> bot.giveTask(com.lanrerex.ai.tasks.Tasks.follow());
                case "GUARD" -> bot.giveTask(com.lanrerex.ai.tasks.Tasks.guard());
                case "MINE_DIAMOND" -> bot.giveTask(new com.lanrerex.ai.tasks.MineTask(com.lanrerex.ai.tasks.MineTask.TargetOre.DIAMOND, 16));
                case "MINE_IRON" -> bot.giveTask(new com.lanrerex.ai.tasks.MineTask(com.lanrerex.ai.tasks.MineTask.TargetOre.IRON, 32));
                case "MINE_GOLD" -> bot.giveTask(new com.lanrerex.ai.tasks.MineTask(com.lanrerex.ai.tasks.MineTask.TargetOre.GOLD, 24));
                case "MINE_DEBRIS" -> bot.giveTask(new com.lanrerex.ai.tasks.MineTask(com.lanrerex.ai.tasks.MineTask.TargetOre.ANCIENT_DEBRIS, 8));
                case "CHOP" -> bot.giveTask(com.lanrerex.ai.tasks.Tasks.chop(32));
                case "FARM" -> bot.giveTask(com.lanrerex.ai.tasks.Tasks.farm(32));
                case "FISH" -> bot.giveTask(com.lanrerex.ai.tasks.Tasks.fish(12));
                case "LIGHT_AREA" -> bot.giveTask(com.lanrerex.ai.tasks.Tasks.lightArea(24));
                case "COOK" -> bot.giveTask(com.lanrerex.ai.tasks.Tasks.cook());
                case "PATROL" -> bot.giveTask(com.lanrerex.ai.tasks.Tasks.patrol(20));
                case "RECOVER_LOOT" -> com.lanrerex.command.LanrerexCommand.dispatchRecoverLoot(sender, bot);
                case "BUILD_HOUSE" -> bot.giveTask(com.lanrerex.ai.tasks.Tasks.buildHouse(bot.blockPosition().offset(3, 0, 3), new java.util.Random()));
                case "BUILD_PALACE" -> bot.giveTask(com.lanrerex.ai.tasks.Tasks.buildHouse(bot.blockPosition().offset(3, 0, 3), com.lanrerex.ai.tasks.HouseBuilder.HouseType.ARABIAN_PALACE));
                case "STORE" -> bot.giveTask(com.lanrerex.ai.tasks.Tasks.store());
                // The distance is measured from companion to sender; when the check fails, break
                // skips the inventory hand-over.
                case "GIVE" -> {
                    if (!PacketPolicy.canAcceptRemoteItemTransfer(survivalLocked, bot.level() == level,
                            bot.distanceToSqr(sender))) {
                        sender.sendOverlayMessage(Component.literal(
                                "§eMove within 6 blocks (same dimension) so your companion can hand you items!"));
                        break;
                    }
                    bot.giveInventoryToPlayer(sender);
                }
                case "EAT_NOW" -> bot.consumeBestEdible();
                case "EQUIP_BEST" -> {
                    bot.syncArmorAndOffhand();
                    bot.equipBestWeapon();
                }
                // Same three outcomes as the quick command's recall, but without success messages;
                // only the refusal is reported.
                case "COME_HERE" -> {
                    switch (PacketPolicy.resolveMoveRecallMode(bot.isSurvivalPlayerMode(), sender.isCreative(),
                            bot.level() == level)) {
                        case TELEPORT_CROSS_DIM -> bot.teleportToOwnerCrossDim(sender);
                        case WALK_OR_SPRINT -> bot.giveTask(com.lanrerex.ai.tasks.Tasks.gotoPos(sender.blockPosition(), false, true));
                        case DENY_CROSS_DIM -> sender.sendOverlayMessage(Component.literal(
                                "§eYour companion is in another dimension — meet at the portal in Survival Mode!"));
                    }
                }
                case "STOP" -> bot.stopAllTasks();
                case "BEATGAME" -> bot.giveTask(com.lanrerex.ai.tasks.Tasks.beatGame());
                case "OPEN_INVENTORY" -> bot.openRealInventory(sender);
                case "OPEN_GUI" -> LanrerexNetwork.openCustomizeGui(sender, bot);
                case "DEPLOY_SQUAD" -> com.lanrerex.ai.SquadCoordinator.deployFourBotSquad(level, sender);
                // Mood and speech above have already been applied, so a reply without an action
                // still changes the companion.
                default -> { /* NONE or unknown: mood and text only */ }
            }
        }
    }

    // ── C2S: Companion Talking State ─────────────────────────────────────────────────
    public record C2SSetTalkingStatePacket(int botEntityId, boolean speaking, String emotion, int maxDurationTicks) implements CustomPacketPayload {
        /**
         * Payload type bound to the talking-state id; registered as serverbound.
         */
        public static final Type<C2SSetTalkingStatePacket> TYPE = new Type<>(ID_C2S_SET_TALKING_STATE);
        public static final StreamCodec<RegistryFriendlyByteBuf, C2SSetTalkingStatePacket> STREAM_CODEC = StreamCodec.of(
                (buf, pkt) -> C2SSetTalkingStatePacket.encode(pkt, buf),
                buf -> C2SSetTalkingStatePacket.decode(buf));

        /**
         * Null emotion becomes "CALM" before the 24-char clamp, matching the write limit.
         */
        public C2SSetTalkingStatePacket {
            emotion = PacketPolicy.clampPacketUtf(emotion == null ? "CALM" : emotion, 24);
        }

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
        /**
         * Order is id, speaking flag, emotion, duration.
         */
        public static void encode(C2SSetTalkingStatePacket pkt, FriendlyByteBuf buf) {
            buf.writeVarInt(pkt.botEntityId);
            buf.writeBoolean(pkt.speaking);
            buf.writeUtf(pkt.emotion, 24);
            buf.writeVarInt(pkt.maxDurationTicks);
        }
        public static C2SSetTalkingStatePacket decode(FriendlyByteBuf buf) {
            return new C2SSetTalkingStatePacket(buf.readVarInt(), buf.readBoolean(), buf.readUtf(24), buf.readVarInt());
        }
        /**
         * Acts only on the exact entity id; there is no fallback lookup, so a stale id does
         * nothing.
         */
        public static void handleServer(C2SSetTalkingStatePacket pkt, ServerPlayer sender) {
            if (sender == null) return;
            ServerLevel level = sender.level();
            Entity e = level.getEntity(pkt.botEntityId);
            if (e instanceof LanrerexEntity bot && (bot.isTrustedBy(sender)
                    || PacketPolicy.canClaimUnownedBot(bot.getOwnerUUID(), bot.level() == level, sender.distanceToSqr(bot)))) {
                // The duration is clamped to 0..600 ticks, so 1000 becomes 600 and -5 becomes 0.
                bot.setVoiceSpeakingState(pkt.speaking, pkt.emotion, Mth.clamp(pkt.maxDurationTicks, 0, 600));
            }
        }
    }

    // ── C2S: Tactical Ping (shift rallies the companion, otherwise targets the entity/block in view) ─────────
    public record C2STacticalPingPacket(boolean shiftDown) implements CustomPacketPayload {
        /**
         * Payload type bound to the tactical-ping id; registered as serverbound.
         */
        public static final Type<C2STacticalPingPacket> TYPE = new Type<>(ID_C2S_TACTICAL_PING);
        public static final StreamCodec<RegistryFriendlyByteBuf, C2STacticalPingPacket> STREAM_CODEC = StreamCodec.of(
                (buf, pkt) -> C2STacticalPingPacket.encode(pkt, buf),
                buf -> C2STacticalPingPacket.decode(buf));

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
        /**
         * A single boolean is the whole payload.
         */
        public static void encode(C2STacticalPingPacket pkt, FriendlyByteBuf buf) { buf.writeBoolean(pkt.shiftDown); }
        public static C2STacticalPingPacket decode(FriendlyByteBuf buf) { return new C2STacticalPingPacket(buf.readBoolean()); }

        public static void handleServer(C2STacticalPingPacket pkt, ServerPlayer sender) {
            if (sender == null) return;
            ServerLevel level = sender.level();
            // The packet carries no entity id, so the companion always comes from findForPlayer.
            LanrerexEntity bot = com.lanrerex.command.LanrerexCommand.findForPlayer(level, sender);
            if (bot == null) {
                sender.sendOverlayMessage(Component.literal("§cNo companion found! Summon one with a Commander Wand or /lanrerex spawn."));
                return;
            }
            // Owned companions ignore untrusted senders silently; an unowned companion passes this
            // check.
            if (bot.getOwnerUUID() != null && !bot.isTrustedBy(sender)) return;

            if (pkt.shiftDown) {
                // Shift ping: rally the companion (teleporting it in creative when far away) and set it to follow
                if (sender.isCreative() && (bot.level() != level || bot.distanceToSqr(sender) > 16.0 * 16.0)) {
                    // Creative senders pull a companion from another dimension or beyond 16 blocks
                    // (256 squared), and bot is replaced by the returned companion before it is
                    // given the follow task.
                    bot = bot.teleportToOwnerCrossDim(sender);
                }
                bot.giveTask(com.lanrerex.ai.tasks.Tasks.follow());
                bot.triggerEmote(3, 55);
                // Ping kind 0 is placed just above the sender's feet.
                LanrerexNetwork.sendToPlayer(sender, new S2CSpawnWorldPingPacket(sender.getX(), sender.getY() + 0.1, sender.getZ(), 0, "Rally & Follow"));
                sender.sendOverlayMessage(Component.literal("§a✦ [Ping] Rallying " + bot.getName().getString() + " to your side!"));
                return;
            }

            // bot may have been reassigned above, so this copy exists for the entity filter
            // lambda, which needs an effectively final variable.
            LanrerexEntity targetBot = bot; // Effectively final for lambda usage
            // 1. Entity scan along the sight line (crosshair target raycast)
            Vec3 eye = sender.getEyePosition();
            Vec3 look = sender.getLookAngle().normalize();
            // The sight ray is 96 blocks long from the eyes.
            Vec3 end = eye.add(look.scale(96.0));

            net.minecraft.world.entity.LivingEntity hitLiving = null;
            // Starting at 96 squared means only hits inside the ray's length can win.
            double bestDistSq = 96.0 * 96.0;
            // The search box is the sender's box swept 96 blocks along the look vector and grown
            // by 1.5; the filter drops the dead, the sender, the companion and anything it is
            // allied to.
            for (net.minecraft.world.entity.LivingEntity cand : level.getEntitiesOfClass(
                    net.minecraft.world.entity.LivingEntity.class,
                    sender.getBoundingBox().expandTowards(look.scale(96.0)).inflate(1.5),
                    le -> le.isAlive() && le != sender && le != targetBot && !targetBot.isAlliedTo(le))) {
                // Boxes are grown by 0.45 so near misses still count, and the candidate whose ray
                // entry point is closest to the eyes is kept.
                Optional<Vec3> clip = cand.getBoundingBox().inflate(0.45).clip(eye, end);
                if (clip.isPresent()) {
                    double dSq = eye.distanceToSqr(clip.get());
                    if (dSq < bestDistSq) {
                        bestDistSq = dSq;
                        hitLiving = cand;
                    }
                }
            }

            // An entity hit wins over any block behind it, and the block raycast never runs.
            if (hitLiving != null) {
                bot.giveTask(com.lanrerex.ai.tasks.Tasks.attackEntity(hitLiving));
                bot.triggerEmote(3, 40);
                String tName = hitLiving.getName().getString();
                // The attack marker sits at half the target's height, using ping kind 1.
                LanrerexNetwork.sendToPlayer(sender, new S2CSpawnWorldPingPacket(hitLiving.getX(), hitLiving.getY() + hitLiving.getBbHeight() * 0.5, hitLiving.getZ(), 1, "⚔ Attack " + tName));
                sender.sendOverlayMessage(Component.literal("§c⚔ [Ping] Locked onto §f" + tName + "§c!"));
                return;
            }

            // 2. Block & Terrain Raycast (Terrain, Ore, Log, Farmland, Furnace, Bell, etc.)
            net.minecraft.world.phys.BlockHitResult bhr = level.clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.SOURCE_ONLY, sender));
            // The block ray uses outline shapes and hits only fluid sources, so still water can be
            // targeted; if nothing is hit, no order, marker or sound follows.
            if (bhr.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK) {
                BlockPos hitPos = bhr.getBlockPos();
                BlockState st = level.getBlockState(hitPos);
                // Markers sit centered on top of the hit block.
                double px = hitPos.getX() + 0.5;
                double py = hitPos.getY() + 1.0;
                double pz = hitPos.getZ() + 0.5;

                // Resource Check Priority
                if (level.getFluidState(hitPos).is(net.minecraft.tags.FluidTags.WATER)) {
                    // Checks run in fixed priority: water, ore, logs, crops or farmland, furnaces
                    // or campfires, bells, chests or barrels, then torch in hand, else a plain
                    // move.
                    bot.giveTask(com.lanrerex.ai.tasks.Tasks.fish(12));
                    LanrerexNetwork.sendToPlayer(sender, new S2CSpawnWorldPingPacket(px, py, pz, 2, "🎣 Fish Here"));
                    sender.sendOverlayMessage(Component.literal("§b🎣 [Ping] Ordered companion to fish at water!"));
                } else if (resolvePingOre(st) != null) {
                    // resolvePingOre is called a second time here to get the ore already found
                    // non-null in the condition.
                    MineTask.TargetOre ore = resolvePingOre(st);
                    bot.giveTask(new MineTask(ore, 16));
                    LanrerexNetwork.sendToPlayer(sender, new S2CSpawnWorldPingPacket(px, py, pz, 3, "⛏ Mine " + ore.name()));
                    sender.sendOverlayMessage(Component.literal("§b⛏ [Ping] Ordered companion to mine §e" + st.getBlock().getName().getString() + "§b!"));
                } else if (st.is(net.minecraft.tags.BlockTags.LOGS)) {
                    bot.giveTask(com.lanrerex.ai.tasks.Tasks.chop(32));
                    LanrerexNetwork.sendToPlayer(sender, new S2CSpawnWorldPingPacket(px, py, pz, 4, "🪓 Chop Trees"));
                    sender.sendOverlayMessage(Component.literal("§6🪓 [Ping] Ordered companion to harvest timber!"));
                } else if (st.getBlock() instanceof CropBlock || st.getBlock() instanceof FarmlandBlock) {
                    bot.giveTask(com.lanrerex.ai.tasks.Tasks.farm(32));
                    LanrerexNetwork.sendToPlayer(sender, new S2CSpawnWorldPingPacket(px, py, pz, 5, "☘ Farm Crops"));
                    sender.sendOverlayMessage(Component.literal("§a☘ [Ping] Ordered companion to tend & harvest crops!"));
                } else if (st.getBlock() instanceof net.minecraft.world.level.block.AbstractFurnaceBlock || st.getBlock() instanceof net.minecraft.world.level.block.CampfireBlock) {
                    bot.giveTask(com.lanrerex.ai.tasks.Tasks.cook());
                    LanrerexNetwork.sendToPlayer(sender, new S2CSpawnWorldPingPacket(px, py, pz, 6, "🍖 Cook & Smelt"));
                    sender.sendOverlayMessage(Component.literal("§6🍖 [Ping] Ordered companion to cook food & smelt ores!"));
                } else if (st.getBlock() instanceof net.minecraft.world.level.block.BellBlock) {
                    // A bell sets home to the bell's own position before the patrol task starts.
                    bot.setHomePos(hitPos.immutable());
                    bot.giveTask(com.lanrerex.ai.tasks.Tasks.patrol(20));
                    LanrerexNetwork.sendToPlayer(sender, new S2CSpawnWorldPingPacket(px, py, pz, 4, "🛡 Patrol Base"));
                    sender.sendOverlayMessage(Component.literal("§b🛡 [Ping] Anchored Home & started 20m Base Patrol!"));
                } else if (st.getBlock() instanceof net.minecraft.world.level.block.ChestBlock || st.getBlock() instanceof net.minecraft.world.level.block.BarrelBlock) {
                    bot.giveTask(com.lanrerex.ai.tasks.Tasks.store());
                    LanrerexNetwork.sendToPlayer(sender, new S2CSpawnWorldPingPacket(px, py, pz, 6, "▣ Store Loot"));
                    sender.sendOverlayMessage(Component.literal("§e▣ [Ping] Ordered companion to deposit loot in storage!"));
                } else if (sender.getMainHandItem().is(Items.TORCH) || sender.getOffhandItem().is(Items.TORCH)) {
                    bot.giveTask(com.lanrerex.ai.tasks.Tasks.lightArea(24));
                    LanrerexNetwork.sendToPlayer(sender, new S2CSpawnWorldPingPacket(px, py, pz, 4, "🔦 Light Area"));
                    sender.sendOverlayMessage(Component.literal("§e🔦 [Ping] Ordered companion to light up dark zones with torches!"));
                } else {
                    // 3. Terrain goto point (position next to the hit face)
                    BlockPos dest = hitPos.relative(bhr.getDirection()).immutable();
                    // The destination is the neighbour on the face that was hit; for example,
                    // hitting a top face sends the companion to the block above, and a side face
                    // to the block beside.
                    bot.giveTask(com.lanrerex.ai.tasks.Tasks.gotoPos(dest, false, true));
                    LanrerexNetwork.sendToPlayer(sender, new S2CSpawnWorldPingPacket(dest.getX() + 0.5, dest.getY() + 0.05, dest.getZ() + 0.5, 0, "➤ Move Here"));
                    sender.sendOverlayMessage(Component.literal("§a➤ [Ping] Moving to §f" + dest.toShortString() + "§a!"));
                }
                // The chime plays only for block pings, at the sender's position; entity and rally
                // pings return before this line.
                level.playSound(null, sender.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.8f, 1.35f);
            }
        }

        /**
         * Exact vanilla ores are checked first so they map to specific targets; anything else
         * ModdedWorldAdapter recognizes as ore becomes ANY, and null means not an ore.
         */
        private static com.lanrerex.ai.tasks.MineTask.TargetOre resolvePingOre(BlockState st) {
            if (st.is(Blocks.DIAMOND_ORE) || st.is(Blocks.DEEPSLATE_DIAMOND_ORE)) return com.lanrerex.ai.tasks.MineTask.TargetOre.DIAMOND;
            if (st.is(Blocks.ANCIENT_DEBRIS)) return com.lanrerex.ai.tasks.MineTask.TargetOre.ANCIENT_DEBRIS;
            if (st.is(Blocks.EMERALD_ORE) || st.is(Blocks.DEEPSLATE_EMERALD_ORE)) return com.lanrerex.ai.tasks.MineTask.TargetOre.EMERALD;
            if (st.is(Blocks.GOLD_ORE) || st.is(Blocks.DEEPSLATE_GOLD_ORE) || st.is(Blocks.NETHER_GOLD_ORE)) return com.lanrerex.ai.tasks.MineTask.TargetOre.GOLD;
            if (st.is(Blocks.IRON_ORE) || st.is(Blocks.DEEPSLATE_IRON_ORE)) return com.lanrerex.ai.tasks.MineTask.TargetOre.IRON;
            if (st.is(Blocks.COAL_ORE) || st.is(Blocks.DEEPSLATE_COAL_ORE)) return com.lanrerex.ai.tasks.MineTask.TargetOre.COAL;
            if (st.is(Blocks.COPPER_ORE) || st.is(Blocks.DEEPSLATE_COPPER_ORE)) return com.lanrerex.ai.tasks.MineTask.TargetOre.COPPER;
            if (st.is(Blocks.LAPIS_ORE) || st.is(Blocks.DEEPSLATE_LAPIS_ORE)) return com.lanrerex.ai.tasks.MineTask.TargetOre.LAPIS;
            if (st.is(Blocks.REDSTONE_ORE) || st.is(Blocks.DEEPSLATE_REDSTONE_ORE)) return com.lanrerex.ai.tasks.MineTask.TargetOre.REDSTONE;
            if (com.lanrerex.ai.path.ModdedWorldAdapter.isModdedOrVanillaOre(st)) return com.lanrerex.ai.tasks.MineTask.TargetOre.ANY;
            return null;
        }
    }

    // ── S2C: Spawn World Ping ─────────────────────────────────────────────────────────
    public record S2CSpawnWorldPingPacket(double x, double y, double z, int pingKind, String label) implements CustomPacketPayload {
        /**
         * Payload type bound to the world-ping id; registered as clientbound.
         */
        public static final Type<S2CSpawnWorldPingPacket> TYPE = new Type<>(ID_S2C_SPAWN_WORLD_PING);
        public static final StreamCodec<RegistryFriendlyByteBuf, S2CSpawnWorldPingPacket> STREAM_CODEC = StreamCodec.of(
                (buf, pkt) -> S2CSpawnWorldPingPacket.encode(pkt, buf),
                buf -> S2CSpawnWorldPingPacket.decode(buf));

        /**
         * Labels are cut to 48 chars to match the write limit.
         */
        public S2CSpawnWorldPingPacket {
            label = PacketPolicy.clampPacketUtf(label, 48);
        }

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
        /**
         * Coordinates go as full doubles, then kind and label; decode reads the same order.
         */
        public static void encode(S2CSpawnWorldPingPacket pkt, FriendlyByteBuf buf) {
            buf.writeDouble(pkt.x);
            buf.writeDouble(pkt.y);
            buf.writeDouble(pkt.z);
            buf.writeVarInt(pkt.pingKind);
            buf.writeUtf(pkt.label, 48);
        }
        public static S2CSpawnWorldPingPacket decode(FriendlyByteBuf buf) {
            return new S2CSpawnWorldPingPacket(buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readVarInt(), buf.readUtf(48));
        }
    }

    // ── C2S: Voice Chat Transcribed Speech ────────────────────────────────────────────
    /** Voice transcript from the client: echoed to the player and forwarded to the client as AI context. */
    public record C2SVoiceTranscriptPacket(int botEntityId, String transcript) implements CustomPacketPayload {
        /**
         * Payload type bound to the voice-transcript id; registered as serverbound.
         */
        public static final Type<C2SVoiceTranscriptPacket> TYPE = new Type<>(ID_C2S_VOICE_TRANSCRIPT);
        public static final StreamCodec<RegistryFriendlyByteBuf, C2SVoiceTranscriptPacket> STREAM_CODEC = StreamCodec.of(
                (buf, pkt) -> C2SVoiceTranscriptPacket.encode(pkt, buf),
                buf -> C2SVoiceTranscriptPacket.decode(buf));

        /**
         * Transcripts are cut to 280 chars, the same limit used on the wire.
         */
        public C2SVoiceTranscriptPacket {
            transcript = PacketPolicy.clampPacketUtf(transcript, 280);
        }

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
        public static void encode(C2SVoiceTranscriptPacket pkt, FriendlyByteBuf buf) {
            buf.writeVarInt(pkt.botEntityId);
            // The null test never fires for constructed instances, since clampPacketUtf already
            // turned null into "".
            buf.writeUtf(pkt.transcript == null ? "" : pkt.transcript, 280);
        }
        public static C2SVoiceTranscriptPacket decode(FriendlyByteBuf buf) {
            return new C2SVoiceTranscriptPacket(buf.readVarInt(), buf.readUtf(280));
        }
        public static void handleServer(C2SVoiceTranscriptPacket pkt, ServerPlayer sender) {
            // Blank transcripts stop here, before any lookup or claim.
            if (sender == null || pkt.transcript == null || pkt.transcript.isBlank()) return;
            ServerLevel level = sender.level();
            Entity e = pkt.botEntityId >= 0 ? level.getEntity(pkt.botEntityId) : null;
            LanrerexEntity bot = e instanceof LanrerexEntity r ? r : com.lanrerex.command.LanrerexCommand.findForPlayer(level, sender);
            if (bot == null || !(bot.isTrustedBy(sender)
                    || PacketPolicy.canClaimUnownedBot(bot.getOwnerUUID(), bot.level() == level, sender.distanceToSqr(bot)))) return;
            // An accepted sender claims an unowned companion, as the AI reply handler does.
            if (bot.getOwnerUUID() == null) bot.setOwner(sender);
            String clean = pkt.transcript.trim();
            // The sender sees their own words in chat first, then the trimmed text goes back to
            // their client as AI context with situationalEvent false.
            sender.sendSystemMessage(Component.literal("§8[§b🎙 " + sender.getName().getString() + "§8]§7 " + clean));
            // Forward the transcript to the player's client as AI context for a companion reply.
            LanrerexNetwork.sendAiContextToOwner(sender, bot, clean, false);
        }
    }
}
