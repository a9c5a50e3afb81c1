/*
 * Client-side setup for the companion mod. At client start it bridges the shared network channel
 * to Fabric client networking, registers the companion renderer, the bot inventory screen and six
 * key mappings, and hooks reload, connection, tick, HUD and world-render events. Each end tick,
 * FabricClientEvents drains queued key clicks into GUI hooks, ping packets and the HUD toggle, and
 * runs a delayed voice status resync after joining. Each frame, LanrerexRenderer copies the
 * companion into a CompanionRenderState (skin, arm poses, cape physics, emotes, voice, speech
 * bubble). It then draws either a wide or slim humanoid, or a cached puppet mob that mirrors the
 * companion. The static BROKEN_MORPH_IDS set, PUPPET_RELOAD_GENERATION counter and mob catalog
 * cache are shared by the morph screen and the renderer. A resource reload resets all three, while
 * logout only bumps the generation.
 */
package com.lanrerex.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.lanrerex.Lanrerex;
import com.lanrerex.entity.LanrerexEntity;
import com.lanrerex.network.LanrerexNetwork;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.ArmorModelSet;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.ArrowLayer;
import net.minecraft.client.renderer.entity.layers.BeeStingerLayer;
import net.minecraft.client.renderer.entity.layers.CapeLayer;
import net.minecraft.client.renderer.entity.layers.CustomHeadLayer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.PlayerItemInHandLayer;
import net.minecraft.client.renderer.entity.layers.SpinAttackEffectLayer;
import net.minecraft.client.renderer.entity.layers.WingsLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.ClientAsset;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.util.StringUtil;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.entity.animal.camel.Camel;
import net.minecraft.world.entity.animal.frog.Frog;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.animal.sniffer.Sniffer;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Ravager;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.phys.Vec3;
import org.lwjgl.glfw.GLFW;

/**
 * Fabric client entry point; the static members below are shared with the tick handler and
 * renderer nested in this class.
 */
public class ClientSetup implements ClientModInitializer {

    // ── Keybindings ──────────────────────────────────────────────────────────
    // ── Custom keybind category — shows up as an own section in Controls ──
    public static final KeyMapping.Category LANREREX_CATEGORY =
            KeyMapping.Category.register(Identifier.fromNamespaceAndPath("lanrerex", "main"));

    /**
     * Default G; each click opens the nearest bot's GUI through ClientGuiHooks in onClientTick.
     */
    public static final KeyMapping OPEN_GUI_KEY  = new KeyMapping(
            "key.lanrerex.open_gui", InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_G, LANREREX_CATEGORY);

    /**
     * Default H; each click opens the nearest bot's inventory in onClientTick.
     */
    public static final KeyMapping OPEN_INV_KEY  = new KeyMapping(
            "key.lanrerex.open_inv", InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_H, LANREREX_CATEGORY);

    /**
     * Default V; each click opens the radial menu in onClientTick.
     */
    public static final KeyMapping RADIAL_KEY    = new KeyMapping(
            "key.lanrerex.radial_menu", InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_V, LANREREX_CATEGORY);

    /** Pins or unpins the Mini-HUD overlay. */
    public static final KeyMapping TOGGLE_HUD_KEY = new KeyMapping(
            "key.lanrerex.toggle_hud", InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_J, LANREREX_CATEGORY);

    /** Tactical world ping; the shift state is sent along with the ping packet. */
    public static final KeyMapping PING_KEY = new KeyMapping(
            "key.lanrerex.tactical_ping", InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_X, LANREREX_CATEGORY);

    /** Hold to talk (push-to-talk microphone). */
    public static final KeyMapping PUSH_TO_TALK_KEY = new KeyMapping(
            "key.lanrerex.push_to_talk", InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_Z, LANREREX_CATEGORY);

    // ── Preset skin pools — vanilla player textures. ─────────────────────────
    private static Identifier mcTex(String path) {
        // requireNonNull turns a null from tryBuild into an exception while the class initializes,
        // so the skin arrays never hold a null entry.
        return Objects.requireNonNull(Identifier.tryBuild("minecraft", path));
    }
    /**
     * Indexed directly by the entity's skin preset, so presets 0 to 4 pick these wide textures in
     * order.
     */
    private static final Identifier[] WIDE_SKINS = {
            mcTex("textures/entity/player/wide/steve.png"),
            mcTex("textures/entity/player/wide/noor.png"),
            mcTex("textures/entity/player/wide/sunny.png"),
            mcTex("textures/entity/player/wide/zuri.png"),
            mcTex("textures/entity/player/wide/makena.png")
    };
    /**
     * Indexed by preset minus WIDE_SKINS.length, clamped to 0..4. Preset 5 gives alex and preset 7
     * the slim makena. Preset 20 clamps to efe, and any negative preset clamps to alex.
     */
    private static final Identifier[] SLIM_SKINS = {
            mcTex("textures/entity/player/slim/alex.png"),
            mcTex("textures/entity/player/slim/ari.png"),
            mcTex("textures/entity/player/slim/makena.png"),
            mcTex("textures/entity/player/slim/kai.png"),
            mcTex("textures/entity/player/slim/efe.png")
    };

    // ── DYNAMIC MOB MORPH DISCOVERY ──────────────────────────────────────────
    // Morph ids that fail to instantiate or render (broken third-party mobs) are
    // blacklisted here so they never crash the render loop or the screen.
    private static final Set<String> BROKEN_MORPH_IDS = ConcurrentHashMap.newKeySet();
    // Bumped on resource reload and logout so cached puppets are discarded and
    // rebuilt instead of rendering against stale resources.
    private static final AtomicInteger PUPPET_RELOAD_GENERATION = new AtomicInteger(1);

    // ── Cached loaded mob registry list ──────────────────────────────────────
    private static List<MobMorphInfo> cachedMobCatalog = null;

    /**
     * Builds the list of mob types a companion can morph into by creating a throwaway instance of
     * every registered entity type. Types whose probe is a LivingEntity are kept, except armor
     * stands and companions. The result is cached until a resource reload nulls it. Types that
     * throw while being created are added to BROKEN_MORPH_IDS and skipped on later scans.
     */
    public static List<MobMorphInfo> getAvailableMobMorphs() {
        var mc    = net.minecraft.client.Minecraft.getInstance();
        var level = mc.level;
        // Entity creation needs a level, so before joining a world this returns an empty list
        // without caching anything.
        if (level == null) return java.util.List.of();

        // 1. Cache hit — don't re-scan the registry every time the user opens the morph screen.
        if (cachedMobCatalog != null && !cachedMobCatalog.isEmpty()) return cachedMobCatalog;

        // Only non-empty results are cached, so a scan that finds nothing runs again on the next
        // call.
        List<MobMorphInfo> discovered = new java.util.ArrayList<>();
        // The companion's own type is excluded here and again by the LanrerexEntity instanceof
        // check on the probe.
        Identifier selfId = com.lanrerex.Lanrerex.ROAMER.getId();
        for (var entry : net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.entrySet()) {
            Identifier rl      = entry.getKey().identifier();
            EntityType<?> type = entry.getValue();
            // Players are excluded because they are not created through EntityType.create like
            // ordinary mobs.
            if (rl.equals(selfId) || type == EntityType.PLAYER) continue;
            if (BROKEN_MORPH_IDS.contains(rl.toString())) continue;   // blacklist from a prior failure

            // Declared outside the try so the finally block can discard whatever was created,
            // including probes the filter rejects.
            Entity probe = null;
            try {
                // Throwaway probe instance, created with the LOAD spawn reason.
                probe = type.create(level, EntitySpawnReason.LOAD);
                // Only living entities are kept. Armor stands and companion instances are filtered
                // out even if another type creates them.
                if (probe instanceof LivingEntity && !(probe instanceof ArmorStand)
                        && !(probe instanceof LanrerexEntity)) {

                    EntityDimensions dims = type.getDimensions();
                    String name = type.getDescription().getString();
                    // Any namespace other than minecraft counts as modded; the sort below uses
                    // this flag.
                    boolean isModded = !"minecraft".equals(rl.getNamespace());

                    // Width and height are floored at 0.25, so a type that is 0.2 blocks wide is
                    // reported as 0.25 wide.
                    discovered.add(new MobMorphInfo(
                            rl.toString(),
                            name,
                            rl.getNamespace(),
                            Math.max(0.25f, dims.width()),
                            Math.max(0.25f, dims.height()),
                            isModded
                    ));
                }
            } catch (Throwable ignored) {
                // Mob that fails to construct — skip it until the next resource reload.
                BROKEN_MORPH_IDS.add(rl.toString());
            } finally {
                // Discarding in finally runs on success, on rejection and after an exception, so
                // no probe outlives the scan.
                if (probe != null) probe.discard();
            }
        }

        // Sort: modded first, then by display name
        discovered.sort(java.util.Comparator.comparing(MobMorphInfo::modded).reversed()
                .thenComparing(m -> m.displayName().toLowerCase(java.util.Locale.ROOT)));

        // The copy is immutable, and every caller shares this same instance until the next reload.
        cachedMobCatalog = java.util.List.copyOf(discovered);
        return cachedMobCatalog;
    }

    /**
     * One catalog entry: the registry id string, translated display name, namespace, floored
     * hitbox size and whether the id is outside the minecraft namespace.
     */
    public record MobMorphInfo(String id, String displayName, String namespace, float width, float height, boolean modded) {}

    /**
     * Runs once at client start. Networking is set up before anything that could send packets, and
     * every event hook below only registers callbacks.
     */
    @Override
    public void onInitializeClient() {
        // Attach the client payload sender and register the S2C receivers.
        registerClientNetworking();

        // Register renderers
        EntityRenderers.register(
                Lanrerex.ROAMER.get(),
                ctx -> new LanrerexRenderer(ctx, false)
        );

        // Register menu screens
        MenuScreens.register(
                Lanrerex.BOT_INVENTORY_MENU.get(),
                (menu, playerInventory, title) ->
                        new BotInventoryScreen(menu, playerInventory, title)
        );

        // Register keys
        KeyMappingHelper.registerKeyMapping(OPEN_GUI_KEY);
        KeyMappingHelper.registerKeyMapping(OPEN_INV_KEY);
        KeyMappingHelper.registerKeyMapping(RADIAL_KEY);
        KeyMappingHelper.registerKeyMapping(TOGGLE_HUD_KEY);
        KeyMappingHelper.registerKeyMapping(PING_KEY);
        KeyMappingHelper.registerKeyMapping(PUSH_TO_TALK_KEY);

        // Register lifecycle client events
        ResourceLoader.get(PackType.CLIENT_RESOURCES)
                .registerReloadListener(
                        Identifier.fromNamespaceAndPath("lanrerex", "morph_puppet_reload"),
                        (ResourceManagerReloadListener) (resourceManager) -> {
                            // New resources: retire cached puppets, forget every
                            // previously-failed morph and rebuild the catalog.
                            PUPPET_RELOAD_GENERATION.incrementAndGet();
                            // Ids that failed under the old resources get another chance, both in
                            // the catalog scan and in the renderer.
                            BROKEN_MORPH_IDS.clear();
                            // A null cache forces getAvailableMobMorphs to rescan the registry on
                            // its next call.
                            cachedMobCatalog = null;
                        }
                );

        // On joining a server, onClientLogin sends the voice status and starts the delayed resync
        // countdown.
        ClientPlayConnectionEvents.JOIN.register(
                (ClientPlayConnectionEvents.Join)
                        (handler, sender, client) -> FabricClientEvents.onClientLogin());
        // On disconnect, onClientLogout cancels the resync and clears preview, voice and puppet
        // state.
        ClientPlayConnectionEvents.DISCONNECT.register(
                (ClientPlayConnectionEvents.Disconnect)
                        (handler, client) -> FabricClientEvents.onClientLogout());
        // Hologram keys are polled at the start of the tick, before onClientTick handles this
        // mod's key mappings at the end of it.
        ClientTickEvents.START_CLIENT_TICK.register(
                (ClientTickEvents.StartTick) BlueprintPreviewManager::pollHologramKeys);
        // Key handling and the voice resync countdown run once per client tick.
        ClientTickEvents.END_CLIENT_TICK.register(
                (ClientTickEvents.EndTick) FabricClientEvents::onClientTick);
        // addLast draws the mod HUD after the HUD elements already registered.
        HudElementRegistry.addLast(
                Identifier.fromNamespaceAndPath("lanrerex", "hud"),
                BlueprintPreviewManager::onRenderHud);
        // World-space preview rendering runs at the end of the main level render pass.
        LevelRenderEvents.END_MAIN.register(
                (LevelRenderEvents.EndMain) BlueprintPreviewManager::onRenderWorld);
    }

    /**
     * Registers the payload types, bridges {@link LanrerexNetwork#CHANNEL} to
     * Fabric's client networking and registers a receiver for each S2C payload.
     */
    private static void registerClientNetworking() {
        // 1. Register payload types.
        LanrerexNetwork.registerPayloads();

        // 2. Attach a Fabric-backed sender to the shared channel.
        LanrerexNetwork.CHANNEL.attachClientPayloadSender(payload -> {
            // Read on every send, so the sender also works across reconnects.
            Minecraft mc = Minecraft.getInstance();
            // The payload's type id is the key Fabric uses to decide whether the server accepted
            // this channel.
            Identifier id = payload.type().id();
            // Only send if the channel is registered with the server connection.
            if (mc != null && mc.getConnection() != null
                && ClientPlayNetworking.canSend(id)) {
                // Payloads are dropped without error when there is no connection or the server
                // cannot receive this channel.
                ClientPlayNetworking.send(payload);
            }
        });

        // 3. Register S2C payload receivers; each handler runs on the client thread.
        ClientPlayNetworking.registerGlobalReceiver(
            LanrerexNetwork.S2COpenCustomizeGuiPacket.TYPE, (pkt, context) -> {
                // Opens the customization screen for the given entity id, starting on the tab the
                // server picked.
                context.client().execute(() -> ClientGuiHooks.openCustomizationScreenTab(
                    pkt.entityId(), pkt.initialTab()));
            });
        ClientPlayNetworking.registerGlobalReceiver(
            LanrerexNetwork.S2CSyncBotPathPacket.TYPE, (pkt, context) -> {
                // Path nodes and their actions for one bot are handed to the preview manager,
                // which draws them.
                context.client().execute(() ->
                    BlueprintPreviewManager.updateBotPath(pkt.entityId(), pkt.nodes(), pkt.actions()));
            });
        ClientPlayNetworking.registerGlobalReceiver(
            LanrerexNetwork.S2CStartBlueprintPreviewPacket.TYPE, (pkt, context) -> {
                // Starts a blueprint hologram at the given origin; isSchem tells the preview
                // manager which kind of blueprint id this is.
                context.client().execute(() ->
                    BlueprintPreviewManager.startPreview(pkt.entityId(), pkt.isSchem(), pkt.blueprintId(), pkt.origin()));
            });
        ClientPlayNetworking.registerGlobalReceiver(
            LanrerexNetwork.S2CCompanionToastPacket.TYPE, (pkt, context) -> {
                // Shows a toast carrying the bot's name, level and message.
                context.client().execute(() ->
                    BlueprintPreviewManager.pushCompanionToast(pkt.botName(), pkt.botLevel(), pkt.message()));
            });
        ClientPlayNetworking.registerGlobalReceiver(
            LanrerexNetwork.S2CCompanionAiContextPacket.TYPE, (pkt, context) -> {
                // The whole AI context packet is passed on unchanged to the GUI hooks.
                context.client().execute(() -> ClientGuiHooks.handleAiContextPacket(pkt));
            });
        ClientPlayNetworking.registerGlobalReceiver(
            LanrerexNetwork.S2CSpawnWorldPingPacket.TYPE, (pkt, context) -> {
                // Spawns a world ping marker at the packet's coordinates with its kind and label.
                context.client().execute(() ->
                    BlueprintPreviewManager.spawnTacticalPing(pkt.x(), pkt.y(), pkt.z(), pkt.pingKind(), pkt.label()));
            });
    }

    /**
     * Releases a buffer that was never sent, if it still holds a reference.
     */
    public static void releaseUnsentBuffer(FriendlyByteBuf buf) {
        // Netty throws when a buffer whose reference count is already zero is released again, so
        // release runs only while a reference remains.
        if (buf != null && buf.refCnt() > 0) buf.release();
    }

    // ═════════════════════════════════════════════════════════════════════════
    // FABRIC EVENTS
    // ═════════════════════════════════════════════════════════════════════════
    public static class FabricClientEvents {
        /**
         * Ticks remaining before a second voice status sync after joining;
         * -1 when none is pending. 25 ticks ≈ 1.25 s at 20 TPS.
         */
        private static int pendingVoiceStatusSyncTicks = -1;

        /**
         * Sends the voice status right away and arms a second send 25 ticks later, which
         * onClientTick performs.
         */
        public static void onClientLogin() {
            // Initial sync on join, followed by a delayed second sync.
            com.lanrerex.client.voice.ClientAiVoiceConfig.get().syncStatusToServer();
            pendingVoiceStatusSyncTicks = 25;
        }

        /**
         * Cancels a pending resync so it cannot fire in the next session. Bumping the generation
         * makes getOrCreatePuppet discard every cached puppet the next time any morph is drawn.
         */
        public static void onClientLogout() {
            pendingVoiceStatusSyncTicks = -1;
            PUPPET_RELOAD_GENERATION.incrementAndGet();
            BlueprintPreviewManager.resetClientState();
            com.lanrerex.client.voice.GeminiInteractiveVoiceEngine.clearSessionState();
        }

        /**
         * Runs at the end of every client tick. It advances the voice resync countdown, then
         * handles this mod's key mappings: it swallows them while a screen is open and dispatches
         * them otherwise.
         */
        public static void onClientTick(net.minecraft.client.Minecraft mc) {
            // Delayed re-sync — tick down, then fire a single corrective sync.
            if (pendingVoiceStatusSyncTicks >= 0 && mc.player != null && mc.getConnection() != null) {
                // Starting from 25, the 25th qualifying tick brings the counter to 0 and fires the
                // send; -1 then marks nothing pending.
                if (--pendingVoiceStatusSyncTicks <= 0) {
                    pendingVoiceStatusSyncTicks = -1;
                    com.lanrerex.client.voice.ClientAiVoiceConfig.get().syncStatusToServer();
                }
            }
            // While any screen is open, push-to-talk is reported as released and every queued
            // click is thrown away, so presses made in a menu do not fire after it closes.
            if (mc.screen != null) {
                com.lanrerex.client.voice.ClientMicPushToTalk.tickKeyState(false);
                while (OPEN_GUI_KEY.consumeClick()) {}
                while (OPEN_INV_KEY.consumeClick()) {}
                while (RADIAL_KEY.consumeClick()) {}
                while (TOGGLE_HUD_KEY.consumeClick()) {}
                while (PING_KEY.consumeClick()) {}
                while (PUSH_TO_TALK_KEY.consumeClick()) {}
                return;
            }
            // Push-to-talk follows the held state rather than clicks; its queued clicks are
            // drained on the next line so they never pile up.
            com.lanrerex.client.voice.ClientMicPushToTalk.tickKeyState(PUSH_TO_TALK_KEY.isDown());
            while (PUSH_TO_TALK_KEY.consumeClick()) {}
            // Each queued click is handled separately, so two presses within one tick open the GUI
            // twice.
            while (OPEN_GUI_KEY.consumeClick()) {
                ClientGuiHooks.openNearestBotGui();
            }
            while (OPEN_INV_KEY.consumeClick()) {
                ClientGuiHooks.openNearestBotInventory();
            }
            while (RADIAL_KEY.consumeClick()) {
                ClientGuiHooks.openRadialMenu();
            }
            // The shift state at the moment of handling goes with each ping. Without a connection
            // the click is still consumed and nothing is sent.
            while (PING_KEY.consumeClick()) {
                if (mc.getConnection() != null) {
                    LanrerexNetwork.CHANNEL.sendToServer(
                            new LanrerexNetwork.C2STacticalPingPacket(mc.hasShiftDown()));
                }
            }
            // toggleHudPinned returns the new state, and the overlay message tells the player
            // which mode is now active.
            while (TOGGLE_HUD_KEY.consumeClick()) {
                boolean pinned = BlueprintPreviewManager.toggleHudPinned();
                if (mc.player != null) {
                    mc.player.sendOverlayMessage(Component.literal(
                            "§6✦ Lanrerex Mini-HUD: " + (pinned ? "§aAlways Visible (When Active)" : "§eCommander Wand Only")));
                }
            }
        }
    }

    // ═════════════════════════════════════════════════════════════════════════
    // RENDER STATE — AvatarRenderState plus the companion's own fields
    // (scale, emotes, eating, voice, swimming, speech bubble, morph).
    // ═════════════════════════════════════════════════════════════════════════
    public static final class CompanionRenderState extends AvatarRenderState {
        /**
         * Set from the arm model mode or the skin's model type; submit uses it to pick the slim or
         * the wide model.
         */
        public boolean useSlimModel = false;
        /**
         * Multiplies the model scale, shadow radius, render offsets and the morph pose; 1.0 means
         * normal size.
         */
        public float customScale = 1.0F;
        /**
         * Emote code from the entity; setupAnim poses codes 1 to 4, and getRenderOffset lowers the
         * body for code 4.
         */
        public int emote = 0;
        /**
         * Riding suppresses the code 4 leg pose and its lowered render offset.
         */
        public boolean isPassengerEntity = false;

        // ── Food-logic / vanilla eating props ──
        public boolean eatingOrDrinking = false;
        /**
         * Chooses which arm the eating pose lifts; only read when eatingOrDrinking is true.
         */
        public InteractionHand usedHand = InteractionHand.MAIN_HAND;

        // ── Reactive Co-op Voice Overlays ──
        public boolean speaking = false;
        /**
         * Live voice loudness, or 0 when not speaking; values of 0.01 or less are replaced by a
         * synthetic pulse in setupAnim.
         */
        public float amplitude = 0.0F;
        /**
         * Emotion name matched case-insensitively in setupAnim to choose the head and arm gesture
         * while speaking.
         */
        public String emotion = "";

        // ── Swimming pitch snapshot (captured at extract-time for the swim pose) ──
        public boolean swimmingHorizontally = false;
        /**
         * Entity pitch clamped to -45..45 degrees; setupRotations uses it to tilt the swimming
         * body.
         */
        public float swimPitch = 0.0F;

        /**
         * Hitbox height that places the speech bubble above the head.
         */
        public float bbHeight = 1.8F;
        /**
         * Already wrapped bubble text, at most two lines; empty means no bubble is drawn.
         */
        public List<FormattedCharSequence> speechBubbleLines = List.of();
        /**
         * Non-null means the companion is drawn as this mob state and the humanoid pass is
         * skipped.
         */
        public EntityRenderState morphedState = null;
    }

    // ═════════════════════════════════════════════════════════════════════════
    // RENDERER
    // ═════════════════════════════════════════════════════════════════════════
    public static class LanrerexRenderer extends LivingEntityRenderer<LanrerexEntity, AvatarRenderState, PlayerModel> {

        /**
         * Player model whose setupAnim adds the companion's eating, emote and speaking poses on
         * top of the vanilla animation.
         */
        private static class CompanionPlayerModel extends PlayerModel {
            CompanionPlayerModel(net.minecraft.client.model.geom.ModelPart root, boolean slim) {
                super(root, slim);
            }

            @Override
            public void setupAnim(AvatarRenderState rawState) {
                // Vanilla animation runs first, so everything below either overrides or adds to
                // its limb angles.
                super.setupAnim(rawState);
                // Render states of any other type keep the plain vanilla pose.
                if (!(rawState instanceof CompanionRenderState cs)) return;

                float ageInTicks = cs.ageInTicks;
                float limbSwingAmount = cs.walkAnimationSpeed;

                // FOOD LOGIC OVERRIDE
                if (cs.eatingOrDrinking) {
                    // Chewing wobble of ±0.14 rad at 1.45 rad per tick, so the raised arm's pitch
                    // swings between -1.52 and -1.24.
                    float chewBob = Mth.sin(ageInTicks * 1.45F) * 0.14F;
                    // A MAIN_HAND use lifts the right arm and an OFF_HAND use lifts the left.
                    if (cs.usedHand == InteractionHand.MAIN_HAND) {
                        this.rightArm.xRot = -1.38F + chewBob;
                        this.rightArm.yRot = -0.38F;
                        this.rightArm.zRot = 0.08F;
                    } else {
                        this.leftArm.xRot = -1.38F + chewBob;
                        this.leftArm.yRot = 0.38F;
                        this.leftArm.zRot = -0.08F;
                    }
                    // Returning here skips emotes and the voice overlay while eating or drinking.
                    return;
                }

                int emote = cs.emote;
                // Emotes only pose the body when no attack swing is in progress.
                if (emote != 0 && cs.attackTime <= 0.0F) {
                    // Code 4 raises both legs and the arms, but only when not riding and moving
                    // slower than 0.15 walk speed. Code 4 while walking matches no branch and
                    // keeps the vanilla pose.
                    if (emote == 4 && !cs.isPassengerEntity && limbSwingAmount < 0.15F) {
                        this.rightLeg.xRot = -1.28F;
                        this.rightLeg.yRot = 0.28F;
                        this.leftLeg.xRot = -1.28F;
                        this.leftLeg.yRot = -0.28F;
                        this.rightArm.xRot = -0.46F;
                        this.leftArm.xRot = -0.46F;
                    } else if (emote == 1) {
                        this.rightArm.xRot = -2.42F;
                        this.rightArm.zRot = 0.22F + Mth.sin(ageInTicks * 0.72F) * 0.36F;
                        this.head.zRot += 0.10F;
                    } else if (emote == 2) {
                        // Code 2 raises both arms with the pump in opposite phase, so one arm
                        // rises while the other lowers, and tips the head back slightly.
                        float pump = Mth.sin(ageInTicks * 0.85F) * 0.28F;
                        this.rightArm.xRot = -2.62F + pump;
                        this.rightArm.zRot = 0.22F;
                        this.leftArm.xRot = -2.62F - pump;
                        this.leftArm.zRot = -0.22F;
                        this.head.xRot -= 0.12F;
                    } else if (emote == 3) {
                        // Code 3 is a fixed raised and inward-turned right arm with the head
                        // tipped slightly back.
                        this.rightArm.xRot = -2.16F;
                        this.rightArm.yRot = -0.52F;
                        this.rightArm.zRot = -0.34F;
                        this.head.xRot = -0.06F;
                    }
                }

                // VOICE OVERLAY
                if (cs.speaking) {
                    // With no measurable amplitude, a pulse between 0.25 and 0.5 stands in so a
                    // speaking bot still visibly nods.
                    float amp = cs.amplitude;
                    if (amp <= 0.01f) amp = 0.25f + 0.25f * Math.abs(Mth.sin(ageInTicks * 0.65f));
                    // A null emotion becomes an empty string and falls through to the default
                    // gesture below.
                    String upperEmo = cs.emotion == null ? "" : cs.emotion.toUpperCase(Locale.ROOT);

                    // The head dips in proportion to loudness plus a small wobble: amp 0.5 lowers
                    // it by 0.11 rad, ± 0.045.
                    this.head.xRot += (-amp * 0.22f) + Mth.sin(ageInTicks * 0.55f) * 0.045f;
                    // Head roll grows with loudness; at amp 0.5 the factor is 0.9, so up to ±0.054
                    // rad.
                    this.head.zRot += Mth.sin(ageInTicks * 0.28f) * 0.06f * (0.4f + amp);

                    // Cheerful emotions add a faster nod. They lift the right arm only when nearly
                    // still and not attacking, so walking and combat poses stay intact.
                    if ("LAUGHING".equals(upperEmo) || "JOYFUL".equals(upperEmo) || "HAPPY".equals(upperEmo) || "EXCITED".equals(upperEmo)) {
                        this.head.xRot += Mth.sin(ageInTicks * 1.15f) * 0.10f * amp;
                        if (limbSwingAmount < 0.25f && cs.attackTime <= 0.0f) {
                            this.rightArm.xRot = -0.52f - (amp * 0.35f);
                            this.rightArm.zRot = 0.14f + Mth.sin(ageInTicks * 0.60f) * 0.08f;
                        }
                    } else if ("ANGRY".equals(upperEmo) || "FIERCE".equals(upperEmo) || "URGENT".equals(upperEmo)) {
                        // Angry emotions push the head forward and thrust the right arm further
                        // out as amplitude rises.
                        this.head.xRot += 0.08f - (amp * 0.18f);
                        if (limbSwingAmount < 0.25f && cs.attackTime <= 0.0f) {
                            this.rightArm.xRot = -0.78f - (amp * 0.42f);
                            this.rightArm.yRot = -0.18f;
                        }
                    } else if ("SAD".equals(upperEmo) || "WORRIED".equals(upperEmo)) {
                        // Sad emotions use a fixed downward and sideways head tilt with no arm
                        // change.
                        this.head.xRot += 0.16f;
                        this.head.zRot += 0.08f;
                    } else if (limbSwingAmount < 0.25f && cs.attackTime <= 0.0f) {
                        // Any other emotion only adds a loudness-scaled lift to the vanilla right
                        // arm pitch.
                        this.rightArm.xRot += -amp * 0.28f;
                    }
                }
            }
        }
        // Wide and slim models, both baked once; submit() picks one per state.
        private final PlayerModel wideModel;
        /**
         * Baked from the slim player layer; the wide model is whatever the super constructor
         * stored in model.
         */
        private final PlayerModel slimModel;

        // ── Mob Morph Cached Puppets ──────────────────────────────────────────
        private static final class MorphPuppetHolder {
            /**
             * Compared on every lookup, so changing a companion's morph creates a fresh puppet.
             */
            final String morphId;
            /**
             * A puppet from another client level is discarded by getOrCreatePuppet.
             */
            final ClientLevel level;
            final LivingEntity puppet;
            /**
             * Generation at creation; once PUPPET_RELOAD_GENERATION moves past it, the puppet
             * counts as stale.
             */
            final int reloadGen;
            /**
             * Starts at -1, so the first extraction always advances the puppet's animations.
             */
            int lastSyncedTick = -1;

            MorphPuppetHolder(String morphId, ClientLevel level, LivingEntity puppet, int reloadGen) {
                this.morphId = morphId;
                this.level = level;
                this.puppet = puppet;
                this.reloadGen = reloadGen;
            }
        }

        /**
         * One puppet per companion entity id, dropped when stale, when the morph fails or when the
         * cache grows past 64 entries.
         */
        private final Map<Integer, MorphPuppetHolder> puppetCache = new ConcurrentHashMap<>();

        /**
         * The slim argument is not read; both model variants are always built and the render state
         * picks one per frame.
         */
        public LanrerexRenderer(EntityRendererProvider.Context ctx, boolean slim) {
            // The wide PLAYER model is the default; submit() swaps `model`
            // between `wideModel` and `slimModel` for each render state.
            super(ctx, new CompanionPlayerModel(ctx.bakeLayer(ModelLayers.PLAYER), false), 0.5F);
            // The super constructor stored the wide model in model, so it is captured here before
            // submit starts swapping model.
            this.wideModel = this.model;
            this.slimModel = new CompanionPlayerModel(ctx.bakeLayer(ModelLayers.PLAYER_SLIM), true);

            // Armor is drawn with the humanoid armor models baked from the player armor layer.
            addLayer(new HumanoidArmorLayer<>(
                    this,
                    ArmorModelSet.bake(ModelLayers.PLAYER_ARMOR, ctx.getModelSet(), HumanoidModel::new),
                    ctx.getEquipmentRenderer()));
            // These layers read the state fields filled in extractRenderState, such as skin,
            // arrowCount, stingerCount, heldOnHead and the cape values.
            addLayer(new PlayerItemInHandLayer(this));
            addLayer(new ArrowLayer(this, ctx));
            addLayer(new CapeLayer(this, ctx.getModelSet(), ctx.getEquipmentAssets()));
            addLayer(new WingsLayer(this, ctx.getModelSet(), ctx.getEquipmentRenderer()));
            addLayer(new CustomHeadLayer(this, ctx.getModelSet(), ctx.getPlayerSkinRenderCache()));
            addLayer(new SpinAttackEffectLayer(this, ctx.getModelSet()));
            addLayer(new BeeStingerLayer(this, ctx));
        }

        @Override
        public AvatarRenderState createRenderState() {
            // Returning the subclass lets extractRenderState, submit, setupAnim and the overrides
            // below detect companion state with instanceof.
            return new CompanionRenderState();
        }

        @Override
        public void extractRenderState(LanrerexEntity entity, AvatarRenderState rawState, float partialTicks) {
            // Base living-entity extraction runs first; the humanoid extraction and the companion
            // fields then add to it or override it.
            super.extractRenderState(entity, rawState, partialTicks);
            HumanoidMobRenderer.extractHumanoidRenderState(
                    entity, rawState, partialTicks, this.itemModelResolver);

            // Resolve the skin first: its model type decides wide/slim unless
            // the arm model mode forces one.
            PlayerSkin skin = resolvePlayerSkin(entity);
            // Arm model mode 1 forces the wide model and mode 2 the slim one; anything else
            // follows the resolved skin's model type.
            boolean useSlim = switch (entity.getArmModelMode()) {
                case 1 -> false;
                case 2 -> true;
                default -> skin.model() == net.minecraft.world.entity.player.PlayerModelType.SLIM;
            };

            // Forward the resolved skin so the body texture and the layers that
            // read rawState.skin use it.
            rawState.skin = skin;

            // The arrow and stinger counts feed ArrowLayer and BeeStingerLayer.
            rawState.id = entity.getId();
            rawState.arrowCount = entity.getArrowCount();
            rawState.stingerCount = entity.getStingerCount();
            // A companion is never drawn as a spectator.
            rawState.isSpectator = false;

            // Skin layer visibility, mapped from the PlayerModelPart bits.
            rawState.showHat        = entity.isSkinPartShown((byte) 0x40);
            // Each skin part flag is checked on its own bit, so any mix of hat, jacket, pants,
            // sleeves and cape can be shown.
            rawState.showJacket     = entity.isSkinPartShown((byte) 0x02);
            rawState.showLeftPants  = entity.isSkinPartShown((byte) 0x10);
            rawState.showRightPants = entity.isSkinPartShown((byte) 0x20);
            rawState.showLeftSleeve = entity.isSkinPartShown((byte) 0x04);
            rawState.showRightSleeve= entity.isSkinPartShown((byte) 0x08);
            rawState.showCape       = entity.isSkinPartShown((byte) 0x01);

            // ── CAPE / WING LAG PHYSICS ─────────────────────────────────────
            // Cape lean and flap from the movement vector in the body's frame.
            float bodyYawRad = Mth.rotLerp(partialTicks, entity.yBodyRotO, entity.yBodyRot) * 0.017453292F;
            // The velocity is rotated into the body frame with the interpolated body yaw: relFwd
            // is motion along the facing and relSide is sideways, each scaled by 3.
            double sinBody = Math.sin(bodyYawRad);
            double cosBody = Math.cos(bodyYawRad);
            Vec3 vel = entity.getDeltaMovement();
            double relFwd  = (vel.z * cosBody - vel.x * sinBody) * 3.0D;
            double relSide = (vel.x * cosBody + vel.z * sinBody) * 3.0D;
            // Falling pushes the flap up and rising pulls it down: vel.y of -0.5 gives 12, the
            // upper cap 32 is hit at about -1.33, and the lower cap is -6.
            float vertFlap = Mth.clamp((float)(-vel.y * 24.0D), -6.0F, 32.0F);

            float walkSpeed = entity.walkAnimation.speed(partialTicks);
            float walkPos   = entity.walkAnimation.position(partialTicks);

            // Forward speed times 300 gives the lean, so 0.2 blocks per tick gives 60. Backward
            // motion clamps to 0, and 0.5 or more clamps to 150.
            rawState.capeLean  = Mth.clamp((float)(relFwd  * 100.0D), 0.0F, 150.0F);
            // Sideways lean is clamped to ±20, which a lateral speed of about 0.067 blocks per
            // tick already reaches.
            rawState.capeLean2 = Mth.clamp((float)(relSide * 100.0D), -20.0F, 20.0F);
            // Walking adds a sway of sin(walkPos × 6) × 32 × walkSpeed, so walkSpeed 0.5 adds up
            // to ±16.
            rawState.capeFlap  = vertFlap + Mth.sin(walkPos * 6.0F) * 32.0F * walkSpeed;

            rawState.isCrouching = entity.isCrouching();

            // A spyglass in use is rendered on the head.
            rawState.heldOnHead.clear();
            // heldOnHead is cleared every frame before refilling, so the head item vanishes once
            // use stops; only a spyglass in use is routed there.
            if (rawState.isUsingItem) {
                ItemStack used = entity.getItemInHand(rawState.useItemHand);
                if (used.is(Items.SPYGLASS)) {
                    itemModelResolver.updateForLiving(
                            rawState.heldOnHead, used, ItemDisplayContext.HEAD, entity);
                }
            }

            // Each hand's pose comes from getArmPose, based on its item and whether that hand is
            // using it.
            HumanoidModel.ArmPose mainPose = getArmPose(entity, InteractionHand.MAIN_HAND);
            HumanoidModel.ArmPose offPose = getArmPose(entity, InteractionHand.OFF_HAND);
            // A two-handed main pose such as a bow overrides the off hand, which becomes EMPTY or
            // ITEM depending only on whether it holds something.
            if (mainPose.isTwoHanded()) {
                offPose = entity.getOffhandItem().isEmpty()
                        ? HumanoidModel.ArmPose.EMPTY : HumanoidModel.ArmPose.ITEM;
            }
            // Main and off poses map to right and left through the main arm, so a left-handed
            // companion mirrors them.
            if (entity.getMainArm() == HumanoidArm.RIGHT) {
                rawState.rightArmPose = mainPose;
                rawState.leftArmPose  = offPose;
            } else {
                rawState.rightArmPose = offPose;
                rawState.leftArmPose  = mainPose;
            }

            if (entity.isFallFlying()) {
                // Adding partialTicks makes fallFlyingScale ramp up smoothly between ticks.
                rawState.fallFlyingTimeInTicks = entity.getFallFlyingTicks() + partialTicks;
                net.minecraft.world.phys.Vec3 viewVec = entity.getViewVector(partialTicks);
                net.minecraft.world.phys.Vec3 motion = entity.getDeltaMovement();
                // flyingYRot is the signed angle between horizontal motion and horizontal view.
                // Its cosine comes from the dot product over both lengths and its sign from the
                // cross product. Motion (1,0,0) with view (0,0,1) gives cos 0 and cross 1, so
                // +π/2.
                double horizMSq = motion.horizontalDistanceSqr();
                double horizVSq = viewVec.horizontalDistanceSqr();
                // Either horizontal length being zero would divide by zero, so the yaw correction
                // is turned off instead.
                if (horizMSq > 0.0D && horizVSq > 0.0D) {
                    double cos = (motion.x * viewVec.x + motion.z * viewVec.z)
                            / Math.sqrt(horizMSq * horizVSq);
                    double cross = motion.x * viewVec.z - motion.z * viewVec.x;
                    rawState.shouldApplyFlyingYRot = true;
                    // Rounding can push the cosine just past ±1, where acos returns NaN, so it is
                    // clamped first.
                    rawState.flyingYRot = (float)(Math.signum(cross) * Math.acos(Mth.clamp(cos, -1.0D, 1.0D)));
                } else {
                    rawState.shouldApplyFlyingYRot = false;
                }
            } else {
                rawState.fallFlyingTimeInTicks = 0.0F;
                rawState.shouldApplyFlyingYRot = false;
            }

            // Mode 2 = hidden entirely, mode 1 = compact status tag. GUI portrait
            // rendering suppresses this via the portrait flag.
            int tagMode = entity.getNameTagMode();
            // Portrait rendering drops the tag whatever the mode, so the GUI preview never shows
            // it.
            if (tagMode == 2 || ClientGuiHooks.isRenderingGuiPortrait()) {
                rawState.nameTag = null;
            } else if (tagMode == 1 && rawState.nameTag != null) {
                // Compact tags are built only when the base renderer already produced a tag, so
                // they follow its visibility rules. The mood picks one marker, and unlisted moods
                // use the default.
                String moodEmoji = switch (entity.getMood()) {
                    case HAPPY   -> "§a☺";
                    case SAD, DEPRESSED -> "§9☹";
                    case ANGRY, FURIOUS -> "§c☠";
                    case IN_LOVE -> "§d❤";
                    default      -> "§e●";
                };
                // Health is rounded up, so 19.2 shows as 20. The tag reads level, skill marker,
                // name, mood, health and current task name in that order.
                rawState.nameTag = Component.literal(
                        "§6[Lv." + entity.getBotLevel() + "] "
                        + entity.getSkill().getColor() + "◆ §f" + entity.getDisplayName().getString()
                        + " " + moodEmoji + " §c" + (int) Math.ceil(entity.getHealth())
                        + "❤ §7| §b" + entity.getTaskName());
            }

            // Only the companion render state carries these fields; vanilla AvatarRenderState
            // instances skip the block.
            if (rawState instanceof CompanionRenderState cs) {
                cs.useSlimModel = useSlim;
                cs.customScale  = entity.getCustomScale();
                cs.emote        = entity.getActiveEmote();
                cs.isPassengerEntity = entity.isPassenger();
                cs.bbHeight = entity.getBbHeight();

                // Only EAT and DRINK use animations enable the chewing pose; other item uses clear
                // it.
                if (entity.isUsingItem()) {
                    var animation = entity.getUseItem().getUseAnimation();
                    cs.eatingOrDrinking = animation == ItemUseAnimation.EAT || animation == ItemUseAnimation.DRINK;
                    cs.usedHand = entity.getUsedItemHand();
                } else {
                    cs.eatingOrDrinking = false;
                }

                // Speaking counts when the local voice player is playing this bot or the entity
                // flag says so. The local emotion is used only when the local player is the
                // source.
                boolean localSpeaking = com.lanrerex.client.voice.ClientVoicePlayer.isBotSpeaking(entity.getId());
                cs.speaking = localSpeaking || entity.isVoiceSpeaking();
                // Amplitude is zeroed when silent, so setupAnim's fallback pulse never runs for a
                // quiet bot.
                cs.amplitude = cs.speaking ? com.lanrerex.client.voice.ClientVoicePlayer.getLiveAmplitude(entity.getId()) : 0.0F;
                cs.emotion = localSpeaking ? com.lanrerex.client.voice.ClientVoicePlayer.getActiveEmotion() : entity.getVoiceEmotion();

                String morphId = entity.getMobMorphId();
                // The swim pose needs water, a horizontal speed above 0.1 blocks per tick (0.01
                // squared) and no active morph.
                cs.swimmingHorizontally = entity.isInWater()
                        && entity.getDeltaMovement().horizontalDistanceSqr() > 0.010D
                        && morphId.isEmpty();
                // Pitch is clamped so the swim tilt in setupRotations stays between -45 and 45
                // degrees past horizontal.
                cs.swimPitch = Mth.clamp(entity.getXRot(), -45.0F, 45.0F);
                // Bubble lines are built here, at extract time, so submit only draws prepared
                // text.
                cs.speechBubbleLines = buildSpeechBubbleLines(entity);

                // Mob morph: render a puppet entity's own state instead of the
                // humanoid. The puppet's tag is cleared; the companion's tag is
                // still drawn in submit().
                cs.morphedState = (morphId.isEmpty() || BROKEN_MORPH_IDS.contains(morphId))
                        ? null
                        : extractMorphedMobState(entity, morphId, partialTicks);
            }
        }

        /**
         * Chooses between the morph path and the humanoid path per state; both draw the speech
         * bubble afterwards.
         */
        @Override
        public void submit(AvatarRenderState rawState, PoseStack poseStack,
                           SubmitNodeCollector collector, CameraRenderState cameraState) {
            if (rawState instanceof CompanionRenderState cs) {
                // Morphed into a mob — submit the puppet's own render state
                // straight to the dispatcher and skip the humanoid pass entirely.
                if (cs.morphedState != null) {
                    Minecraft mc = Minecraft.getInstance();

                    // Push and pop keep the custom scale on the puppet only, so the name tag and
                    // bubble after it are not scaled.
                    poseStack.pushPose();
                    // Scales within 0.001 of 1 are treated as exactly 1 and skip the extra
                    // transform.
                    if (Math.abs(cs.customScale - 1.0F) > 0.001F) {
                        poseStack.scale(cs.customScale, cs.customScale, cs.customScale);
                    }
                    // The offsets are zero because the pose stack is already positioned at this
                    // companion; the puppet's own position is not used for placement.
                    mc.getEntityRenderDispatcher().submit(
                            cs.morphedState, cameraState, 0.0, 0.0, 0.0, poseStack, collector);
                    poseStack.popPose();
                    // The companion's tag is drawn here, since the puppet state's tag was cleared
                    // during extraction.
                    if (rawState.nameTag != null) {
                        submitNameDisplay(rawState, poseStack, collector, cameraState);
                    }
                    renderSpeechBubble3D(cs, poseStack, collector, cameraState);
                    return;
                }
                // model and shadowRadius are renderer fields shared by every companion, so they
                // are set again before each humanoid submit.
                this.model      = cs.useSlimModel ? slimModel : wideModel;
                // Shadow grows with the custom scale: 2.0 gives a radius of 1.0.
                this.shadowRadius = 0.50F * cs.customScale;
                super.submit(rawState, poseStack, collector, cameraState);
                renderSpeechBubble3D(cs, poseStack, collector, cameraState);
                return;
            }
            // States that are not companion states use the plain base submit.
            super.submit(rawState, poseStack, collector, cameraState);
        }

        /**
         * Returns the puppet mob's own render state after copying the companion's position,
         * rotation, animation, combat flags and equipment onto it. A null return sends this frame
         * down the humanoid path.
         */
        private EntityRenderState extractMorphedMobState(LanrerexEntity entity, String morphId, float partialTicks) {
            Minecraft mc = Minecraft.getInstance();
            ClientLevel clientLevel = mc.level;
            // Without a client level no puppet can exist, so the companion is drawn as a humanoid
            // this frame.
            if (clientLevel == null) return null;

            MorphPuppetHolder holder = getOrCreatePuppet(entity.getId(), morphId, clientLevel);
            // A null holder means the id is invalid, unregistered or not a living type.
            if (holder == null) return null;
            LivingEntity puppet = holder.puppet;

            try {
                // 1. Sync positions (also used for lighting samples)
                puppet.xo = entity.xo;
                puppet.yo = entity.yo;
                puppet.zo = entity.zo;
                // Copying the previous positions makes the dispatcher interpolate the puppet
                // between the same points as the companion.
                puppet.xOld = entity.xOld;
                puppet.yOld = entity.yOld;
                puppet.zOld = entity.zOld;
                puppet.setPosRaw(entity.getX(), entity.getY(), entity.getZ());
                puppet.setDeltaMovement(entity.getDeltaMovement());
                puppet.moveDist = entity.moveDist;
                puppet.fallDistance = entity.fallDistance;

                // 2. Sync direct rotational parameters for accurate body rendering interpolation
                puppet.setYRot(entity.getYRot());
                // Previous rotations are copied too, so partial-tick interpolation of the yaw and
                // pitch matches.
                puppet.yRotO = entity.yRotO;
                puppet.setXRot(entity.getXRot());
                puppet.xRotO = entity.xRotO;
                puppet.yBodyRot = entity.yBodyRot;
                puppet.yBodyRotO = entity.yBodyRotO;
                puppet.yHeadRot = entity.yHeadRot;
                puppet.yHeadRotO = entity.yHeadRotO;

                // 3. Advance animations once per entity tick, not once per frame
                if (holder.lastSyncedTick != entity.tickCount) {
                    // Keyed on the companion's tick count, several frames in one tick update
                    // animations only once. At 60 frames per second and 20 ticks per second, that
                    // is one frame in three.
                    holder.lastSyncedTick = entity.tickCount;
                    puppet.tickCount = entity.tickCount;
                    
                    // Update limb walk animations based tick cycle
                    float targetWalkSpeed = Math.min(1.0F, entity.walkAnimation.speed() * 1.12F);
                    // The target walk speed is the companion's times 1.12, capped at 1: 0.5
                    // becomes 0.56 and 0.95 becomes 1.0.
                    puppet.walkAnimation.update(targetWalkSpeed, 0.4F, 1.0F);
                    
                    // Mob-specific keyframe animation states
                    syncSpecialMobAnimationStates(entity, puppet);
                }

                // 4. Update combat & animational tracking properties independently
                puppet.swinging = entity.swinging;
                // Swing, attack and hurt timers are copied every frame, outside the tick guard, so
                // combat animations stay in step with the companion.
                puppet.swingTime = entity.swingTime;
                puppet.swingingArm = entity.swingingArm;
                puppet.oAttackAnim = entity.oAttackAnim;
                puppet.attackAnim = entity.attackAnim;
                puppet.hurtTime = entity.hurtTime;
                puppet.hurtDuration = entity.hurtDuration;
                puppet.deathTime = entity.deathTime;
                
                // 5. Flags and custom behaviors
                puppet.setOnGround(entity.onGround());
                puppet.setSprinting(entity.isSprinting());
                puppet.setShiftKeyDown(entity.isCrouching());
                // Copying the pose lets the puppet use the companion's sleeping, swimming or
                // crouching pose where its model has one.
                puppet.setPose(entity.getPose());
                // Names are cleared so the puppet never shows a tag of its own.
                puppet.setCustomName(null);
                puppet.setCustomNameVisible(false);
                // Aggression and handedness exist only on Mob, so other living puppets skip them.
                if (puppet instanceof Mob mobPuppet) {
                    mobPuppet.setAggressive(entity.isAggressive());
                    mobPuppet.setLeftHanded(entity.getMainArm() == HumanoidArm.LEFT);
                }

                // 6. Mirror equipments
                for (EquipmentSlot slot : EquipmentSlot.values()) {
                    // Every slot is copied each frame, so the puppet always shows the companion's
                    // current held items and armor.
                    puppet.setItemSlot(slot, entity.getItemBySlot(slot));
                }

                // The puppet's own registered renderer builds the state through the dispatcher,
                // which is why the submit path can hand it straight back.
                EntityRenderState delegated = mc.getEntityRenderDispatcher().extractEntity(puppet, partialTicks);
                // The tag is cleared so only the companion's tag from submit appears.
                delegated.nameTag = null;
                return delegated;
            } catch (Throwable t) {
                // Morphed mob cannot be rendered —
                // blacklist it outright and drop the cached puppet.
                BROKEN_MORPH_IDS.add(morphId);
                // The next frame sees the blacklisted id and skips the morph path until a resource
                // reload clears it.
                puppetCache.remove(entity.getId());
                return null;
            }
        }

        /**
         * Drives keyframe animation states of vanilla mobs that the walk
         * animation and attack ticks alone don't capture.
         */
        private static void syncSpecialMobAnimationStates(LanrerexEntity entity, LivingEntity puppet) {
            // Below 0.002 squared, a horizontal speed of about 0.045 blocks per tick, the
            // companion counts as standing still for idle animations.
            boolean stationary = entity.getDeltaMovement().horizontalDistanceSqr() < 0.002D;
            // Bats are kept out of the hanging pose.
            if (puppet instanceof Bat bat) {
                if (bat.isResting()) bat.setResting(false);
            } else if (puppet instanceof Warden w) {
                // The attack animation starts only in the first swing ticks, so one swing does not
                // restart it every tick.
                if (entity.swinging && entity.swingTime <= 1) w.attackAnimationState.start(puppet.tickCount);
                // The sniff runs only while calm and still, for the first 60 of every 160 ticks.
                w.sniffAnimationState.animateWhen(
                        !entity.isAggressive() && stationary && (puppet.tickCount % 160 < 60), puppet.tickCount);
            } else if (puppet instanceof Camel c) {
                // Camels play their idle animation only while standing still.
                c.idleAnimationState.animateWhen(stationary, puppet.tickCount);
            } else if (puppet instanceof Sniffer sn) {
                // Sniffers scent for the first 80 ticks of every 180 while still.
                sn.scentingAnimationState.animateWhen(
                        stationary && (puppet.tickCount % 180 < 80), puppet.tickCount);
            } else if (puppet instanceof Frog fr) {
                // Frogs show the jump animation in the air, the swim idle animation in water, and
                // croak for 40 of every 140 ticks while grounded and still.
                fr.jumpAnimationState.animateWhen(!entity.onGround() && !entity.isInWater(), puppet.tickCount);
                fr.swimIdleAnimationState.animateWhen(entity.isInWater(), puppet.tickCount);
                fr.croakAnimationState.animateWhen(
                        entity.onGround() && stationary && (puppet.tickCount % 140 < 40), puppet.tickCount);
            } else if (puppet instanceof IronGolem || puppet instanceof Ravager) {
                // Golem and ravager puppets get this entity event byte on the first swing ticks to
                // start their attack animation.
                if (entity.swinging && entity.swingTime <= 1) puppet.handleEntityEvent((byte) 4);
            }
        }

        /**
         * Returns the cached puppet for a companion, or creates one. It first purges stale entries
         * and caps the cache size. Returns null for ids that cannot be turned into a living
         * puppet.
         */
        private MorphPuppetHolder getOrCreatePuppet(int entityId, String morphId, ClientLevel level) {
            // Read once, so every staleness check in this call uses the same generation.
            int currentGen = PUPPET_RELOAD_GENERATION.get();
            // Drop puppets from another level or an older reload generation.
            puppetCache.entrySet().removeIf(e -> {
                // A puppet is stale if it belongs to another level or to an older generation, for
                // example after logout or a resource reload.
                boolean stale = e.getValue().level != level
                        || e.getValue().reloadGen != currentGen;
                // Stale puppets are discarded before removal so they do not linger as live entity
                // objects.
                if (stale && e.getValue().puppet != null) e.getValue().puppet.discard();
                return stale;
            });
            // Hard safety valve — prevent a real memory leak of entity instances.
            if (puppetCache.size() > 64) {
                // The flush runs when the cache holds more than 64 puppets. The check comes before
                // insertion, so the cache can briefly hold 65.
                for (MorphPuppetHolder h : puppetCache.values()) {
                    if (h.puppet != null) h.puppet.discard();
                }
                puppetCache.clear();
            }
            // An existing puppet is reused only if it still matches the level, the morph id and
            // the current generation.
            MorphPuppetHolder existing = puppetCache.get(entityId);
            if (existing != null
                    && existing.level == level
                    && existing.morphId.equals(morphId)
                    && existing.reloadGen == currentGen) {
                return existing;
            }

            // Never instantiate Lanrerex itself and never touch unparsable or
            // unregistered mob ids.
            Identifier rl = Identifier.tryParse(morphId);
            // Unparsable ids, the companion's own type and unregistered ids return null without
            // being blacklisted.
            if (rl == null || rl.equals(Lanrerex.ROAMER.getId())
                    || !BuiltInRegistries.ENTITY_TYPE.containsKey(rl)) {
                return null;
            }

            try {
                EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(rl);
                // Player types are refused just as in the catalog scan.
                if (type == null || type == EntityType.PLAYER) return null;

                Entity created = type.create(level, EntitySpawnReason.LOAD);
                if (created instanceof LivingEntity living && !(living instanceof LanrerexEntity)) {
                    // Previous positions start at zero; extractMorphedMobState overwrites them
                    // before the puppet is first drawn.
                    living.xOld = 0.0D;
                    living.xo = 0.0D;
                    living.yOld = 0.0D;
                    living.yo = 0.0D;
                    living.zOld = 0.0D;
                    living.zo = 0.0D;
                    if (living instanceof Bat bat) {
                        // Make sure bats start flying (non-resting)
                        bat.setResting(false);
                    }
                    MorphPuppetHolder createdHolder = new MorphPuppetHolder(morphId, level, living, currentGen);
                    puppetCache.put(entityId, createdHolder);
                    return createdHolder;
                }
                // A type that creates something other than a non-companion living entity is
                // blacklisted so creation is not retried every frame.
                BROKEN_MORPH_IDS.add(morphId);
            } catch (Throwable ignored) {
                BROKEN_MORPH_IDS.add(morphId);
            }
            // Both failure branches reach here, and the caller then draws the humanoid.
            return null;
        }

        /**
         * Lowers the humanoid for the code 4 emote by 0.52 blocks and for crouching by 0.125, both
         * times the custom scale. At scale 1.5 the emote offset is -0.78. Morphed companions use
         * the base offset.
         */
        @Override
        public Vec3 getRenderOffset(AvatarRenderState rawState) {
            if (rawState instanceof CompanionRenderState cs && cs.morphedState == null) {
                if (cs.emote == 4 && !cs.isPassengerEntity) {
                    return new Vec3(0.0D, -0.52D * cs.customScale, 0.0D);
                }
                if (cs.isCrouching) {
                    return new Vec3(0.0D, -0.125D * cs.customScale, 0.0D);
                }
            }
            return super.getRenderOffset(rawState);
        }

        /**
         * Adds elytra and swimming body rotations on top of the base rotations; portrait rendering
         * always gets only the base.
         */
        @Override
        protected void setupRotations(AvatarRenderState rawState, PoseStack poseStack,
                                      float bodyRot, float scale) {
            if (ClientGuiHooks.isRenderingGuiPortrait()) {
                super.setupRotations(rawState, poseStack, bodyRot, scale);
                return;
            }
            // Elytra flight: pitch the body into the flight direction and
            // yaw it toward the movement vector.
            if (rawState.fallFlyingTimeInTicks > 0.0F) {
                super.setupRotations(rawState, poseStack, bodyRot, scale);
                // fallFlyingScale ramps the flight pitch in over the first ticks of gliding
                // instead of snapping it.
                float ramp = rawState.fallFlyingScale();
                if (!rawState.isAutoSpinAttack) {
                    // At full ramp with xRot 0 the body pitches -90 degrees to lie flat; looking
                    // up reduces the tilt. This step is skipped during an auto spin attack.
                    poseStack.mulPose(Axis.XP.rotationDegrees(ramp * (-90.0F - rawState.xRot)));
                }
                // Yaws the body by the signed angle between motion and view worked out in
                // extractRenderState.
                if (rawState.shouldApplyFlyingYRot) {
                    poseStack.mulPose(Axis.YP.rotation(rawState.flyingYRot));
                }
                return;
            }
            if (rawState instanceof CompanionRenderState cs
                    && cs.swimmingHorizontally
                    && cs.morphedState == null) {
                super.setupRotations(rawState, poseStack, bodyRot, scale);
                // Lays the body flat for swimming, adjusted by the clamped pitch; a pitch of 30
                // gives -120 degrees.
                poseStack.mulPose(Axis.XP.rotationDegrees(-90.0F - cs.swimPitch));
                // The translation comes after the rotation, so it moves along the rotated axes to
                // recenter the flat body.
                poseStack.translate(0.0F, -0.78F, 0.25F);
                return;
            }
            super.setupRotations(rawState, poseStack, bodyRot, scale);
        }

        @Override
        protected void scale(AvatarRenderState rawState, PoseStack poseStack) {
            // The base factor is multiplied by the custom scale, so a customScale of 2 scales the
            // model by 1.875.
            float mult = (rawState instanceof CompanionRenderState cs) ? cs.customScale : 1.0F;
            float s = 0.9375F * mult;
            poseStack.scale(s, s, s);
        }

        /**
         * Picks a humanoid arm pose from the item in one hand. Empty hands give EMPTY, and active
         * use maps through the item's use animation. A held charged crossbow gives CROSSBOW_HOLD,
         * and everything else gives ITEM.
         */
        private static HumanoidModel.ArmPose getArmPose(LanrerexEntity entity, InteractionHand hand) {
            ItemStack stack = entity.getItemInHand(hand);
            if (stack.isEmpty()) return HumanoidModel.ArmPose.EMPTY;
            // Only the hand actually in use, with use ticks remaining, gets an active-use pose.
            if (entity.getUsedItemHand() == hand && entity.getUseItemRemainingTicks() > 0) {
                var action = stack.getUseAnimation();
                if (action == ItemUseAnimation.BLOCK)      return HumanoidModel.ArmPose.BLOCK;
                if (action == ItemUseAnimation.BOW)        return HumanoidModel.ArmPose.BOW_AND_ARROW;
                if (action == ItemUseAnimation.TRIDENT)    return HumanoidModel.ArmPose.THROW_TRIDENT;
                if (action == ItemUseAnimation.SPEAR)      return HumanoidModel.ArmPose.SPEAR;
                if (action == ItemUseAnimation.CROSSBOW &&
                        hand == entity.getUsedItemHand())       return HumanoidModel.ArmPose.CROSSBOW_CHARGE;
                if (action == ItemUseAnimation.SPYGLASS)   return HumanoidModel.ArmPose.SPYGLASS;
                if (action == ItemUseAnimation.TOOT_HORN)  return HumanoidModel.ArmPose.TOOT_HORN;
                if (action == ItemUseAnimation.BRUSH)      return HumanoidModel.ArmPose.BRUSH;
                // Other use animations fall through to ITEM
            } else if (!entity.swinging && stack.getItem() instanceof net.minecraft.world.item.CrossbowItem) {
                // A missing charged-projectiles component reads as EMPTY, so an uncharged crossbow
                // is held as a plain ITEM.
                var charged = stack.getOrDefault(
                        net.minecraft.core.component.DataComponents.CHARGED_PROJECTILES,
                        net.minecraft.world.item.component.ChargedProjectiles.EMPTY);
                if (!charged.isEmpty()) return HumanoidModel.ArmPose.CROSSBOW_HOLD;
            }
            return HumanoidModel.ArmPose.ITEM;
        }

        /**
         * Tries sources in order. For OWNER: the owner's loaded entity, then the owner's tab-list
         * entry, then the local player. For any other name: the tab-list entry, then a profile
         * lookup by name. Otherwise a preset texture. An OWNER target with nothing found falls
         * through to the presets.
         */
        private PlayerSkin resolvePlayerSkin(LanrerexEntity entity) {
            Minecraft mc = Minecraft.getInstance();
            String skinTarget = entity.getSkinTarget();

            if ("OWNER".equalsIgnoreCase(skinTarget)) {
                UUID ownerId = entity.getOwnerUUID();
                if (mc.level != null && ownerId != null) {
                    Player p = mc.level.getPlayerByUUID(ownerId);
                    if (p instanceof AbstractClientPlayer acp) return acp.getSkin();
                }
                if (mc.getConnection() != null && ownerId != null) {
                    PlayerInfo info = mc.getConnection().getPlayerInfo(ownerId);
                    if (info != null) return info.getSkin();
                }
                if (mc.player != null) return mc.player.getSkin();
            }

            // Named targets are looked up among online players first, since a tab-list entry
            // already carries a ready skin.
            if (skinTarget != null && !skinTarget.isEmpty() && !"OWNER".equalsIgnoreCase(skinTarget)) {
                if (mc.getConnection() != null) {
                    PlayerInfo online = mc.getConnection().getPlayerInfo(skinTarget);
                    if (online != null) return online.getSkin();
                }
                // Offline names need at least 3 characters and a valid player-name format before
                // the skin cache is asked.
                if (skinTarget.length() >= 3 && StringUtil.isValidPlayerName(skinTarget)) {
                    return mc.playerSkinRenderCache()
                            .getOrDefault(ResolvableProfile.createUnresolved(skinTarget))
                            .playerSkin();
                }
            }

            // Presets 0 to 4 select a wide texture; every other value goes to the slim branch
            // below.
            int preset = entity.getSkinPreset();
            if (preset >= 0 && preset < WIDE_SKINS.length) {
                Identifier tex = WIDE_SKINS[preset];
                // Preset skins carry only a body texture, with no cape or elytra texture.
                return PlayerSkin.insecure(
                        new ClientAsset.ResourceTexture(tex, tex),
                        null, null,
                        net.minecraft.world.entity.player.PlayerModelType.WIDE);
            }
            // Preset 6 maps to slim index 1, ari. Out-of-range values clamp to the ends, so -3
            // gives alex and 99 gives efe.
            int slimIdx = Math.max(0, Math.min(SLIM_SKINS.length - 1, preset - WIDE_SKINS.length));
            Identifier slimTex = SLIM_SKINS[slimIdx];
            return PlayerSkin.insecure(
                    new ClientAsset.ResourceTexture(slimTex, slimTex),
                    null, null,
                    net.minecraft.world.entity.player.PlayerModelType.SLIM);
        }

        @Override
        public Identifier getTextureLocation(AvatarRenderState rawState) {
            // Reads the skin chosen in extractRenderState, so the body texture matches the wide or
            // slim decision made there.
            return rawState.skin.body().texturePath();
        }

        /**
         * Wraps the entity's bubble text into at most two lines, prefixed by an icon colored by
         * emotion. The icon alternates between two speaker glyphs while the bot is speaking.
         */
        private static List<FormattedCharSequence> buildSpeechBubbleLines(LanrerexEntity entity) {
            String bubble = entity.getSpeechBubbleText();
            // No text, or portrait rendering, gives an empty list, which renderSpeechBubble3D
            // treats as nothing to draw.
            if (bubble == null || bubble.isEmpty() || ClientGuiHooks.isRenderingGuiPortrait()) return List.of();

            Minecraft mc = Minecraft.getInstance();
            // The bubble follows the same visibility as names: hidden when names are off or the
            // companion is invisible to the local player.
            if (mc.font == null || !Minecraft.renderNames() || (mc.player != null && entity.isInvisibleTo(mc.player))) {
                return List.of();
            }

            boolean speaking = entity.isVoiceSpeaking() || com.lanrerex.client.voice.ClientVoicePlayer.isBotSpeaking(entity.getId());
            String emo = entity.getVoiceEmotion().toUpperCase(java.util.Locale.ROOT);
            String prefixColor = switch (emo) {
                case "HAPPY", "JOYFUL", "EXCITED", "LAUGHING" -> "§e"; // Yellow
                case "ANGRY", "FIERCE", "URGENT" -> "§c"; // Red
                case "PROUD" -> "§d"; // Pink / Magenta
                default -> "§b"; // Aqua
            };

            // Dividing the clock by 180 ms and testing parity swaps the speaker icon every 180 ms.
            String waveIcon = speaking
                    ? ((System.currentTimeMillis() / 180L) % 2 == 0 ? prefixColor + "🔊 " : prefixColor + "🔉 ")
                    : prefixColor + "✦ ";

            // Wrap to 168 px and keep at most two lines.
            var split = mc.font.split(Component.literal(waveIcon + "§f" + bubble), 168);
            // Only the first two wrapped lines are kept; the rest of the text is not shown.
            return split.size() > 2 ? split.subList(0, 2) : split;
        }

        /**
         * Draws the prepared bubble lines as camera-facing text above the head, within 32 blocks
         * of the camera.
         */
        private void renderSpeechBubble3D(CompanionRenderState cs, PoseStack poseStack,
                                          SubmitNodeCollector collector, CameraRenderState cameraState) {
            if (cs.speechBubbleLines == null || cs.speechBubbleLines.isEmpty() || ClientGuiHooks.isRenderingGuiPortrait()) return;
            // The distance is compared squared: 1024 is 32 blocks.
            if (cs.distanceToCameraSq > 32.0D * 32.0D) return;

            Minecraft mc = Minecraft.getInstance();
            if (mc.font == null) return;

            // Capped at two lines to match the wrapping in buildSpeechBubbleLines.
            int lineCount = Math.min(2, cs.speechBubbleLines.size());
            // A second line raises the bubble by 0.22: height 1.8 with two lines gives 1.8 + 0.84
            // + 0.22 = 2.86 blocks.
            float yOffset = cs.bbHeight + 0.84F + (lineCount > 1 ? 0.22F : 0.0F);
            
            poseStack.pushPose();
            poseStack.translate(0.0F, yOffset, 0.0F);
            // Rotating by the camera orientation makes the text face the viewer from any angle.
            poseStack.mulPose(cameraState.orientation);
            
            // Billboard text scale (y flipped for text rendering)
            float scale = 0.022F;
            // At 0.022 blocks per pixel the 168 px wrap width is about 3.7 blocks; the negative y
            // makes text run downward.
            poseStack.scale(scale, -scale, scale);
            
            int bgColor = 0xCC0D111C; // 80% opaque dark background
            
            for (int i = 0; i < lineCount; i++) {
                FormattedCharSequence seq = cs.speechBubbleLines.get(i);
                
                // Center each line horizontally
                float x = -mc.font.width(seq) / 2;
                float y = i * 11; // 11 px line spacing
                
                // Text is drawn without shadow, in the normal display mode and opaque white, over
                // the translucent background, using the companion's light level.
                collector.submitText(
                        poseStack,
                        x,
                        y,
                        seq,
                        false,
                        net.minecraft.client.gui.Font.DisplayMode.NORMAL,
                        cs.lightCoords,
                        0xFFFFFFFF,
                        bgColor,
                        0
                );
            }
            poseStack.popPose();
        }

        @Override
        protected boolean shouldShowName(LanrerexEntity e, double distToCameraSq) {
            if (ClientGuiHooks.isRenderingGuiPortrait()) return false;
            if (e.getNameTagMode() == 2) return false;
            Minecraft mc = Minecraft.getInstance();
            return distToCameraSq < 4096.0D
                    && Minecraft.renderNames()
                    && (mc.player == null || !e.isInvisibleTo(mc.player));
        }
    }
}
