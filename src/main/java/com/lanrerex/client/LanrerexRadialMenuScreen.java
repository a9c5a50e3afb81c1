/*
 * Draws a full-screen ring of ten command slices around the screen centre, works out which slice
 * is under the mouse on each frame, and turns a click or a key release into a quick-command packet
 * for the companion or into opening another screen. The slice set depends on the player's game
 * mode and is looked up again at render time and at execution. extractRenderState writes
 * hoveredSlice, and both tick and mouseClicked read it, so a selection always reflects the last
 * rendered frame. tick also polls the radial key directly to support hold-and-release picking.
 */
package com.lanrerex.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.lanrerex.entity.LanrerexEntity;
import com.lanrerex.network.LanrerexNetwork;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.lwjgl.glfw.GLFW;

/**
 * Radial command wheel with 10 animated slices (creative and survival layouts).
 *
 * Features:
 *  • Pick: click a slice, or hold the radial key and release it while hovering a slice.
 *  • Left-Click: primary mode | Right-Click: secondary mode (e.g. Fish / Light Area / 2000x2000 Scan).
 *  • Smooth radial easing, hover glow, briefing banner with companion vitals.
 */
public class LanrerexRadialMenuScreen extends Screen {

    /**
     * accentRgb carries a full ARGB value with alpha FF and is used only for the rim of the
     * hovered slice.
     */
    private record SectorDef(String title, String subtitle, String action, ItemStack icon, int accentRgb) {}

    /**
     * Slice i is drawn centred at -90° plus i times 36°, so index 0 sits at the top and indices
     * run clockwise. Indices 5, 6 and 9 are hardcoded in the banner hints and the right-click
     * remapping, so reordering entries changes what those slots do.
     */
    private static final SectorDef[] CREATIVE_SECTORS = {
            new SectorDef("Follow Me", "Escort closely", "FOLLOW", new ItemStack(Items.COMPASS), 0xFF2EE678),
            new SectorDef("130IQ Guard", "Protect & slay mobs", "GUARD", new ItemStack(Items.SHIELD), 0xFF38BDF8),
            new SectorDef("Wireless Bag", "78-slot Ender inventory", "OPEN_INVENTORY", new ItemStack(Items.CHEST), 0xFFFBBF24),
            new SectorDef("3D Studio", "Skins, Mobs, Vision & AI", "OPEN_STUDIO", new ItemStack(Items.ARMOR_STAND), 0xFFE879F9),
            new SectorDef("Mine Diamonds", "Y=-58 branch mine", "MINE_DIAMOND", new ItemStack(Items.DIAMOND_PICKAXE), 0xFF22D3EE),
            new SectorDef("Cook / Fish", "L: Cook & Smelt | R: Fish", "COOK", new ItemStack(Items.COOKED_BEEF), 0xFFFB923C),
            new SectorDef("Patrol / Light", "L: 20m Patrol | R: Torches", "PATROL", new ItemStack(Items.TORCH), 0xFFFACC15),
            new SectorDef("3D Hologram", "Preview & build house", "OPEN_BLUEPRINT", new ItemStack(Items.LANTERN), 0xFFF59E0B),
            new SectorDef("4-Bot Squad", "Deploy colony squad", "DEPLOY_SQUAD", new ItemStack(Items.NETHER_STAR), 0xFFA855F7),
            new SectorDef("Recall / Scan", "L: TP Here | R: 2000x2000", "TP_HERE", new ItemStack(Items.ENDER_PEARL), 0xFF60A5FA)
    };

    /**
     * Keeps the same length and the same actions at indices 5, 6 and 9 as the creative layout, so
     * the shared index-based right-click remapping stays correct for both.
     */
    private static final SectorDef[] SURVIVAL_SECTORS = {
            new SectorDef("Follow Me", "Escort closely", "FOLLOW", new ItemStack(Items.COMPASS), 0xFF2EE678),
            new SectorDef("Bodyguard", "Protect & fight mobs", "GUARD", new ItemStack(Items.SHIELD), 0xFF38BDF8),
            new SectorDef("AI Voice", "Configure AI & Cloud TTS", "OPEN_VOICE", new ItemStack(Items.NOTE_BLOCK), 0xFFE879F9),
            new SectorDef("Profile & AI", "Skin, Vision & Voice AI", "OPEN_STUDIO", new ItemStack(Items.PLAYER_HEAD), 0xFFC084FC),
            new SectorDef("Mine Diamonds", "Y=-58 branch mine", "MINE_DIAMOND", new ItemStack(Items.DIAMOND_PICKAXE), 0xFF22D3EE),
            new SectorDef("Cook / Fish", "L: Cook & Smelt | R: Fish", "COOK", new ItemStack(Items.COOKED_BEEF), 0xFFFB923C),
            new SectorDef("Patrol / Light", "L: 20m Patrol | R: Torches", "PATROL", new ItemStack(Items.TORCH), 0xFFFACC15),
            new SectorDef("3D Blueprint", "Preview & build house", "OPEN_BLUEPRINT", new ItemStack(Items.LANTERN), 0xFFF59E0B),
            new SectorDef("Rally Team", "Assign base roles", "DEPLOY_SQUAD", new ItemStack(Items.BELL), 0xFFA855F7),
            new SectorDef("Come / Scan", "L: Sprint Here | R: Scan", "TP_HERE", new ItemStack(Items.GOAT_HORN), 0xFF60A5FA)
    };

    /**
     * Radii in GUI pixels at full size; both are multiplied by the opening ease factor while the
     * wheel grows.
     */
    private static final float INNER_RADIUS = 38.0F;
    private static final float OUTER_RADIUS = 108.0F;
    /**
     * Lower bound only; drawAnnularSector uses more segments for wider arcs.
     */
    private static final int SEGMENTS_PER_SLICE = 6;

    /**
     * Picks the survival layout for any player who is neither creative nor spectator, and the
     * creative layout when there is no player. Because it runs on every frame and every execution,
     * a game-mode change while the wheel is open swaps the layout immediately.
     */
    private static SectorDef[] activeSectors() {
        Minecraft mc = Minecraft.getInstance();
        boolean survival = mc.player != null && !mc.player.isCreative() && !mc.player.isSpectator();
        return survival ? SURVIVAL_SECTORS : CREATIVE_SECTORS;
    }

    /**
     * Ticks since init; drives the opening animation and the hold-mode timing.
     */
    private int openTicks = 0;
    /**
     * -1 means the mouse is in the centre dead zone and no slice is targeted.
     */
    private int hoveredSlice = -1;
    /**
     * Previous hover, kept only to play the click sound on a change.
     */
    private int lastHoveredSlice = -1;
    private boolean holdModeActive = false;

    public LanrerexRadialMenuScreen() {
        super(Component.literal("Lanrerex Radial Command Wheel"));
    }

    @Override
    protected void init() {
        super.init();
        openTicks = 0;
        holdModeActive = false;
    }

    @Override
    public void tick() {
        super.tick();
        openTicks++;
        Minecraft mc = Minecraft.getInstance();

        InputConstants.Key boundKey = KeyMappingHelper.getBoundKeyOf(ClientSetup.RADIAL_KEY);
        int keyCode = boundKey.getValue();
        long win = mc.getWindow().handle();
        boolean held = false;
        // Keyboard codes must be positive, while mouse buttons count from zero. Any other key type
        // leaves held false, so hold mode never arms.
        if (boundKey.getType() == InputConstants.Type.KEYSYM && keyCode > 0) {
            held = InputConstants.isKeyDown(mc.getWindow(), keyCode);
        } else if (boundKey.getType() == InputConstants.Type.MOUSE && keyCode >= 0) {
            held = GLFW.glfwGetMouseButton(win, keyCode) == GLFW.GLFW_PRESS;
        }

        // Hold mode arms only if the key is still down on tick 2, so a quick tap leaves the wheel
        // open for clicking. After arming, a release is acted on once openTicks reaches 6, so a
        // release on ticks 3 to 5 fires at tick 6. It then runs the hovered slice as a left-click,
        // or closes if the mouse is in the centre.
        if (openTicks == 2 && held) {
            holdModeActive = true;
        } else if (holdModeActive && !held && openTicks >= 6) {
            if (hoveredSlice >= 0) {
                executeSlice(hoveredSlice, false);
            } else {
                onClose();
            }
        }
    }

    private LanrerexEntity findClientCompanion() {
        return ClientGuiHooks.findTargetBotClient();
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor gfx, int mouseX, int mouseY, float partialTick) {
        // Intentionally empty — dark wheel backdrop is painted in extractRenderState.
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor gfx, int mouseX, int mouseY, float partialTick) {
        Minecraft mc = Minecraft.getInstance();

        int cx = this.width / 2;
        int cy = this.height / 2;

        // Quad-out easing for the opening animation
        float anim = Mth.clamp((openTicks + partialTick) / 5.0F, 0.25F, 1.0F);
        // Quad-out curve on a progress value clamped to at least 0.25. At tick 0, ease = 1 - 0.75²
        // = 0.4375, so the wheel starts at under half size and reaches full size from tick 5.
        float ease = 1.0F - (1.0F - anim) * (1.0F - anim);
        float innerR = INNER_RADIUS * ease;
        float outerR = OUTER_RADIUS * ease;

        SectorDef[] sectors = activeSectors();
        boolean survivalWheel = sectors == SURVIVAL_SECTORS;
        double dx = mouseX - cx;
        double dy = mouseY - cy;
        double dist = Math.sqrt(dx * dx + dy * dy);
        // The 26 px dead zone is fixed and not scaled by ease. A point between 26 px and the inner
        // radius still selects a slice.
        if (dist >= 26.0) {
            // Adding π/2 makes angle 0 point straight up, matching slice 0.
            double angle = Math.atan2(dy, dx) + (Math.PI / 2.0);
            if (angle < 0) angle += Math.PI * 2.0;
            double sliceRad = (Math.PI * 2.0) / sectors.length;
            // Shifting by half a slice makes each slice cover its centre ±18°. Mouse straight
            // below: angle = π, (π + π/10) / (π/5) = 5.5, floor gives slice 5.
            int candidate = (int) Math.floor((angle + sliceRad * 0.5) / sliceRad) % sectors.length;
            hoveredSlice = candidate;
        } else {
            hoveredSlice = -1;
        }

        // The sound plays only when moving onto a slice, not when moving back into the centre.
        if (hoveredSlice != lastHoveredSlice) {
            lastHoveredSlice = hoveredSlice;
            if (hoveredSlice >= 0 && mc.player != null) {
                mc.player.playSound(SoundEvents.UI_BUTTON_CLICK.value(), 0.28F, 1.35F);
            }
        }

        gfx.fill(0, 0, this.width, this.height, 0x6606080F);

        float stepRad = (float) ((Math.PI * 2.0) / sectors.length);
        for (int i = 0; i < sectors.length; i++) {
            boolean hover = i == hoveredSlice;
            // 0.025 rad is trimmed from each edge to leave a visible gap between slices.
            float startA = -Mth.HALF_PI + (i - 0.5F) * stepRad + 0.025F;
            float endA = -Mth.HALF_PI + (i + 0.5F) * stepRad - 0.025F;
            float sOuter = hover ? outerR + 6.0F : outerR;
            int fillColor = hover ? 0xE621273A : 0xCC0D111C;

            drawAnnularSector(gfx, cx, cy, innerR + 1.5F, sOuter, startA, endA, fillColor);

            int accent = hover ? sectors[i].accentRgb() : 0xAA6A5628;
            // The rim is a thin annulus on the outer edge, drawn thicker and in the slice accent
            // when hovered.
            drawAnnularSector(gfx, cx, cy, sOuter - (hover ? 3.5F : 2.0F), sOuter, startA, endA, accent);
        }

        // The centre disc covers the inner ends of the slice fills, then a gold ring outlines it.
        drawDisc(gfx, cx, cy, Math.round(innerR - 1.0F), 0xEB0A0D16);
        drawAnnularSector(gfx, cx, cy, innerR - 2.0F, innerR, 0, Mth.TWO_PI, 0xE6D4AF37);

        // Places icons just past the radial midpoint; at full size 0.54 × (38 + 108) ≈ 78.8 px.
        float iconRing = (innerR + outerR) * 0.54F;
        for (int i = 0; i < sectors.length; i++) {
            boolean hover = i == hoveredSlice;
            float midAngle = -Mth.HALF_PI + i * stepRad;
            float lift = hover ? 5.0F : 0.0F;
            int ix = Math.round(cx + Mth.cos(midAngle) * (iconRing + lift));
            int iy = Math.round(cy + Mth.sin(midAngle) * (iconRing + lift));
            // The -8 offset centres the 16 px item horizontally, and -12 lifts it so the title
            // fits at iy + 6.
            gfx.item(sectors[i].icon(), ix - 8, iy - 12);
            String color = hover ? "§e§l" : "§f";
            gfx.centeredText(font, color + sectors[i].title(), ix, iy + 6, 0xFFFFFFFF);
        }

        LanrerexEntity bot = findClientCompanion();
        if (bot != null) {
            // Portrait scale is inversely proportional to height and clamped. A height of 1.8
            // gives round(12.2) = 12; the 0.8 height floor would give 27.5, which is clamped to
            // 17.
            float h = Math.max(0.8F, bot.getBbHeight());
            int entityScale = Mth.clamp(Math.round(22.0F / h), 7, 17);
            ClientGuiHooks.renderCompanionPortraitBox(gfx, cx - 24, cy - 26, cx + 24, cy + 16, entityScale, mouseX, mouseY, bot);
            String bName = ClientGuiHooks.truncateFormatted(font, bot.getName().getString(), 68);
            gfx.centeredText(font, "§6" + bName, cx, cy + 16, 0xFFFFFFFF);
        } else {
            gfx.centeredText(font, "§6✦ Lanrerex", cx, cy - 8, 0xFFFFFFFF);
            gfx.centeredText(font, survivalWheel ? "§7Player Co-Op" : "§7Wireless Link", cx, cy + 3, 0xFFAAAAAA);
        }

        String bannerTitle;
        String bannerSub;
        if (hoveredSlice >= 0) {
            SectorDef s = sectors[hoveredSlice];
            bannerTitle = "§6✦ §e" + s.title() + " §7— §f" + s.subtitle();
            // These hints follow the same indices as the right-click remapping in executeSlice.
            bannerSub = switch (hoveredSlice) {
                case 5 -> "§a[Left-Click]§7 Cook & Smelt Raw Items  |  §b[Right-Click]§7 Fish 12× Loot";
                case 6 -> "§b[Left-Click]§7 Patrol 20m Perimeter  |  §e[Right-Click]§7 Torch Dark Caves";
                case 9 -> survivalWheel
                        ? "§b[Left-Click]§7 Call Companion Here  |  §d[Right-Click]§7 Scan 2000×2000 Atlas"
                        : "§b[Left-Click]§7 Recall Companion  |  §d[Right-Click]§7 Scan 2000×2000 Atlas";
                default -> "§a[Click or Release V]§7 Execute Order  |  §c[ESC]§7 Cancel";
            };
        } else {
            if (bot != null) {
                // Survival shows health out of 20 and food; creative shows level and skill
                // instead.
                bannerTitle = survivalWheel
                        ? "§f" + bot.getName().getString() + " §7(Player 1:1) §c" + (int) Math.ceil(bot.getHealth()) + "/20❤ §6🍖" + bot.getFood() + " §b| " + bot.getTaskName()
                        : "§6✦ " + bot.getName().getString() + " §eLv." + bot.getBotLevel() + " " + bot.getSkill().coloredLabel() + " §c" + (int) Math.ceil(bot.getHealth()) + "❤ §b| " + bot.getTaskName();
                bannerSub = survivalWheel
                        ? "§7Move mouse to command  |  §e[G]§7 Profile & AI  §e[Z]§7 Mic  §e[J]§7 HUD"
                        : "§7Move mouse to any slice to command  |  §e[G]§7 Studio  §e[H]§7 Bag  §e[J]§7 HUD";
            } else {
                bannerTitle = "§6✦ Lanrerex Tactical Wheel";
                bannerSub = "§7Select an action or right-click ground with Commander Wand to summon";
            }
        }

        // At least 264 px wide, or the longer text plus 16, but never wider than the screen minus
        // 16; text that still overflows is truncated below.
        int boxW = Math.min(this.width - 16, Math.max(264, Math.max(font.width(bannerTitle), font.width(bannerSub)) + 16));
        // Sits above the full-size outer radius regardless of animation, and at least 8 px from
        // the top.
        int boxY = Math.max(8, cy - Math.round(OUTER_RADIUS) - 36);
        gfx.fill(cx - boxW / 2, boxY, cx + boxW / 2, boxY + 26, 0xD90B0F19);
        gfx.fill(cx - boxW / 2, boxY, cx + boxW / 2, boxY + 1, 0xFFD4AF37);
        gfx.fill(cx - boxW / 2, boxY + 25, cx + boxW / 2, boxY + 26, 0xFFD4AF37);

        gfx.centeredText(font, ClientGuiHooks.truncateFormatted(font, bannerTitle, boxW - 10), cx, boxY + 4, 0xFFFFFFFF);
        gfx.centeredText(font, ClientGuiHooks.truncateFormatted(font, bannerSub, boxW - 10), cx, boxY + 14, 0xFFCCCCCC);

        super.extractRenderState(gfx, mouseX, mouseY, partialTick);
    }

    /**
     * Approximates an arc band with rotated rectangles, one per segment, each spanning ri to ro
     * along its mid-angle ray. halfThick uses 0.54 of the step at the outer radius, so neighbours
     * overlap slightly and leave no gaps. At about 14 segments per radian, a 0.578 rad slice gets
     * 8 segments and a full ring gets 88.
     */
    private static void drawAnnularSector(GuiGraphicsExtractor gfx, float cx, float cy, float rInner, float rOuter, float startA, float endA, int argb) {
        int segs = Math.max(SEGMENTS_PER_SLICE, Math.round((endA - startA) * 14.0F));
        float dA = (endA - startA) / segs;
        int ri = Math.max(1, Math.round(rInner));
        // Keeps the band at least 1 px thick even when the radii round to the same value.
        int ro = Math.max(ri + 1, Math.round(rOuter));
        int halfThick = Math.max(1, (int) Math.ceil(rOuter * Math.sin(dA * 0.54F)));
        for (int s = 0; s < segs; s++) {
            float midA = startA + (s + 0.5F) * dA;
            gfx.pose().pushMatrix();
            gfx.pose().translate(cx, cy);
            gfx.pose().rotate(midA);
            gfx.fill(ri, -halfThick, ro, halfThick, argb);
            gfx.pose().popMatrix();
        }
    }

    /**
     * Fills the disc as one 1 px scanline per row, with a half-width of sqrt(r² - dy²) truncated
     * to an int.
     */
    private static void drawDisc(GuiGraphicsExtractor gfx, int cx, int cy, int radius, int argb) {
        int rSq = radius * radius;
        for (int dy = -radius; dy <= radius; dy++) {
            int dx = (int) Math.sqrt(Math.max(0, rSq - dy * dy));
            gfx.fill(cx - dx, cy + dy, cx + dx, cy + dy + 1, argb);
        }
    }

    /**
     * Without a companion, botId is -1 and is still sent. Actions that open local screens are
     * handled first and return before any packet is built.
     */
    private void executeSlice(int idx, boolean rightClick) {
        Minecraft mc = Minecraft.getInstance();
        LanrerexEntity bot = findClientCompanion();
        int botId = bot != null ? bot.getId() : -1;
        SectorDef[] sectors = activeSectors();

        // Checked against the layout as it is now, since the layout may have changed since the
        // index was hovered.
        if (idx < 0 || idx >= sectors.length) return;
        SectorDef sector = sectors[idx];
        if (mc.player != null) {
            mc.player.playSound(SoundEvents.AMETHYST_BLOCK_CHIME, 0.7F, 1.35F);
        }

        if ("OPEN_VOICE".equals(sector.action())) {
            onClose();
            ClientGuiHooks.openStandaloneAiConfig();
            return;
        }
        // With a companion present, OPEN_STUDIO falls through and is sent to the server as a
        // command.
        if ("OPEN_STUDIO".equals(sector.action()) && bot == null) {
            onClose();
            ClientGuiHooks.openStandaloneAiConfig();
            return;
        }
        if ("OPEN_BLUEPRINT".equals(sector.action())) {
            // The preview origin is 5 blocks ahead of the player's facing, else 3,0,3 from the
            // companion, else the world origin.
            BlockPos origin = mc.player != null
                    ? mc.player.blockPosition().relative(mc.player.getDirection(), 5)
                    : bot != null ? bot.blockPosition().offset(3, 0, 3) : BlockPos.ZERO;
            onClose();
            BlueprintPreviewManager.startPreview(botId, false, "WOOD_CABIN", origin);
            return;
        }

        String action = sector.action();
        if (rightClick) {
            // Remapping goes by slot index, which is valid because both layouts hold the same
            // actions at 5, 6 and 9.
            action = switch (idx) {
                case 5 -> "FISH";
                case 6 -> "LIGHT_AREA";
                case 9 -> "SCAN_2000";
                default -> sector.action();
            };
        }

        onClose();
        LanrerexNetwork.CHANNEL.sendToServer(new LanrerexNetwork.C2SQuickCommandPacket(botId, action));
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        int button = event.button();
        // Only left (0) and right (1) buttons issue commands; other buttons go to the default
        // handling.
        if (button != 0 && button != 1) return super.mouseClicked(event, doubleClick);
        if (hoveredSlice >= 0) {
            executeSlice(hoveredSlice, button == 1);
            return true;
        }
        // A click in the centre dead zone closes the wheel without sending anything.
        onClose();
        return true;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
