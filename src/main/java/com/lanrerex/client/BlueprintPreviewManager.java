/*
 * Keeps the client-side state for a placeable blueprint hologram, and draws it together with a
 * commander HUD card, companion toasts, bot path traces and tactical pings. startPreview loads the
 * non-air blocks of a schematic file or a generated house blueprint into previewBlocks and
 * computes rotated bounds. pollHologramKeys then turns rising key edges into onKeyInput calls,
 * which move, rotate, restyle, confirm (sending a build packet to the server) or cancel the
 * preview. Each frame, onRenderHud and onRenderWorld read the shared static state. Toasts and
 * pings sit in bounded deques that are locked on every access, and paths sit in a concurrent map;
 * all three expire by age while they are rendered. resetClientState and a detected dimension
 * change clear the preview and the paths.
 */
package com.lanrerex.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.QuadInstance;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.lanrerex.ai.path.ApexPathNode;
import com.lanrerex.ai.tasks.HouseBuilder;
import com.lanrerex.client.voice.ClientMicPushToTalk;
import com.lanrerex.client.voice.ClientVoicePlayer;
import com.lanrerex.client.voice.GeminiInteractiveVoiceEngine;
import com.lanrerex.entity.LanrerexEntity;
import com.lanrerex.item.CommanderWandItem;
import com.lanrerex.network.LanrerexNetwork;
import com.lanrerex.schematic.SchemReader;
import com.lanrerex.schematic.SchemWatcher;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntPredicate;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.block.BlockStateModelSet;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;

/**
 * Holds only static state and static methods, and the private constructor blocks instances, so
 * every caller shares one preview session and one set of toasts, pings and paths.
 */
public final class BlueprintPreviewManager {

    /**
     * relPos is the offset from the blueprint origin before rotation, and state is unrotated; both
     * are rotated at draw time and in recomputeBounds, so rotating never rewrites the list.
     */
    public record PreviewBlock(BlockPos relPos, BlockState state) {}
    /**
     * nodes are in walk order and actions[i] holds the move-action ordinal, read as an unsigned
     * byte, for the segment ending at nodes[i]; updatedAtMs drives the 10-second expiry.
     */
    private record BotPathTrace(List<BlockPos> nodes, byte[] actions, long updatedAtMs) {}
    /**
     * createdMs drives the slide-in, the fade, the 3.8-second expiry and the 1.5-second duplicate
     * check.
     */
    private record ToastEntry(String title, String body, long createdMs) {}
    /**
     * pingKind picks the colour in renderTacticalPings, where kinds 1 to 6 have their own colour
     * and any other value uses the default; spawnTacticalPing stores a null label as an empty
     * string.
     */
    private record TacticalPingEntry(double x, double y, double z, int pingKind, String label, long createdMs) {}

    /**
     * Keyed by entity id; each update replaces the whole trace, and entries go on reset, on a
     * dimension change or after 10 seconds without an update.
     */
    private static final Map<Integer, BotPathTrace> ACTIVE_BOT_PATHS = new ConcurrentHashMap<>();
    /**
     * Newest first and capped at three; every read and write synchronizes on the deque itself.
     */
    private static final Deque<ToastEntry> ACTIVE_TOASTS = new ArrayDeque<>();
    /**
     * Newest first and capped at four, with the same lock-on-the-deque rule as the toasts.
     */
    private static final Deque<TacticalPingEntry> ACTIVE_PINGS = new ArrayDeque<>();
    /**
     * Indexed by relative bearing in 45° steps: index 0 means straight ahead and the index rises
     * clockwise, so index 2 is to the right.
     */
    private static final String[] COMPASS_ARROWS = {"↑", "↗", "→", "↘", "↓", "↙", "←", "↖"};

    /**
     * hudPinned is only consulted after hudUserOverridden becomes true; until then creative mode
     * alone decides whether the card stays visible.
     */
    private static boolean hudPinned = true;
    private static boolean hudUserOverridden = false;
    /**
     * Persists across frames so the health bar eases toward the real value instead of jumping.
     */
    private static float displayHpRatio = 1.0f;

    /**
     * Set only after a successful load; it gates key handling, the HUD bar and the world hologram.
     */
    private static boolean previewActive = false;
    /**
     * Sent back to the server unchanged in the confirm packet.
     */
    private static int targetBotId = -1;
    private static boolean isSchematic = false;
    /**
     * Holds a schematic name when isSchematic is true, otherwise a HouseType name;
     * reloadBlueprintBlocks may rewrite it to the fallback type name.
     */
    private static String blueprintId = "WOOD_CABIN";
    /**
     * World position that relative (0,0,0) maps to; startPreview, the vertical moves and the T
     * snap clamp its Y, while the horizontal arrow moves do not.
     */
    private static BlockPos origin = BlockPos.ZERO;
    private static Rotation rotation = Rotation.NONE;
    private static ResourceKey<Level> previewDimension = null;
    /**
     * Dimension seen on the previous HUD frame, used only to detect a dimension change.
     */
    private static ResourceKey<Level> lastSeenDimension = null;

    /**
     * Non-air blocks in source order; the hologram sampling stride walks this order.
     */
    private static final List<PreviewBlock> previewBlocks = new ArrayList<>();
    /**
     * Inclusive bounds of the rotated relative positions, all zero when the list is empty; they
     * feed the HUD size readout and the cyan outline.
     */
    private static int minRelX, minRelY, minRelZ, maxRelX, maxRelY, maxRelZ;

    private BlueprintPreviewManager() {}

    /**
     * Cancels the preview, clears the voice session, paths, toasts and pings, and forgets the
     * dimension tracking. The HUD pin goes back to following creative mode.
     */
    public static void resetClientState() {
        cancelPreview();
        GeminiInteractiveVoiceEngine.clearSessionState();
        ACTIVE_BOT_PATHS.clear();

        synchronized (ACTIVE_TOASTS) { ACTIVE_TOASTS.clear(); }
        synchronized (ACTIVE_PINGS) { ACTIVE_PINGS.clear(); }

        previewDimension = null;
        lastSeenDimension = null;
        hudPinned = true;
        hudUserOverridden = false;
    }

    /**
     * Keeps Y between the level's minimum Y and its maximum Y minus 2, leaving X and Z alone. With
     * minY -64 and maxY 320, a Y of 400 becomes 318 and -80 becomes -64. A null level returns pos
     * unchanged; a null pos gives BlockPos.ZERO.
     */
    private static BlockPos clampOriginToLevel(ClientLevel level, BlockPos pos) {
        if (level == null || pos == null) return pos != null ? pos : BlockPos.ZERO;

        final int minY = level.getMinY();
        final int maxY = level.getMaxY() - 2;
        int clampedY = Mth.clamp(pos.getY(), minY, maxY);
        // An unchanged position is still returned as an immutable copy, so a mutable position
        // passed in is never stored as origin.
        return (clampedY == pos.getY()) ? pos.immutable() : new BlockPos(pos.getX(), clampedY, pos.getZ());
    }

    /**
     * Before any toggle, the HUD is pinned only in creative mode; after a toggle the stored flag
     * wins. Without a client or player it is unpinned.
     */
    public static boolean isHudPinnedEffective(Minecraft mc) {
        if (hudUserOverridden) return hudPinned;
        return mc != null && mc.player != null && mc.player.isCreative();
    }

    /**
     * Flips the effective state rather than the raw flag. In creative with no override the
     * effective value is true, so the first toggle stores false and unpins the HUD.
     */
    public static boolean toggleHudPinned() {
        Minecraft mc = Minecraft.getInstance();
        hudPinned = !isHudPinnedEffective(mc);
        hudUserOverridden = true;
        return hudPinned;
    }

    /**
     * Blank messages are ignored. The title falls back to "Lanrerex" for a null name and shows a
     * level of at least 1. The body is trimmed, truncated, checked against the newest toast, then
     * pushed to the front, after which anything beyond three toasts is dropped from the back.
     */
    public static void pushCompanionToast(String botName, int botLevel, String message) {
        if (message == null || message.isBlank()) return;
        synchronized (ACTIVE_TOASTS) {
            Minecraft mc = Minecraft.getInstance();
            String title = "§6✦ " + (botName != null ? botName : "Lanrerex") + " §eLv." + Math.max(1, botLevel);
            String cleanBody = message.trim();
            // When the font is loaded, the body is cut to 174 pixels of formatted text. Without it
            // a character cut applies: a 50-character message keeps its first 40 characters plus
            // "..".
            if (mc.font != null) {
                cleanBody = ClientGuiHooks.truncateFormatted(mc.font, cleanBody, 174);
            } else if (cleanBody.length() > 42) {
                cleanBody = cleanBody.substring(0, 40) + "..";
            }
            ToastEntry newest = ACTIVE_TOASTS.peekFirst();
            // Only the newest toast is compared, and only by body, so the same message from a
            // differently titled bot within 1.5 seconds is also dropped.
            if (newest != null && newest.body().equals(cleanBody) && System.currentTimeMillis() - newest.createdMs() < 1500L) return;
            ACTIVE_TOASTS.addFirst(new ToastEntry(title, cleanBody, System.currentTimeMillis()));
            while (ACTIVE_TOASTS.size() > 3) ACTIVE_TOASTS.removeLast();
        }
    }

    /**
     * A null or empty node list removes the trace. Otherwise the nodes and actions are copied, so
     * later changes by the caller do not show, and null actions become an empty array, which
     * colours every segment as ordinal 0.
     */
    public static void updateBotPath(int entityId, List<BlockPos> nodes, byte[] actions) {
        if (nodes == null || nodes.isEmpty()) ACTIVE_BOT_PATHS.remove(entityId);
        else ACTIVE_BOT_PATHS.put(entityId, new BotPathTrace(List.copyOf(nodes), actions != null ? actions.clone() : new byte[0], System.currentTimeMillis()));
    }

    /**
     * Pushes at the front and trims from the back, so at most the four newest pings survive.
     */
    public static void spawnTacticalPing(double x, double y, double z, int pingKind, String label) {
        synchronized (ACTIVE_PINGS) {
            ACTIVE_PINGS.addFirst(new TacticalPingEntry(x, y, z, pingKind, label == null ? "" : label, System.currentTimeMillis()));
            while (ACTIVE_PINGS.size() > 4) ACTIVE_PINGS.removeLast();
        }
    }

    /**
     * Records the target bot, the source kind and the id (blank or null becomes WOOD_CABIN), picks
     * and clamps the origin, and resets rotation to NONE before loading. previewActive is set only
     * when the load yields blocks; on failure the player gets an overlay message.
     */
    public static void startPreview(int botEntityId, boolean schem, String id, BlockPos initialOrigin) {
        Minecraft mc = Minecraft.getInstance();
        targetBotId = botEntityId;
        isSchematic = schem;
        blueprintId = (id != null && !id.isBlank()) ? id.trim() : "WOOD_CABIN";

        // Without a given origin it uses the block five steps in the player's facing direction; a
        // player at (10,64,10) facing east gives (15,64,10). With no player it uses BlockPos.ZERO.
        BlockPos rawOrigin = (initialOrigin != null) ? initialOrigin.immutable()
                : ((mc.player != null) ? mc.player.blockPosition().relative(mc.player.getDirection(), 5) : BlockPos.ZERO);
        origin = clampOriginToLevel(mc.level, rawOrigin);
        previewDimension = (mc.level != null) ? mc.level.dimension() : null;
        rotation = Rotation.NONE;

        // Loading has to come after origin and rotation are set, because recomputeBounds reads the
        // current rotation.
        if (reloadBlueprintBlocks()) {
            previewActive = true;
            if (mc.player != null) mc.player.playSound(SoundEvents.BEACON_ACTIVATE, 0.7f, 1.35f);
        } else if (mc.player != null) {
            mc.player.sendOverlayMessage(Component.literal("§cCould not load blueprint preview: " + blueprintId));
        }
    }

    /**
     * Bounds are left as they were here; the next load recomputes them.
     */
    public static void cancelPreview() {
        previewActive = false;
        previewDimension = null;
        previewBlocks.clear();
    }

    /**
     * Clears the list first, so a failed load always leaves it empty. Returns true only when at
     * least one non-air block was collected, and recomputes the bounds for the current rotation
     * before it returns.
     */
    private static boolean reloadBlueprintBlocks() {
        previewBlocks.clear();
        if (isSchematic) {
            File folder = SchemWatcher.getInstance().getFolder();
            // The name is resolved inside the watcher's folder; no matching file means failure.
            File file = SchemReader.resolveFile(folder, blueprintId);
            if (file == null) return false;
            SchemReader.SchemData data = SchemReader.read(file);
            // A schematic made only of air passes this check but adds nothing, so the final
            // isEmpty test still reports failure.
            if (data == null || data.blocks().isEmpty()) return false;
            for (SchemReader.BlockEntry e : data.blocks()) {
                if (!e.state().isAir()) previewBlocks.add(new PreviewBlock(e.relativePos(), e.state()));
            }
        } else {
            HouseBuilder.HouseType hType;
            try {
                hType = HouseBuilder.HouseType.valueOf(blueprintId.toUpperCase(Locale.ROOT));
            } catch (Exception ignored) {
                hType = HouseBuilder.HouseType.WOOD_CABIN;
                blueprintId = hType.name();
            }
            // The fixed seed gives the same layout for a type on every reload.
            List<HouseBuilder.PlaceEntry> built = HouseBuilder.buildBlueprint(hType, new Random(42L));
            for (HouseBuilder.PlaceEntry e : built) {
                if (!e.state().isAir()) previewBlocks.add(new PreviewBlock(e.relPos(), e.state()));
            }
        }
        recomputeBounds();
        return !previewBlocks.isEmpty();
    }

    /**
     * Scans the rotated positions, starting the minima at Integer.MAX_VALUE and the maxima at
     * Integer.MIN_VALUE so the first block sets both. Blocks at (0,0,0) and (2,1,3) under
     * CLOCKWISE_90 become (0,0,0) and (-3,1,2), giving X from -3 to 0 and Z from 0 to 2. The HUD
     * then shows 4×2×3.
     */
    private static void recomputeBounds() {
        if (previewBlocks.isEmpty()) { minRelX = minRelY = minRelZ = maxRelX = maxRelY = maxRelZ = 0; return; }
        minRelX = minRelY = minRelZ = Integer.MAX_VALUE;
        maxRelX = maxRelY = maxRelZ = Integer.MIN_VALUE;
        for (PreviewBlock b : previewBlocks) {
            BlockPos rp = b.relPos().rotate(rotation);
            if (rp.getX() < minRelX) minRelX = rp.getX();
            if (rp.getY() < minRelY) minRelY = rp.getY();
            if (rp.getZ() < minRelZ) minRelZ = rp.getZ();
            if (rp.getX() > maxRelX) maxRelX = rp.getX();
            if (rp.getY() > maxRelY) maxRelY = rp.getY();
            if (rp.getZ() > maxRelZ) maxRelZ = rp.getZ();
        }
    }

    /**
     * Does nothing for schematics. It finds the current type by case-insensitive name, using index
     * 0 when none matches, then steps with wrap-around. Adding types.length before the modulo
     * keeps the result non-negative: with four types, -1 from index 0 gives (0 - 1 + 4) % 4 = 3.
     * Origin and rotation are kept across the reload.
     */
    private static void cycleHouseType(int step) {
        if (isSchematic) return;
        HouseBuilder.HouseType[] types = HouseBuilder.HouseType.values();
        int cur = 0;
        for (int i = 0; i < types.length; i++) if (types[i].name().equalsIgnoreCase(blueprintId)) { cur = i; break; }
        int next = (cur + step + types.length) % types.length;
        blueprintId = types[next].name();
        reloadBlueprintBlocks();
    }

    // =========================================================================
    // Hologram key-input latch: rising-edge detection over a fixed set of keys.
    // Key state is read through an IntPredicate (glfwKey -> down).
    // =========================================================================

    public static final class HologramKeyLatch {
        /**
         * Copy of the keys in dispatch order; pollRisingKeys reports fired keys in this order.
         */
        private final int[] watchedKeys;
        /**
         * prevDown[i] is the last observed state of watchedKeys[i].
         */
        private final boolean[] prevDown;
        /**
         * False until the first eligible poll primes prevDown; reset sets it back so the next
         * session primes again.
         */
        private boolean wasEligible = false;

        /**
         * Clones the varargs array, so later changes to the caller's array do not change what is
         * watched.
         */
        public HologramKeyLatch(int... watchedGlfwKeys) {
            this.watchedKeys = watchedGlfwKeys.clone();
            this.prevDown = new boolean[watchedKeys.length];
        }

        /**
         * After a reset, a key held through an ineligible stretch does not fire when eligibility
         * returns, because the next poll only primes.
         */
        public void reset() {
            wasEligible = false;
            Arrays.fill(prevDown, false);
        }

        /**
         * One poll tick.
         *
         * @param eligible whether the hologram session is currently in an
         *                 eligible state (preview active + no screen + world open).
         * @param isKeyDown pure predicate over glfw key code.
         * @return freshly-fired rising-edge glfw keys in dispatch order.  Empty
         *         array if none.  When not eligible, the latch resets and
         *         returns empty.
         */
        public int[] pollRisingKeys(boolean eligible, IntPredicate isKeyDown) {
            // A null predicate counts as ineligible, so the latch resets instead of failing.
            if (!eligible || isKeyDown == null) {
                reset();
                return new int[0];
            }

            if (!wasEligible) {
                // Enter eligibility: prime prevDown from the current physical
                // state without firing rising edges.  Fire happens on the
                // next tick when state changes.
                wasEligible = true;
                for (int i = 0; i < watchedKeys.length; i++) {
                    prevDown[i] = isKeyDown.test(watchedKeys[i]);
                }
                return new int[0];
            }

            // temp is sized for every key firing at once and trimmed to count afterwards. If R was
            // already held and T is newly down, the result is [T]; if R and ENTER go down
            // together, it is [R, ENTER], in watchedKeys order.
            int count = 0;
            int[] temp = new int[watchedKeys.length];
            for (int i = 0; i < watchedKeys.length; i++) {
                int key = watchedKeys[i];
                boolean down = isKeyDown.test(key);
                // Fires only on an up-to-down change, so a held key fires once and does not
                // repeat.
                if (down && !prevDown[i]) {
                    temp[count++] = key;
                }
                prevDown[i] = down;
            }
            return count == 0 ? new int[0] : Arrays.copyOf(temp, count);
        }
    }

    // All GLFW keys the hologram accepts, in dispatch order.
    private static final int[] HOLOGRAM_WATCHED_KEYS = {
        GLFW.GLFW_KEY_R,       // rotate
        GLFW.GLFW_KEY_LEFT_BRACKET,
        GLFW.GLFW_KEY_RIGHT_BRACKET,
        GLFW.GLFW_KEY_UP, GLFW.GLFW_KEY_DOWN, GLFW.GLFW_KEY_RIGHT, GLFW.GLFW_KEY_LEFT,
        GLFW.GLFW_KEY_PAGE_UP, GLFW.GLFW_KEY_PAGE_DOWN,
        GLFW.GLFW_KEY_T,       // snap-origin-to-crosshair
        GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER,  // confirm
        GLFW.GLFW_KEY_BACKSPACE, GLFW.GLFW_KEY_DELETE,  // cancel
    };

    /**
     * One latch shared by all polls, so edge state carries from tick to tick.
     */
    private static final HologramKeyLatch HOLOGRAM_KEY_LATCH =
            new HologramKeyLatch(HOLOGRAM_WATCHED_KEYS);

    /** Poll & dispatch hologram controls using edge detection so every keypress fires exactly once. */
    public static void pollHologramKeys(Minecraft mc) {
        // Besides the preview state, a player and a window are needed, and no screen may be open,
        // so typing in chat or a menu never moves the hologram.
        boolean eligible = previewActive
                && mc != null
                && mc.screen == null
                && mc.player != null
                && mc.getWindow() != null;

        // Resetting here means the first eligible tick after closing a screen only primes, so a
        // key still held from the screen does not fire.
        if (!eligible) {
            HOLOGRAM_KEY_LATCH.reset();
            return;
        }

        // Eligibility was checked above, so true is passed and the predicate reads the live key
        // state from the window.
        int[] risingKeys = HOLOGRAM_KEY_LATCH.pollRisingKeys(
                true, k -> InputConstants.isKeyDown(mc.getWindow(), k));

        for (int key : risingKeys) {
            // T is also the default chat key; drain its queued presses when chat is bound to it.
            if (key == GLFW.GLFW_KEY_T && mc.options != null && mc.options.keyChat != null) {
                // Presses are only drained when chat is bound to the keyboard T key; other
                // bindings leave chat's queued clicks alone.
                InputConstants.Key chatKey = KeyMappingHelper.getBoundKeyOf(mc.options.keyChat);
                if (chatKey.getType() == InputConstants.Type.KEYSYM
                        && chatKey.getValue() == GLFW.GLFW_KEY_T) {
                    while (mc.options.keyChat.consumeClick()) {}
                }
            }
            onKeyInput(key);
            // Once a key ends the preview (confirm or cancel), any later rising keys from the same
            // tick are dropped and the latch is reset for the next session.
            if (!previewActive) {
                HOLOGRAM_KEY_LATCH.reset();
                break;
            }
        }
    }

    /**
     * Public and self-guarded: with no active preview, an open screen or no player it does
     * nothing. Movement is relative to the player's horizontal facing at the moment of the press.
     */
    public static void onKeyInput(int key) {
        if (!previewActive) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.screen != null || mc.player == null) return;

        Direction facing = mc.player.getDirection();
        Direction right = facing.getClockWise();

        switch (key) {
            // Each press moves to the next Rotation constant and wraps back to NONE after the
            // last; the bounds are recomputed because the extents depend on rotation.
            case GLFW.GLFW_KEY_R -> {
                Rotation[] rots = Rotation.values();
                rotation = rots[(rotation.ordinal() + 1) % rots.length];
                recomputeBounds();
                mc.player.playSound(SoundEvents.UI_BUTTON_CLICK.value(), 0.7f, 1.2f);
            }
            // The click sound plays even for schematics, where cycleHouseType changes nothing.
            case GLFW.GLFW_KEY_LEFT_BRACKET -> {
                cycleHouseType(-1);
                mc.player.playSound(SoundEvents.UI_BUTTON_CLICK.value(), 0.7f, 0.95f);
            }
            case GLFW.GLFW_KEY_RIGHT_BRACKET -> {
                cycleHouseType(+1);
                mc.player.playSound(SoundEvents.UI_BUTTON_CLICK.value(), 0.7f, 1.15f);
            }
            // Facing north, UP moves the origin one block north and RIGHT moves it one block east;
            // these horizontal moves are not clamped.
            case GLFW.GLFW_KEY_UP      -> origin = origin.relative(facing, 1);
            case GLFW.GLFW_KEY_DOWN    -> origin = origin.relative(facing.getOpposite(), 1);
            case GLFW.GLFW_KEY_RIGHT   -> origin = origin.relative(right, 1);
            case GLFW.GLFW_KEY_LEFT    -> origin = origin.relative(right.getOpposite(), 1);
            // Vertical moves are clamped, so pressing at the height limit leaves the origin where
            // it is.
            case GLFW.GLFW_KEY_PAGE_UP -> origin = clampOriginToLevel(mc.level, origin.above(1));
            case GLFW.GLFW_KEY_PAGE_DOWN -> origin = clampOriginToLevel(mc.level, origin.below(1));
            case GLFW.GLFW_KEY_T -> {
                // Ray-picks up to 32 blocks from the eye with partial tick 0 and without hitting
                // fluids.
                HitResult hit = mc.player.pick(32.0D, 0.0F, false);
                if (hit instanceof BlockHitResult bhr && hit.getType() == HitResult.Type.BLOCK) {
                    // The origin lands on the block above the hit face's block. A miss changes
                    // nothing and plays no sound.
                    origin = clampOriginToLevel(mc.level, bhr.getBlockPos().above());
                    mc.player.playSound(SoundEvents.AMETHYST_BLOCK_CHIME, 0.7f, 1.3f);
                }
            }
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
                // 65536 is 256 squared, compared with the squared distance between block
                // positions. Standing 200 blocks east and 200 north of the origin gives 80000, so
                // the build is refused even though each axis is under 256. The preview stays
                // active.
                if (mc.player.blockPosition().distSqr(origin) > 65536.0) {
                    mc.player.sendOverlayMessage(Component.literal("§cMove hologram within 256 blocks (or press [T] to snap) before building!"));
                    return;
                }
                // The rotation travels as its ordinal; the local preview is cancelled only after
                // the packet is sent.
                LanrerexNetwork.CHANNEL.sendToServer(
                        new LanrerexNetwork.C2SConfirmBlueprintBuildPacket(
                                targetBotId, isSchematic, blueprintId, origin, rotation.ordinal()));
                mc.player.playSound(SoundEvents.ANVIL_USE, 0.75f, 1.25f);
                cancelPreview();
            }
            case GLFW.GLFW_KEY_BACKSPACE, GLFW.GLFW_KEY_DELETE -> {
                mc.player.playSound(SoundEvents.UI_BUTTON_CLICK.value(), 0.7f, 0.75f);
                cancelPreview();
            }
        }
    }

    // =========================================================================
    // HUD rendering
    // =========================================================================

    public static void onRenderHud(GuiGraphicsExtractor gfx, DeltaTracker deltaTracker) {
        // The first frame with a level only records the dimension. Any later change clears the
        // path traces and cancels an active preview before anything is drawn.
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null) {
            ResourceKey<Level> curDim = mc.level.dimension();
            if (lastSeenDimension != null && !lastSeenDimension.equals(curDim)) {
                ACTIVE_BOT_PATHS.clear();
                if (previewActive) cancelPreview();
            }
            lastSeenDimension = curDim;
        }

        // While previewing, a 416-pixel-wide bar centred at the top is drawn; its edge lines
        // switch colour when the origin is more than 256 blocks away.
        if (previewActive) {
            int cx = mc.getWindow().getGuiScaledWidth() / 2;
            int rotDeg = rotation.ordinal() * 90;
            boolean outOfRange = mc.player != null && mc.player.blockPosition().distSqr(origin) > 65536.0;

            gfx.fill(cx - 208, 8, cx + 208, 36, 0xCC0F131D);
            gfx.fill(cx - 208, 8, cx + 208, 9, outOfRange ? 0xFFFF4444 : 0xFFD4AF37);
            gfx.fill(cx - 208, 35, cx + 208, 36, outOfRange ? 0xFFFF4444 : 0xFFD4AF37);

            String posTag = outOfRange ? "§c" + origin.toShortString() + " [>256m!]" : "§f" + origin.toShortString();
            // Extents are inclusive: min 0 and max 4 give 5. Math.max keeps each at least 1 when
            // the bounds are all zero.
            int dimW = Math.max(1, maxRelX - minRelX + 1);
            int dimH = Math.max(1, maxRelY - minRelY + 1);
            int dimL = Math.max(1, maxRelZ - minRelZ + 1);

            String line1 = "§6✦ 3D Hologram: §e" + blueprintId.replace('_', ' ')
                    + " §7(" + dimW + "×" + dimH + "×" + dimL + " | " + previewBlocks.size()
                    + " blocks | Rot: §b" + rotDeg + "°§7 | Pos: " + posTag + "§7)";
            // The style hint is left out for schematics because the bracket keys do nothing there.
            String line2 = "§b[R]§f Rot  "
                    + (isSchematic ? "" : "§d[[ / ]]§f Style  ")
                    + "§3[T]§f Snap  §e[Arrows/PgUp/Dn]§f Move  §a[ENTER]§f Build  §c[BKSP]§f Exit";

            gfx.centeredText(mc.font, line1, cx, 12, 0xFFFFFFFF);
            gfx.centeredText(mc.font, line2, cx, 23, 0xFFFFFFFF);
            // Returning here hides the commander card and the toasts for as long as the preview is
            // active.
            return;
        }

        if (mc.player != null && mc.level != null && mc.screen == null) {
            ItemStack main = mc.player.getMainHandItem();
            ItemStack off = mc.player.getOffhandItem();
            // A wand in the main hand takes priority over one in the off hand; with neither, the
            // empty stack stands in and holdingWand is false.
            ItemStack wand = main.getItem() instanceof CommanderWandItem ? main
                    : off.getItem() instanceof CommanderWandItem ? off : ItemStack.EMPTY;
            boolean holdingWand = !wand.isEmpty();
            int hudBottomY = 8;
            if (holdingWand || isHudPinnedEffective(mc)) {
                hudBottomY = renderCommanderHudCard(mc, gfx, wand, holdingWand);
            }
            // Toasts start 6 pixels below the card, and never above y 10. With no card, 8 + 6
            // gives 14; a card with a bot and a wand ends at 64, so toasts start at 70.
            renderCompanionToasts(mc, gfx, Math.max(10, hudBottomY + 6));
        }
    }

    /**
     * Returns the card's bottom Y so the toasts can stack below it. The mode index comes from the
     * wand's QuickMode integer via floorMod, so out-of-range values wrap: -1 gives 6 ("GIVE") and
     * 9 gives 2. An empty wand gives 0.
     */
    private static int renderCommanderHudCard(Minecraft mc, GuiGraphicsExtractor gfx, ItemStack wand, boolean holdingWand) {
        String[] wandModes = {"GUARD", "FOLLOW", "MINE DIAMOND", "CHOP WOOD", "FARM", "STORE", "GIVE"};
        CustomData wandData = wand.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        int modeIdx = wand.isEmpty() ? 0 : Math.floorMod(wandData.copyTag().getIntOr("QuickMode", 0), wandModes.length);

        // The squad count covers living LanrerexEntity instances within 128 blocks owned by this
        // player. The badge appears only above 1.
        List<LanrerexEntity> ownedNearby = mc.level.getEntitiesOfClass(
                LanrerexEntity.class, mc.player.getBoundingBox().inflate(128.0), LivingEntity::isAlive);
        // Counted before the nearest bot is known; the badge appears only when more than one is
        // owned nearby.
        long squadCount = ownedNearby.stream()
                .filter(b -> mc.player.getUUID().equals(b.getOwnerUUID()))
                .count();

        LanrerexEntity nearest = ClientGuiHooks.findTargetBotClient();

        // With no wand and no bot, nothing is drawn and 8 is returned, the same as having no card
        // at all.
        if (!holdingWand && nearest == null) return 8;

        // The height is 26 for the wand-only summon hint, 45 for a bot without a wand, and 56 when
        // the extra wand-mode line is shown.
        int x = 8, y = 8, w = 192, h = nearest == null ? 26 : (holdingWand ? 56 : 45);
        boolean micActive = ClientMicPushToTalk.isRecording();
        // The border and header switch colour while push-to-talk is recording.
        int borderCol = micActive ? 0xFFFF4D6D : 0xCCD4AF37;
        gfx.fill(x - 1, y - 1, x + w + 1, y + h + 1, borderCol);
        gfx.fill(x, y, x + w, y + h, 0xDB0C101A);
        gfx.fill(x, y, x + w, y + 12, micActive ? 0xCC3B0D1E : 0xCC1A1526);

        if (nearest == null) {
            gfx.text(mc.font, "§6✦ Lanrerex Wand", x + 5, y + 2, 0xFFFFFFFF, false);
            gfx.text(mc.font, "§7Right-click ground to summon!", x + 5, y + 15, 0xFFCCCCCC, false);
            return y + h;
        }

        // The name is cut to 68 pixels so the level, armor and squad badge still fit on the header
        // line.
        String name = ClientGuiHooks.truncateFormatted(mc.font, nearest.getName().getString(), 68);
        String squadBadge = squadCount > 1 ? " §d[x" + squadCount + "]" : "";
        gfx.text(mc.font, "§6✦ §f" + name + " §eLv." + nearest.getBotLevel() + " §b⛨" + nearest.getArmorValue() + squadBadge, x + 5, y + 2, 0xFFFFFFFF, false);

        ItemStack heldIcon = nearest.getMainHandItem();
        if (!heldIcon.isEmpty()) {
            gfx.pose().pushMatrix();
            gfx.pose().translate(x + w - 17, y + 14);
            gfx.pose().scale(0.85f, 0.85f);
            gfx.item(heldIcon, 0, 0);
            gfx.pose().popMatrix();
        }

        // The target divides health by at least 1 and is clamped to 0–1. The shown ratio moves 18%
        // of the remaining gap each frame: from 1.0 toward 0.5 it goes to 0.91, then 0.838. The
        // bar colour follows the target, not the eased value.
        float targetHpRatio = Mth.clamp(nearest.getHealth() / Math.max(1f, nearest.getMaxHealth()), 0f, 1f);
        displayHpRatio = Mth.lerp(0.18f, displayHpRatio, targetHpRatio);
        int barW = 74;
        gfx.fill(x + 5, y + 16, x + 5 + barW, y + 21, 0xFF281218);
        int hpColor = targetHpRatio > 0.45f ? 0xFF2EE678 : (targetHpRatio > 0.22f ? 0xFFF59E0B : 0xFFFF4444);
        // On the 74-pixel bar, a ratio of 0.5 fills 37 pixels.
        gfx.fill(x + 5, y + 16, x + 5 + Math.round(barW * displayHpRatio), y + 21, hpColor);

        // The divisor is at least 1, so a zero requirement cannot divide by zero; the ratio is
        // clamped to 0–1.
        float xpNeed = Math.max(1, LanrerexEntity.getXpNeededFor(nearest.getBotLevel()));
        float xpRatio = Mth.clamp(nearest.getXp() / xpNeed, 0f, 1f);
        gfx.fill(x + 5, y + 22, x + 5 + barW, y + 24, 0xFF132030);
        gfx.fill(x + 5, y + 22, x + 5 + Math.round(barW * xpRatio), y + 24, 0xFF38BDF8);

        // The arrow appears only beyond 4 m after rounding.
        int distM = Math.round(mc.player.distanceTo(nearest));
        String compass = "";
        if (distM > 4) {
            // atan2 gives the bearing in the X–Z plane, minus 90 turns it into a yaw in the same
            // frame as the player's rotation, and subtracting the player's yaw makes it relative.
            double relYaw = Math.toDegrees(Math.atan2(nearest.getZ() - mc.player.getZ(), nearest.getX() - mc.player.getX())) - 90.0 - mc.player.getYRot();
            relYaw = ((relYaw % 360.0) + 360.0) % 360.0;
            // relYaw 100 rounds to 2 (→); 350 rounds to 8, which % 8 wraps to 0 (↑).
            int arrowIdx = (int) Math.round(relYaw / 45.0) % 8;
            compass = " §b" + COMPASS_ARROWS[arrowIdx] + distM + "m";
        }
        gfx.text(mc.font, "§c" + (int) Math.ceil(nearest.getHealth()) + "❤ §6✦" + nearest.getFood() + compass, x + 83, y + 16, 0xFFFFFFFF, false);

        boolean speakingNow = nearest.isVoiceSpeaking() || ClientVoicePlayer.isBotSpeaking(nearest.getId());
        String rawStatus;
        // Priority is recording, then speaking, then the task name. The level times 5 is rounded
        // and clamped to 1–5: a level of 0.5 gives 2.5, which rounds to 3 lit bars and 2 dim ones.
        if (micActive) {
            int bars = Math.max(1, Math.min(5, Math.round(ClientMicPushToTalk.getLiveMicLevel() * 5f)));
            rawStatus = "§c🎙 REC §e" + "▌".repeat(bars) + "§8" + "▌".repeat(5 - bars);
        } else if (speakingNow) {
            rawStatus = "§d🔊 Voice [" + (nearest.getVoiceEmotion().isEmpty() ? "LIVE" : nearest.getVoiceEmotion()) + "]";
        } else {
            rawStatus = "§b" + nearest.getTaskName();
        }
        // Only the status is cut to 102 pixels; the key hint is appended afterwards so it always
        // shows.
        String task = ClientGuiHooks.truncateFormatted(mc.font, rawStatus, 102);
        int statusY = y + 30;
        gfx.text(mc.font, task + " §8| §7[V/G/H/X/Z]", x + 5, statusY, 0xFFFFFFFF, false);

        if (holdingWand) {
            gfx.text(mc.font, "§7Wand R-Click: §e" + wandModes[modeIdx] + " §8| §7[J] HUD", x + 5, y + 42, 0xFFCCCCCC, false);
        }
        return y + h;
    }

    /**
     * Expired toasts (older than 3.8 s) are removed under the lock, and the rest are copied so
     * drawing happens outside it. Newest toasts stack at the top, each 27 pixels below the
     * previous.
     */
    private static void renderCompanionToasts(Minecraft mc, GuiGraphicsExtractor gfx, int startY) {
        long now = System.currentTimeMillis();
        List<ToastEntry> snapshot;
        synchronized (ACTIVE_TOASTS) {
            ACTIVE_TOASTS.removeIf(t -> now - t.createdMs() > 3800L);
            if (ACTIVE_TOASTS.isEmpty()) return;
            snapshot = new ArrayList<>(ACTIVE_TOASTS);
        }

        int y = startY;
        for (ToastEntry toast : snapshot) {
            long age = now - toast.createdMs();
            // Slides from x -160 to 8 over 220 ms: at 110 ms, slide 0.5 gives x = -160 + 84 = -76.
            float slide = age < 220L ? age / 220.0f : 1.0f;
            // Fades linearly over the last 600 ms: at 3500 ms, fade is 0.5. Past about 3776 ms the
            // fade is at most 0.04, so the toast is skipped and takes no vertical space.
            float fade = age > 3200L ? Math.max(0f, 1f - ((age - 3200L) / 600f)) : 1f;
            if (fade <= 0.04f) continue;

            int x = Math.round(-160f + (168f * slide));
            int w = 184;
            int h = 24;
            // The alpha is scaled by fade and shifted into the top byte, then ORed with the RGB
            // below.
            int bgAlpha = (Math.round(212f * fade)) << 24;
            int goldAlpha = (Math.round(220f * fade)) << 24;

            gfx.fill(x - 1, y, x + 2, y + h, goldAlpha | 0x00D4AF37);
            gfx.fill(x + 2, y, x + w, y + h, bgAlpha | 0x000D111C);

            gfx.text(mc.font, toast.title(), x + 6, y + 3, 0xFFFFFFFF, false);
            gfx.text(mc.font, "§f" + toast.body(), x + 6, y + 13, 0xFFE2E8F0, false);
            y += h + 3;
        }
    }

    // =========================================================================
    // 3D World rendering (Fabric LevelRenderContext)
    // =========================================================================

    /**
     * Fabric level render callback: renders the blueprint hologram, bot path traces
     * and tactical pings.
     */
    public static void onRenderWorld(LevelRenderContext context) {
        // Everything is drawn in world coordinates after translating by the negative camera
        // position. The hologram, paths and pings each end their own batch.
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;

        Vec3 camPos = context.levelState().cameraRenderState.pos;
        PoseStack poseStack = context.poseStack();
        MultiBufferSource.BufferSource bufferSource = mc.renderBuffers().bufferSource();
        // Partial tick used to interpolate bot positions for path traces.
        float partialTick = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);

        if (previewActive && !previewBlocks.isEmpty()) {
            renderBlueprintHologram(mc, poseStack, bufferSource, camPos);
        }

        if (!ACTIVE_BOT_PATHS.isEmpty()) {
            renderActiveBotPaths(level, poseStack, bufferSource, camPos, partialTick);
        }

        // Called on every frame; the method returns early when no ping is live.
        renderTacticalPings(poseStack, bufferSource, camPos);
    }

    /**
     * Expires pings older than 5.5 s under the lock, then draws a snapshot. Each ping gets a
     * pulsing ground ring, a spinning diamond and a vertical beam.
     */
    private static void renderTacticalPings(PoseStack poseStack, MultiBufferSource.BufferSource bufferSource, Vec3 camPos) {
        long now = System.currentTimeMillis();
        List<TacticalPingEntry> pings;
        synchronized (ACTIVE_PINGS) {
            ACTIVE_PINGS.removeIf(p2 -> now - p2.createdMs() > 5500L);
            if (ACTIVE_PINGS.isEmpty()) return;
            pings = new ArrayList<>(ACTIVE_PINGS);
        }

        poseStack.pushPose();
        poseStack.translate(-camPos.x, -camPos.y, -camPos.z);

        VertexConsumer lines = bufferSource.getBuffer(RenderTypes.lines());
        PoseStack.Pose pose = poseStack.last();

        for (TacticalPingEntry p : pings) {
            long age = now - p.createdMs();
            // After 4.2 s the ping fades over 1.3 s but never below 0.05 before it is removed: at
            // 4850 ms the fade is 1 - 650/1300 = 0.5.
            float fade = age > 4200L ? Math.max(0.05f, 1f - ((age - 4200L) / 1300f)) : 1f;

            float[] rgb = switch (p.pingKind()) {
                case 1 -> new float[]{1.00f, 0.25f, 0.25f};
                case 2 -> new float[]{0.12f, 0.85f, 1.00f};
                case 3 -> new float[]{0.20f, 0.96f, 0.96f};
                case 4 -> new float[]{1.00f, 0.84f, 0.18f};
                case 5 -> new float[]{0.45f, 1.00f, 0.25f};
                case 6 -> new float[]{1.00f, 0.62f, 0.18f};
                default -> new float[]{0.16f, 0.96f, 0.60f};
            };

            // A 1.2 s cycle grows the ring radius from 0.25 to 1.1 while its alpha drops to 30% of
            // the fade. At 600 ms into a cycle, the radius is 0.675 and the alpha is 0.65 times
            // the fade.
            float pulse = (float) ((age % 1200L) / 1200.0);
            double radius = 0.25 + (pulse * 0.85);
            float ringAlpha = fade * (1.0f - (pulse * 0.7f));

            // The ring is a 12-sided polygon, 0.05 above the ping's Y.
            int segs = 12;
            for (int s = 0; s < segs; s++) {
                double a0 = (2.0 * Math.PI * s) / segs;
                double a1 = (2.0 * Math.PI * (s + 1)) / segs;
                Vec3 p0 = new Vec3(p.x() + Math.cos(a0) * radius, p.y() + 0.05, p.z() + Math.sin(a0) * radius);
                Vec3 p1 = new Vec3(p.x() + Math.cos(a1) * radius, p.y() + 0.05, p.z() + Math.sin(a1) * radius);
                emitLine(lines, pose, p0, p1, rgb[0], rgb[1], rgb[2], ringAlpha);
            }

            // The diamond centre bobs by ±0.12 around Y + 1.15 and turns 0.0045 radians per
            // millisecond. Four spokes from the top and bottom meet four equator points, which are
            // joined into a square.
            double rot = age * 0.0045;
            double cy = p.y() + 1.15 + Math.sin(age * 0.006) * 0.12;
            Vec3 top = new Vec3(p.x(), cy + 0.36, p.z());
            Vec3 bot = new Vec3(p.x(), cy - 0.36, p.z());
            for (int k = 0; k < 4; k++) {
                double ang = rot + (Math.PI / 2.0) * k;
                double angNext = rot + (Math.PI / 2.0) * (k + 1);
                Vec3 mid = new Vec3(p.x() + Math.cos(ang) * 0.28, cy, p.z() + Math.sin(ang) * 0.28);
                Vec3 midNext = new Vec3(p.x() + Math.cos(angNext) * 0.28, cy, p.z() + Math.sin(angNext) * 0.28);
                emitLine(lines, pose, top, mid, rgb[0], rgb[1], rgb[2], fade);
                emitLine(lines, pose, bot, mid, rgb[0], rgb[1], rgb[2], fade);
                emitLine(lines, pose, mid, midNext, rgb[0], rgb[1], rgb[2], fade);
            }

            // A 5.5-block vertical beam at 65% of the fade.
            emitLine(lines, pose,
                    new Vec3(p.x(), p.y(), p.z()),
                    new Vec3(p.x(), p.y() + 5.5, p.z()),
                    rgb[0], rgb[1], rgb[2], fade * 0.65f);
        }

        // The batch is flushed before the pose is popped, while the camera translation still
        // applies.
        bufferSource.endBatch(RenderTypes.lines());
        poseStack.popPose();
    }

    // =========================================================================
    // Hologram rendering via Sheets.translucentBlockSheet()
    //
    // Each block's model quads are emitted with a translucent ghost colour set
    // through QuadInstance; tinted quads keep their block tint.
    //
    // Blocks farther than 144 blocks from the camera are skipped, and large
    // blueprints are sampled with a stride of size / 2200 (at least 1).
    // =========================================================================

    /** Pre-built direction array — avoids Direction.values() allocation on the hot loop. */
    private static final Direction[] CULL_DIRECTIONS = Direction.values();

    /**
     * The block model set, a translucent block buffer and a QuadInstance are fetched once per
     * frame. The QuadInstance and the scratch random and parts list are reused for every block to
     * avoid allocation.
     */
    private static void renderBlueprintHologram(Minecraft mc, PoseStack poseStack,
                                                MultiBufferSource.BufferSource bufferSource,
                                                Vec3 camPos) {
        BlockStateModelSet modelSet = mc.getModelManager().getBlockStateModelSet();

        VertexConsumer ghostConsumer = bufferSource.getBuffer(Sheets.translucentBlockSheet());

        // QuadInstance: carries per-quad RGBA + lightmap + overlay (full brightness).
        QuadInstance quadInstance = new QuadInstance();
        quadInstance.setLightCoords(15728880);
        quadInstance.setOverlayCoords(OverlayTexture.NO_OVERLAY);

        RandomSource scratchRandom = RandomSource.create(42L);
        List<BlockStateModelPart> scratchParts = new ArrayList<>(4);

        // Sampling stride: keeps large blueprints responsive.
        int step = Math.max(1, previewBlocks.size() / 2200);

        poseStack.pushPose();
        poseStack.translate(-camPos.x, -camPos.y, -camPos.z);

        for (int i = 0; i < previewBlocks.size(); i += step) {
            PreviewBlock pb = previewBlocks.get(i);

            // The rotated offset is added to the origin, so the blueprint rotates about the origin
            // block.
            BlockPos rel = pb.relPos().rotate(rotation);
            BlockPos wp = origin.offset(rel);

            // Cull blocks farther than 144 blocks (144²).
            if (wp.distToCenterSqr(camPos) > 20736.0) continue;

            // The block state is rotated too, so directional blocks such as stairs face the way
            // the rotated layout expects.
            BlockState rotatedState = pb.state().rotate(rotation);
            if (rotatedState.getRenderShape() == RenderShape.INVISIBLE) continue;

            // 0.92-scale ghost, inset 0.04 from the block corner.
            poseStack.pushPose();
            poseStack.translate(wp.getX() + 0.04, wp.getY() + 0.04, wp.getZ() + 0.04);
            poseStack.scale(0.92f, 0.92f, 0.92f);

            // A failure while drawing one block's model skips that block. popPose still runs
            // afterwards, so the pose stack stays balanced.
            try {
                renderSingleGhostBlock(mc, modelSet, rotatedState, wp,
                        poseStack.last(), ghostConsumer, quadInstance, scratchRandom, scratchParts);
            } catch (Throwable ignored) {}

            poseStack.popPose();
        }

        // The ghost quads are flushed before the line buffer is taken.
        bufferSource.endBatch(Sheets.translucentBlockSheet());

        // ── AABB outline (cyan) ───────────────────────────────────────────────
        VertexConsumer lines = bufferSource.getBuffer(RenderTypes.lines());
        PoseStack.Pose pose = poseStack.last();

        // The outline spans the full bounds, including blocks skipped by the stride or the
        // distance cull, padded 0.02 beyond the block faces. Origin (100,64,100) with X bounds 0
        // to 4 gives X from 99.98 to 105.02.
        double x1 = origin.getX() + minRelX - 0.02;
        double y1 = origin.getY() + minRelY - 0.02;
        double z1 = origin.getZ() + minRelZ - 0.02;
        double x2 = origin.getX() + maxRelX + 1 + 0.02;
        double y2 = origin.getY() + maxRelY + 1 + 0.02;
        double z2 = origin.getZ() + maxRelZ + 1 + 0.02;
        emitLineBox(lines, pose, x1, y1, z1, x2, y2, z2, 0.15f, 0.92f, 1.0f, 0.90f);

        // ── Origin anchor (gold) ──────────────────────────────────────────────
        emitLineBox(lines, pose,
                origin.getX(), origin.getY(), origin.getZ(),
                origin.getX() + 1.0, origin.getY() + 1.0, origin.getZ() + 1.0,
                1.0f, 0.84f, 0.15f, 1.0f);

        bufferSource.endBatch(RenderTypes.lines());
        poseStack.popPose();
    }

    /**
     * Emits a single block's model quads (cull-face and unculled) with the ghost colour.
     */
    private static void renderSingleGhostBlock(Minecraft mc, BlockStateModelSet modelSet,
                                               BlockState state, BlockPos worldPos,
                                               PoseStack.Pose pose,
                                               VertexConsumer consumer,
                                               QuadInstance quadInstance,
                                               RandomSource random,
                                               List<BlockStateModelPart> scratchParts) {
        // Draws every face with no neighbour culling, so faces hidden inside the blueprint are
        // drawn as well.
        BlockStateModel model = modelSet.get(state);

        scratchParts.clear();
        // Reseeding to 42 for every block picks the same model variant on every frame, so the
        // ghosts do not flicker between variants.
        random.setSeed(42L);
        model.collectParts(random, scratchParts);

        for (int p = 0; p < scratchParts.size(); p++) {
            BlockStateModelPart part = scratchParts.get(p);
            for (Direction dir : CULL_DIRECTIONS) {
                // The six directional lists and then the null list are drawn, covering every quad
                // of every part.
                emitGhostQuads(mc, state, worldPos, pose, consumer, quadInstance, part.getQuads(dir));
            }
            emitGhostQuads(mc, state, worldPos, pose, consumer, quadInstance, part.getQuads(null));
        }
    }

    /**
     * Each quad gets an alpha of 0xA8. Tinted quads with a tint source keep the tint's RGB, so a
     * tint of 0x123456 becomes 0xA8123456. Without a source they stay white.
     */
    private static void emitGhostQuads(Minecraft mc, BlockState state, BlockPos worldPos,
                                       PoseStack.Pose pose,
                                       VertexConsumer consumer, QuadInstance quadInstance,
                                       List<BakedQuad> quads) {
        for (int q = 0; q < quads.size(); q++) {
            BakedQuad quad = quads.get(q);

            // Tinted quads keep the block tint at the same ghost alpha.
            int color = 0xA8FFFFFF; // fallback: white, alpha ≈0.66
            if (quad.materialInfo().isTinted()) {
                BlockTintSource tintSource =
                        mc.getBlockColors().getTintSource(state, quad.materialInfo().tintIndex());
                if (tintSource != null) {
                    int tint = tintSource.color(state);
                    color = (0xA8 << 24) | (tint & 0x00FFFFFF);
                }
            }

            // The shared QuadInstance must get its colour before each putBakedQuad, or it would
            // carry the previous quad's colour.
            quadInstance.setColor(color);
            consumer.putBakedQuad(pose, quad, quadInstance);
        }
    }

    // =========================================================================
    // Bot path trace rendering
    // =========================================================================

    private static void renderActiveBotPaths(ClientLevel level, PoseStack poseStack,
                                             MultiBufferSource.BufferSource bufferSource,
                                             Vec3 camPos, float partialTick) {
        // Traces not updated for 10 s are removed here, on the render pass.
        long now = System.currentTimeMillis();
        ACTIVE_BOT_PATHS.entrySet().removeIf(e -> now - e.getValue().updatedAtMs() > 10_000L);
        if (ACTIVE_BOT_PATHS.isEmpty()) return;

        poseStack.pushPose();
        poseStack.translate(-camPos.x, -camPos.y, -camPos.z);

        VertexConsumer lines = bufferSource.getBuffer(RenderTypes.lines());
        PoseStack.Pose pose = poseStack.last();

        for (Map.Entry<Integer, BotPathTrace> entry : ACTIVE_BOT_PATHS.entrySet()) {
            Entity e = level.getEntity(entry.getKey());
            // Ids with no loaded LanrerexEntity on the client, or with a dead one, are skipped but
            // kept until they expire.
            if (!(e instanceof LanrerexEntity bot) || !bot.isAlive()) continue;
            // Paths are drawn only for bots that have this AI flag bit set.
            if (!bot.isAiFlagEnabled(512)) continue;

            List<BlockPos> nodes = entry.getValue().nodes();
            byte[] actions = entry.getValue().actions();
            if (nodes.isEmpty()) continue;

            // The line starts at the bot's interpolated position and runs through each node's
            // block centre, all raised 0.22. Each segment is coloured by the action of the node it
            // ends at, with ordinal 0 when the actions array is shorter than the node list.
            Vec3 prev = bot.getPosition(partialTick).add(0, 0.22, 0);
            for (int i = 0; i < nodes.size(); i++) {
                BlockPos np = nodes.get(i);
                Vec3 cur = new Vec3(np.getX() + 0.5, np.getY() + 0.22, np.getZ() + 0.5);
                int act = i < actions.length ? (actions[i] & 0xFF) : 0;
                float[] rgba = colorForMoveAction(act);
                emitLine(lines, pose, prev, cur, rgba[0], rgba[1], rgba[2], rgba[3]);
                prev = cur;
            }

            // The goal is marked by a 0.6 × 0.6 × 0.6 box centred horizontally on the last node.
            BlockPos goal = nodes.get(nodes.size() - 1);
            emitLineBox(lines, pose,
                    goal.getX() + 0.20, goal.getY() + 0.02, goal.getZ() + 0.20,
                    goal.getX() + 0.80, goal.getY() + 0.62, goal.getZ() + 0.80,
                    0.15f, 1.0f, 0.68f, 0.95f);
        }

        bufferSource.endBatch(RenderTypes.lines());
        poseStack.popPose();
    }

    /**
     * Ordinals outside the enum fall back to WALK. Actions sharing a case share a colour, and any
     * action not listed uses the default colour.
     */
    private static float[] colorForMoveAction(int actionOrdinal) {
        ApexPathNode.MoveAction[] vals = ApexPathNode.MoveAction.values();
        ApexPathNode.MoveAction action = actionOrdinal >= 0 && actionOrdinal < vals.length
                ? vals[actionOrdinal] : ApexPathNode.MoveAction.WALK;
        return switch (action) {
            case PARKOUR_JUMP         -> new float[]{1.00f, 0.84f, 0.10f, 0.95f};
            case DIG_MOVE             -> new float[]{1.00f, 0.35f, 0.22f, 0.95f};
            case PILLAR_UP, BRIDGE    -> new float[]{0.88f, 0.34f, 0.99f, 0.95f};
            case CLIMB, SWIM          -> new float[]{0.05f, 0.82f, 1.00f, 0.95f};
            case OPEN_DOOR, CROUCH_UNDER -> new float[]{0.75f, 1.00f, 0.22f, 0.92f};
            default                    -> new float[]{0.14f, 1.00f, 0.66f, 0.90f};
        };
    }

    // =========================================================================
    // Line-box / line-segment helpers using VertexConsumer
    // =========================================================================

    private static void emitLineBox(VertexConsumer consumer, PoseStack.Pose pose,
                                    double x1, double y1, double z1,
                                    double x2, double y2, double z2,
                                    float r, float g, float b, float a) {
        // The eight corners are named by which of x2, y2 and z2 they use; the edges drawn are the
        // four bottom ones, the four top ones and four verticals, twelve in all.
        Vec3 c000 = new Vec3(x1, y1, z1), c100 = new Vec3(x2, y1, z1);
        Vec3 c010 = new Vec3(x1, y2, z1), c110 = new Vec3(x2, y2, z1);
        Vec3 c001 = new Vec3(x1, y1, z2), c101 = new Vec3(x2, y1, z2);
        Vec3 c011 = new Vec3(x1, y2, z2), c111 = new Vec3(x2, y2, z2);

        emitLine(consumer, pose, c000, c100, r, g, b, a);
        emitLine(consumer, pose, c100, c101, r, g, b, a);
        emitLine(consumer, pose, c101, c001, r, g, b, a);
        emitLine(consumer, pose, c001, c000, r, g, b, a);

        emitLine(consumer, pose, c010, c110, r, g, b, a);
        emitLine(consumer, pose, c110, c111, r, g, b, a);
        emitLine(consumer, pose, c111, c011, r, g, b, a);
        emitLine(consumer, pose, c011, c010, r, g, b, a);

        emitLine(consumer, pose, c000, c010, r, g, b, a);
        emitLine(consumer, pose, c100, c110, r, g, b, a);
        emitLine(consumer, pose, c101, c111, r, g, b, a);
        emitLine(consumer, pose, c001, c011, r, g, b, a);
    }

    private static void emitLine(VertexConsumer consumer, PoseStack.Pose pose,
                                 Vec3 a, Vec3 b, float r, float g, float bl, float al) {
        // The normal is the segment's unit direction, and both vertices carry it. A segment from
        // (0,0,0) to (3,4,0) has length 5 and normal (0.6, 0.8, 0). A segment of near-zero length
        // gets (0,1,0) instead, so nothing is divided by zero.
        Vec3 dir = b.subtract(a);
        double len = dir.length();
        float nx = len > 1.0E-4 ? (float) (dir.x / len) : 0f;
        float ny = len > 1.0E-4 ? (float) (dir.y / len) : 1f;
        float nz = len > 1.0E-4 ? (float) (dir.z / len) : 0f;

        Matrix4f mat = pose.pose();
        // Both vertices share one colour and a width of 2.
        consumer.addVertex(mat, (float) a.x, (float) a.y, (float) a.z)
                .setColor(r, g, bl, al).setNormal(pose, nx, ny, nz).setLineWidth(2.0F);
        consumer.addVertex(mat, (float) b.x, (float) b.y, (float) b.z)
                .setColor(r, g, bl, al).setNormal(pose, nx, ny, nz).setLineWidth(2.0F);
    }
}
