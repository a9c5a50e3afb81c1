/*
 * Client screen for a companion bot's inventory menu, drawn in one of two layouts picked by
 * menu.isSurvivalLayout(). The survival layout is 358x166 and reuses the vanilla inventory
 * texture, with a companion panel to its right. The compact layout is a 176x222 custom-drawn
 * panel. The constructor sizes the screen and places labels, and init adds buttons that each send
 * a C2SInventoryActionPacket with the target entity id and an action code. extractBackground then
 * draws frames, slots, the portrait and stats, and extractLabels draws the header text; each step
 * branches on the same layout flag.
 */
package com.lanrerex.client;

import com.lanrerex.entity.LanrerexEntity;
import com.lanrerex.inventory.BotInventoryMenu;
import com.lanrerex.network.LanrerexNetwork;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

/**
 * Screen for a BotInventoryMenu; all bot data shown (hp, armor, food, name, level, role, co-op
 * flag) is read from the menu's display getters, not from the entity directly.
 */
public class BotInventoryScreen extends AbstractContainerScreen<BotInventoryMenu> {

    /**
     * Inventory texture sampled as a 256x256 sheet; the survival layout blits both its left frame
     * and the stitched right panel from it.
     */
    private static final Identifier VANILLA_INVENTORY_TEX =
            Identifier.withDefaultNamespace("textures/gui/container/inventory.png");

    /**
     * Heart sprites are layered: the container is always drawn, then full or half is drawn on top
     * of it.
     */
    private static final Identifier HEART_CONTAINER_SPRITE =
            Identifier.withDefaultNamespace("hud/heart/container");
    private static final Identifier HEART_FULL_SPRITE =
            Identifier.withDefaultNamespace("hud/heart/full");
    private static final Identifier HEART_HALF_SPRITE =
            Identifier.withDefaultNamespace("hud/heart/half");

    /**
     * Armor sprites are drawn singly: exactly one of full, half or empty per icon position, with
     * no container underneath.
     */
    private static final Identifier ARMOR_FULL_SPRITE =
            Identifier.withDefaultNamespace("hud/armor_full");
    private static final Identifier ARMOR_HALF_SPRITE =
            Identifier.withDefaultNamespace("hud/armor_half");
    private static final Identifier ARMOR_EMPTY_SPRITE =
            Identifier.withDefaultNamespace("hud/armor_empty");

    /**
     * Food sprites are layered like hearts: empty first, then full or half over it.
     */
    private static final Identifier FOOD_EMPTY_SPRITE =
            Identifier.withDefaultNamespace("hud/food_empty");
    private static final Identifier FOOD_FULL_SPRITE =
            Identifier.withDefaultNamespace("hud/food_full");
    private static final Identifier FOOD_HALF_SPRITE =
            Identifier.withDefaultNamespace("hud/food_half");

    /**
     * Hint labels indexed by menu slot index, so their order must match the menu's first six
     * slots; they are drawn only in the compact layout.
     */
    private static final String[] SLOT_HINTS = {
        "H",  // helmet
        "C",  // chest
        "L",  // legs
        "B",  // boots
        "⚔",  // weapon / mainhand
        "⛨"   // offhand shield
    };

    /**
     * Passes width and height to the super constructor per layout: 358x166 for survival, 176x222
     * for compact.
     */
    public BotInventoryScreen(BotInventoryMenu menu, Inventory playerInv, Component title) {
        super(menu, playerInv, title,
                menu.isSurvivalLayout() ? 358 : 176,
                menu.isSurvivalLayout() ? 166 : 222);
        
        // Survival labels sit over the vanilla crafting area (x 97) and the right panel (x 190);
        // compact labels sit in the header bar and just under the divider at y 126.
        if (menu.isSurvivalLayout()) {
            this.titleLabelX = 97;
            this.titleLabelY = 8;
            this.inventoryLabelX = 190;
            this.inventoryLabelY = 72;
        } else {
            this.titleLabelX = 8;
            this.titleLabelY = 5;
            this.inventoryLabelX = 8;
            this.inventoryLabelY = 129;
        }
    }

    @Override
    protected void init() {
        super.init();
        // Read once here and captured by every button lambda, so each packet names the bot this
        // screen was opened for.
        int entityId = menu.getTargetEntityId();
        
        if (menu.isSurvivalLayout()) {
            // Panel on the right side of the survival inventory
            int rx = leftPos + 182;
            // Buttons go at ry + 46, below the heart row at y + 20 and the food row at y + 32
            // drawn by renderSurvivalVanillaBg.
            int ry = topPos;
            
            // Button 1: Sort
            addRenderableWidget(Button.builder(
                    Component.literal("Sort"),
                    b -> LanrerexNetwork.CHANNEL.sendToServer(
                             new LanrerexNetwork.C2SInventoryActionPacket(entityId, 0)))
                    .bounds(rx + 8, ry + 46, 48, 18)
                    .tooltip(Tooltip.create(Component.literal("Stack & sort companion's inventory")))
                    .build());
            
            // Button 2: Equip
            addRenderableWidget(Button.builder(
                    Component.literal("Equip"),
                    b -> LanrerexNetwork.CHANNEL.sendToServer(
                             new LanrerexNetwork.C2SInventoryActionPacket(entityId, 1)))
                    .bounds(rx + 60, ry + 46, 52, 18)
                    .tooltip(Tooltip.create(Component.literal("Auto-equip armor, shield & weapon from inventory")))
                    .build());
            
            // Button 3: Profile Management (orders, skin, nickname)
            addRenderableWidget(Button.builder(
                    Component.literal("Profile"),
                    b -> LanrerexNetwork.CHANNEL.sendToServer(
                             new LanrerexNetwork.C2SInventoryActionPacket(entityId, 2)))
                    .bounds(rx + 116, ry + 46, 52, 18)
                    .tooltip(Tooltip.create(Component.literal("Open Survival Co-Op Profile (Skin, Name & AI Orders)")))
                    .build());
        } else {
            // Button 1: Sort
            addRenderableWidget(Button.builder(
                    Component.literal("Sort"),
                    b -> LanrerexNetwork.CHANNEL.sendToServer(
                             new LanrerexNetwork.C2SInventoryActionPacket(entityId, 0)))
                    .bounds(leftPos + 130, topPos + 16, 39, 17)
                    .tooltip(Tooltip.create(Component.literal("Stack & sort the 36-slot companion backpack")))
                    .build());

            // Button 2: Equip
            addRenderableWidget(Button.builder(
                    Component.literal("Equip"),
                    b -> LanrerexNetwork.CHANNEL.sendToServer(
                             new LanrerexNetwork.C2SInventoryActionPacket(entityId, 1)))
                    .bounds(leftPos + 130, topPos + 34, 39, 17)
                    .tooltip(Tooltip.create(Component.literal("Auto-equip strongest armor, shield & weapon from bag")))
                    .build());
            
            // Button 3: Studio (opens the companion profile)
            addRenderableWidget(Button.builder(
                    Component.literal("§6✦ Studio"),
                    b -> LanrerexNetwork.CHANNEL.sendToServer(
                             new LanrerexNetwork.C2SInventoryActionPacket(entityId, 2)))
                    .bounds(leftPos + imageWidth + 3, topPos + 6, 62, 18)
                    .build());

            // Button 4: To Chest
            addRenderableWidget(Button.builder(
                    Component.literal("§e▣ To Chest"),
                    b -> LanrerexNetwork.CHANNEL.sendToServer(
                             new LanrerexNetwork.C2SInventoryActionPacket(entityId, 3)))
                    .bounds(leftPos + imageWidth + 3, topPos + 27, 62, 18)
                    .build());

            // Button 5: Heal / Feed
            addRenderableWidget(Button.builder(
                    Component.literal("§a❤ Heal"),
                    b -> LanrerexNetwork.CHANNEL.sendToServer(
                             new LanrerexNetwork.C2SInventoryActionPacket(entityId, 5)))
                    .bounds(leftPos + imageWidth + 3, topPos + 48, 62, 18)
                    .tooltip(Tooltip.create(Component.literal("Feed best food or apply emergency healing (+4 HP)")))
                    .build());

            // Button 6: Teleport Recall
            addRenderableWidget(Button.builder(
                    Component.literal("§b➤ Recall"),
                    b -> LanrerexNetwork.CHANNEL.sendToServer(
                             new LanrerexNetwork.C2SInventoryActionPacket(entityId, 6)))
                    .bounds(leftPos + imageWidth + 3, topPos + 69, 62, 18)
                    .tooltip(Tooltip.create(Component.literal("Teleport companion directly to your side")))
                    .build());

            // Button 7: Share loot (shift-click toggles co-op friend access)
            addRenderableWidget(Button.builder(
                    Component.literal("§d✦ Share"),
                    b -> {
                        // The shift state is read when the button is clicked, not when it is
                        // built: a plain click sends 7, a shift-click sends 8.
                        int action = 7;
                        if (Minecraft.getInstance().hasShiftDown()) {
                            action = 8;
                        }
                        LanrerexNetwork.CHANNEL.sendToServer(
                             new LanrerexNetwork.C2SInventoryActionPacket(entityId, action));
                    })
                    .bounds(leftPos + imageWidth + 3, topPos + 90, 62, 18)
                    .tooltip(Tooltip.create(Component.literal("Click: Share surplus ores & loot with nearby friends\nShift+Click: Toggle Co-Op Friend Access")))
                    .build());
        }
    }

    /**
     * Draws the screen background; the survival layout hands off to renderSurvivalVanillaBg, and
     * the compact layout paints everything with flat fills.
     */
    @Override
    public void extractBackground(GuiGraphicsExtractor gfx, int mouseX, int mouseY, float partialTick) {
        // The super call runs first so the custom panel is painted over whatever it draws.
        super.extractBackground(gfx, mouseX, mouseY, partialTick);
        
        if (menu.isSurvivalLayout()) {
            renderSurvivalVanillaBg(gfx, mouseX, mouseY);
            return;
        }

        // Every coordinate below is offset from the panel's top-left corner on screen.
        int x = leftPos;
        int y = topPos;

        // ─── Outer border + main panel ────────────────────────────────────
        gfx.fill(x - 2, y - 2, x + imageWidth + 2, y + imageHeight + 2, 0xFFD4AF37);
        // Main panel background
        gfx.fill(x,     y,     x + imageWidth,     y + imageHeight,     0xF2151822);

        // ─── Header bar ───────────────────────────────────────────────────
        gfx.fill(x, y, x + imageWidth, y + 14, 0xFF22192E);
        // Line under header
        gfx.fill(x, y + 14, x + imageWidth, y + 15, 0xFF6E5725);

        // ─── Divider above the player inventory ───────────────────────────
        gfx.fill(x + 6, y + 126, x + imageWidth - 6, y + 127, 0xFF4B3D22);

        // ─── Slot backgrounds ─────────────────────────────────────────────
        for (int i = 0; i < menu.slots.size(); i++) {
            // slot.x and slot.y are relative to the panel and mark the 16x16 item area, so
            // subtracting 1 gives the corner of an 18x18 frame.
            Slot slot = menu.slots.get(i);
            int sx = x + slot.x - 1;
            int sy = y + slot.y - 1;

            // The first six slots, the gear slots named in SLOT_HINTS, get gold borders; all
            // others get dark ones.
            int borderTopLeft = i < 6 ? 0xFF7A6129 : 0xFF0A0C12;
            int borderBotRight = i < 6 ? 0xFFB5923E : 0xFF363C4F;

            // Slot outer border (raised look)
            gfx.fill(sx,     sy,     sx + 18, sy + 18, borderBotRight);
            // The 18x18 fill is overdrawn by a 17x17 fill and then a 16x16 inner fill, leaving a
            // 1px top-left edge and a 1px bottom-right edge in different colours.
            gfx.fill(sx,     sy,     sx + 17, sy + 17, borderTopLeft);
            // Slot inner fill
            gfx.fill(sx + 1, sy + 1, sx + 17, sy + 17, 0xFF1E2230);

            // Gear slot label hint (only for empty gear slots)
            if (i < 6 && !slot.hasItem()) {
                // "§8" sets the hint's colour code; x sx + 9 centres it in the 18px frame.
                gfx.centeredText(font, "§8" + SLOT_HINTS[i], sx + 9, sy + 5, 0xFF666677);
            }
        }

        // ─── 3D Character Model Portrait ──────────────────────────────────
        int boxL = x + 45, boxT = y + 16, boxR = x + 78, boxB = y + 52;
        // One-pixel gold border around the portrait box, then a dark fill inside it.
        gfx.fill(boxL - 1, boxT - 1, boxR + 1, boxB + 1, 0xFF6E5725);
        gfx.fill(boxL, boxT, boxR, boxB, 0xFF090B10);

        LanrerexEntity bot = menu.getBot();
        if (bot != null) {
            // Scale is roughly 25 divided by the bot's height, with height floored at 0.8 and the
            // result clamped to 8..20. Height 1.8 gives 25/1.8 = 13.9, rounded to 14. Height 0.5
            // becomes 0.8, giving 31, clamped to 20. Height 4 gives 6, clamped to 8.
            float h = Math.max(0.8f, bot.getBbHeight());
            int scale = Mth.clamp(Math.round(25.0f / h), 8, 20);
            ClientGuiHooks.renderCompanionPortraitBox(gfx, boxL, boxT, boxR, boxB, scale, mouseX, mouseY, bot);
        } else {
            // Placeholder text when the menu has no bot entity on the client.
            gfx.centeredText(font, "§d✦ LINK", (boxL + boxR) / 2, boxT + 9, 0xFFFFFFFF);
            gfx.centeredText(font, "§7ON", (boxL + boxR) / 2, boxT + 20, 0xFFAAAAAA);
        }

        // ─── Status panel ─────────────────────────────────────────────────
        gfx.fill(x + 80, y + 15, x + 108, y + 53, 0xFF4B3D22);
        // Status panel has a 1px border, the same way as the portrait box; its three text rows are
        // spaced 11px apart.
        gfx.fill(x + 81, y + 16, x + 107, y + 52, 0xFF0E111A);

        // Health
        gfx.text(font, "§c❤" + menu.getDisplayHp(), x + 82, y + 18, 0xFFFFFFFF, false);
        // Armor
        gfx.text(font, "§b⛨" + menu.getDisplayArmor(), x + 82, y + 29, 0xFFFFFFFF, false);
        // Food
        gfx.text(font, "§6✦" + menu.getDisplayFood(), x + 82, y + 40, 0xFFFFFFFF, false);
    }

    /**
     * Survival background: the vanilla frame on the left, a panel 182px to its right built from
     * texture strips, and HUD icon rows for the stats.
     */
    private void renderSurvivalVanillaBg(GuiGraphicsExtractor gfx, int mouseX, int mouseY) {
        int x = leftPos;
        int y = topPos;
        
        // 1. Draw vanilla inventory background frame from inventory.png (0,0 176x166)
        gfx.blit(RenderPipelines.GUI_TEXTURED, VANILLA_INVENTORY_TEX, x, y, 0.0f, 0.0f, 176, 166, 256, 256);
        
        // Translucent white outline around the first hotbar slot
        gfx.fill(x + 7, y + 141, x + 25, y + 142, 0x88FFFFFF);
        gfx.fill(x + 7, y + 158, x + 25, y + 159, 0x88FFFFFF);
        gfx.fill(x + 7, y + 142, x + 8, y + 158, 0x88FFFFFF);
        gfx.fill(x + 24, y + 142, x + 25, y + 158, 0x88FFFFFF);
        
        // 2. Render 3D Character Model Portrait in the player doll slot area (26,8 -> 75,78)
        LanrerexEntity bot = menu.getBot();
        if (bot != null) {
            // Portrait fills the vanilla player-doll area at a fixed scale of 30, unlike the
            // height-based scale of the compact layout.
            ClientGuiHooks.renderCompanionPortraitBox(gfx, x + 26, y + 8, x + 75, y + 78, 30, mouseX, mouseY, bot);
        }
        
        // 3. Render the companion panel to the right of the background frame
        int rx = x + 182;
        
        // draws title bar chrome
        gfx.blit(RenderPipelines.GUI_TEXTURED, VANILLA_INVENTORY_TEX, rx, y, 0.0f, 0.0f, 176, 7, 256, 256);
        
        // loops and renders repeating rows of height 4 and v=79
        for (int rowStrip = 0; rowStrip < 19; ++rowStrip) {
            // Nineteen 4px strips sampled from v 79..83 cover y + 7 to y + 83. The final blit then
            // copies v 83..166 starting at y + 83, so the panel is 166px tall, matching the frame.
            gfx.blit(RenderPipelines.GUI_TEXTURED, VANILLA_INVENTORY_TEX, rx, y + 7 + rowStrip * 4, 0.0f, 79.0f, 176, 4, 256, 256);
        }
        
        // completes the panel (recreates the bottom rows from v=83)
        gfx.blit(RenderPipelines.GUI_TEXTURED, VANILLA_INVENTORY_TEX, rx, y + 83, 0.0f, 83.0f, 176, 83, 256, 256);
        
        // 4. Render hearts, armor and food with vanilla HUD sprites
        int hp = Mth.clamp(menu.getDisplayHp(), 0, 20);
        // Each of the 10 icons stands for 2 points, so values are clamped to 0..20 to keep them
        // within the row.
        int armor = Mth.clamp(menu.getDisplayArmor(), 0, 20);
        int food = Mth.clamp(menu.getDisplayFood(), 0, 20);
        
        // Icon i is full when i*2+1 < value, half when equal, and otherwise left at its base
        // sprite. For hp 7, icons 0, 1 and 2 (thresholds 1, 3, 5) are full, icon 3 (threshold 7)
        // is half, and icons 4..9 show only the container.
        for (int i = 0; i < 10; ++i) {
            // Health row
            int hx = rx + 8 + i * 8;
            int hy = y + 20;
            
            gfx.blitSprite(RenderPipelines.GUI_TEXTURED, HEART_CONTAINER_SPRITE, hx, hy, 9, 9);
            
            if (i * 2 + 1 < hp) {
                gfx.blitSprite(RenderPipelines.GUI_TEXTURED, HEART_FULL_SPRITE, hx, hy, 9, 9);
            } else if (i * 2 + 1 == hp) {
                gfx.blitSprite(RenderPipelines.GUI_TEXTURED, HEART_HALF_SPRITE, hx, hy, 9, 9);
            }
            
            // Armor row, to the right of the hearts (only when the companion has armor)
            if (armor > 0) {
                // The hearts end at rx + 89 (last icon at rx + 80, width 9), so the armor row
                // starts just after them on the same line. Empty armor icons appear only when
                // armor > 0.
                int ax = rx + 90 + i * 8;
                if (i * 2 + 1 < armor) {
                    gfx.blitSprite(RenderPipelines.GUI_TEXTURED, ARMOR_FULL_SPRITE, ax, hy, 9, 9);
                } else if (i * 2 + 1 == armor) {
                    gfx.blitSprite(RenderPipelines.GUI_TEXTURED, ARMOR_HALF_SPRITE, ax, hy, 9, 9);
                } else {
                    gfx.blitSprite(RenderPipelines.GUI_TEXTURED, ARMOR_EMPTY_SPRITE, ax, hy, 9, 9);
                }
            }
            
            // Food Row
            int fx = rx + 8 + i * 8;
            // The food row uses the same x positions as the hearts, 12px lower, and fills left to
            // right.
            int fy = y + 32;
            
            gfx.blitSprite(RenderPipelines.GUI_TEXTURED, FOOD_EMPTY_SPRITE, fx, fy, 9, 9);
            
            if (i * 2 + 1 < food) {
                gfx.blitSprite(RenderPipelines.GUI_TEXTURED, FOOD_FULL_SPRITE, fx, fy, 9, 9);
            } else if (i * 2 + 1 == food) {
                gfx.blitSprite(RenderPipelines.GUI_TEXTURED, FOOD_HALF_SPRITE, fx, fy, 9, 9);
            }
        }
    }

    /**
     * Draws text labels at coordinates relative to the panel, the same space as titleLabelX and
     * the inventory label fields.
     */
    protected void extractLabels(GuiGraphicsExtractor gfx, int mouseX, int mouseY) {
        if (menu.isSurvivalLayout()) {
            // Restores the vanilla crafting label at 97,8, since the survival layout's title
            // position is used for it instead of the bot's title.
            gfx.text(font, net.minecraft.network.chat.Component.translatable("container.crafting"), 97, 8, 0xFF404040, false);
            String compName = menu.getDisplayNameText();
            if (menu.isDisplaySharedCoop()) {
                compName += " (Co-Op)";
            }
            // A name wider than 158px is cut to 152px plus "..", so the shortened text stays
            // within the limit.
            int maxNameW = 158;
            if (font.width(compName) > maxNameW) {
                compName = font.plainSubstrByWidth(compName, maxNameW - 6) + "..";
            }
            gfx.text(font, compName, 190, 8, 0xFF404040, false);
            gfx.text(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xFF404040, false);
            return;
        }

        // ── Truncate the header so it fits the panel width ──
        String coopBadge = menu.isDisplaySharedCoop() ? " §d[Co-Op]" : "";
        // Header combines name, level, role and the optional co-op badge, with colour codes
        // between the parts.
        String header = "§6✦ " + menu.getDisplayNameText()
                + " §7[Lv." + menu.getDisplayLevel()
                + " §e" + menu.getDisplayRole() + "§7]" + coopBadge;
        // For the 176px compact panel this gives 162px of header space.
        int maxHeaderWidth = imageWidth - 14;
        if (font.width(header) > maxHeaderWidth) {
            // Removes one character at a time until the header plus ".." fits, but never goes
            // below 4 characters, so a very narrow width can still leave it over the limit.
            while (header.length() > 4 && font.width(header + "..") > maxHeaderWidth) {
                header = header.substring(0, header.length() - 1);
                // Never leave a dangling formatting code prefix
                if (header.endsWith("\u00A7")) {
                    // Drops a trailing section sign so the cut never leaves half of a colour code
                    // that would apply to the appended dots.
                    header = header.substring(0, header.length() - 1);
                }
            }
            // Width was measured with plain ".."; the "§7" prefix only turns the dots grey.
            header = header + "§7..";
        }
        // Header text
        gfx.text(font, header, titleLabelX, titleLabelY, 0xFFFFFFFF, false);

        // "Your Inventory" label
        gfx.text(font, "§7Your Inventory", inventoryLabelX, inventoryLabelY, 0xFFCCCCCC, false);
    }

    /**
     * Delegates straight to the superclass, which drives background, widgets and labels.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor gfx, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(gfx, mouseX, mouseY, partialTick);
    }
}
