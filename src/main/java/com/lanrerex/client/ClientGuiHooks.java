/*
 * Client-side static helpers that open the companion customization, inventory and radial screens,
 * draw a companion portrait, shorten formatted text to a pixel width, and choose which companion
 * the local player means. findTargetBotClient feeds the screen-opening methods by trying, in
 * order, the crosshair entity, then a ray and view-cone search, then the best-ranked nearby
 * companion. The portrait methods share one static flag that is true only while the entity is
 * being drawn, and other code reads it through isRenderingGuiPortrait. Most entry points return
 * early when the client has no level or player.
 */
package com.lanrerex.client;

import com.lanrerex.client.voice.GeminiInteractiveVoiceEngine;
import com.lanrerex.entity.LanrerexEntity;
import com.lanrerex.network.LanrerexNetwork;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class ClientGuiHooks {

    private ClientGuiHooks() {}

    public static Screen createConfigScreen(Screen parentScreen) {
        // Opens with no companion selected, on tab 3, which the comment on
        // openCustomizationScreenTab marks as the AI tab, and keeps the parent so the screen can
        // return to it.
        return new LanrerexCustomizationScreen(parentScreen, null, 3);
    }

    /** Activo mientras se dibuja el retrato del compañero en la GUI. */
    private static boolean renderingGuiPortrait = false;

    public static boolean isRenderingGuiPortrait() {
        return renderingGuiPortrait;
    }

    /** Dibuja el retrato en el cuadro (x1,y1)-(x2,y2); la mirada sigue el cursor (mouseX/Y absolutos). */
    public static void renderCompanionPortraitBox(
            GuiGraphicsExtractor gfx,
            int x1,
            int y1,
            int x2,
            int y2,
            int scale,
            float mouseX,
            float mouseY,
            LanrerexEntity bot) {
        if (bot == null) {
            return;
        }
        // The flag is cleared in finally, so it returns to false even when drawing throws; any
        // error from the draw is dropped so the enclosing screen keeps rendering.
        renderingGuiPortrait = true;
        try {
            InventoryScreen.extractEntityInInventoryFollowsMouse(
                    gfx, x1, y1, x2, y2, scale, 0.0625f, mouseX, mouseY, bot);
        } catch (Throwable ignored) {
        } finally {
            renderingGuiPortrait = false;
        }
    }

    public static void renderCompanionPortrait(
            GuiGraphicsExtractor gfx,
            int x,
            int y,
            int scale,
            float lookX,
            float lookY,
            LanrerexEntity bot) {
        // Sizes the box from the scale with minimums, e.g. scale 10 gives halfW max(24,20)=24 and
        // boxH max(40,30)=40, so the box spans x-24..x+24 and y-40..y+6. lookX/lookY are offsets
        // turned into an absolute cursor position measured from the anchor x and the box's
        // vertical middle.
        int halfW = Math.max(24, scale * 2);
        int boxH = Math.max(40, scale * 3);
        renderCompanionPortraitBox(
                gfx,
                x - halfW,
                y - boxH,
                x + halfW,
                y + 6,
                scale,
                (float) x - lookX,
                (float) (y - boxH / 2) - lookY,
                bot);
    }

    /** Trunca por ancho en píxeles con añadido de ".." (incluye códigos §). */
    public static String truncateFormatted(Font font, String text, int maxWidthPx) {
        if (text == null || text.isEmpty() || font == null) {
            return text == null ? "" : text;
        }
        // Fast path: text that already fits is returned unchanged, without the gray ".." suffix.
        if (font.width(text) <= maxWidthPx) {
            return text;
        }
        String cur = text;
        // Drops one character at a time until the text plus ".." fits or only three characters
        // remain, so a very narrow width can still give a result wider than maxWidthPx. A trailing
        // § exposed by a cut is removed as well, so no half formatting code is left before the
        // suffix.
        while (cur.length() > 3 && font.width(cur + "..") > maxWidthPx) {
            cur = cur.substring(0, cur.length() - 1);
            if (cur.endsWith("§")) {
                cur = cur.substring(0, cur.length() - 1);
            }
        }
        // § followed by 7 is the gray color code, so the ellipsis is drawn in gray.
        return cur + "\u00a77..";
    }

    public static LanrerexEntity findTargetBotClient() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            return null;
        }

        // The crosshair entity wins outright if the player owns it, is trusted by it, or it has no
        // owner.
        if (mc.crosshairPickEntity instanceof LanrerexEntity picked && picked.isAlive()) {
            if (mc.player.getUUID().equals(picked.getOwnerUUID())
                    || picked.isTrustedBy(mc.player)
                    || picked.getOwnerUUID() == null) {
                return picked;
            }
        }

        Vec3 eye = mc.player.getEyePosition(1.0F);
        Vec3 look = mc.player.getViewVector(1.0F).normalize();
        Vec3 rayEnd = eye.add(look.scale(24.0D));
        LanrerexEntity lookedAt = null;
        double bestScore = Double.MAX_VALUE;

        // Candidates within 128 blocks: owned, trusted by a bot that has an owner, or unowned
        // within 32 blocks (1024 is 32 squared).
        List<LanrerexEntity> nearby = mc.level.getEntitiesOfClass(
                LanrerexEntity.class,
                mc.player.getBoundingBox().inflate(128.0D),
                b -> b.isAlive()
                        && (mc.player.getUUID().equals(b.getOwnerUUID())
                        || (b.getOwnerUUID() != null && b.isTrustedBy(mc.player))
                        || (b.getOwnerUUID() == null && b.distanceToSqr(mc.player) <= 1024.0D))
        );
        for (LanrerexEntity cand : nearby) {
            // The ray and cone pass only considers candidates within 24 blocks.
            if (cand.distanceToSqr(mc.player) > 24.0D * 24.0D) {
                continue;
            }
            // Unowned bots are skipped here, so they can only be returned by the fallback below.
            if (!mc.player.getUUID().equals(cand.getOwnerUUID()) && !cand.isTrustedBy(mc.player)) {
                continue;
            }
            // The hitbox is grown by 0.35 so a near miss still counts. A ray hit is scored by its
            // distance from the eye.
            Optional<Vec3> hit = cand.getBoundingBox().inflate(0.35D).clip(eye, rayEnd);
            // A direct ray hit scores its plain distance from the eye, so it beats a cone match at
            // the same distance.
            if (hit.isPresent()) {
                double d = eye.distanceTo(hit.get());
                if (d < bestScore) {
                    bestScore = d;
                    lookedAt = cand;
                }
                continue;
            }

            // Cone match for bots the ray missed: dot >= 0.972 keeps centers within about 13.6
            // degrees of the view direction. The score dist*(2-dot) adds a penalty for being
            // off-axis; at dist 10, dot 1 scores 10 and dot 0.972 scores 10.28. dist > 0.2 keeps
            // the division away from zero.
            Vec3 toCenter = cand.getBoundingBox().getCenter().subtract(eye);
            double dist = toCenter.length();
            if (dist > 0.2D && dist <= 24.0D) {
                double dot = toCenter.scale(1.0D / dist).dot(look);
                if (dot >= 0.972D) {
                    double score = dist * (2.0D - dot);
                    if (score < bestScore) {
                        bestScore = score;
                        lookedAt = cand;
                    }
                }
            }
        }
        if (lookedAt != null) {
            return lookedAt;
        }

        // Fallback with no ray or cone match: owned bots rank 0, trusted 1, unowned 2, and ties go
        // to the smaller squared distance. This returns null when nearby is empty.
        return nearby.stream()
                .min(Comparator
                        .comparingInt((LanrerexEntity b) ->
                                mc.player.getUUID().equals(b.getOwnerUUID()) ? 0
                                        : (b.getOwnerUUID() != null && b.isTrustedBy(mc.player)) ? 1 : 2)
                        .thenComparingDouble(b -> b.distanceToSqr(mc.player)))
                .orElse(null);
    }

    public static List<LanrerexEntity> listSquadCompanionsClient() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            return List.of();
        }
        // Sorted with owned bots first and then by entity id, so the order stays fixed while the
        // same bots are loaded.
        return mc.level.getEntitiesOfClass(
                        LanrerexEntity.class,
                        mc.player.getBoundingBox().inflate(128.0D),
                        b -> b.isAlive()
                                && (mc.player.getUUID().equals(b.getOwnerUUID()) || b.isTrustedBy(mc.player))
                )
                .stream()
                .sorted(Comparator
                        .comparingInt((LanrerexEntity b) -> mc.player.getUUID().equals(b.getOwnerUUID()) ? 0 : 1)
                        .thenComparingInt(Entity::getId))
                .toList();
    }

    public static void openCustomizationScreen(int entityId) {
        openCustomizationScreenTab(entityId, -1);
    }

    /** Abre el panel de un bot (IA=3). initialTab negativo usa la última pestaña en memoria. */
    public static void openCustomizationScreenTab(int entityId, int initialTab) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        // A negative id opens the AI tab with no companion selected.
        if (entityId < 0) {
            mc.setScreen(new LanrerexCustomizationScreen(null, 3));
            return;
        }
        Entity e = mc.level.getEntity(entityId);
        if (e instanceof LanrerexEntity bot) {
            // A negative initialTab reuses the tab the screen last remembered.
            int tab = initialTab >= 0 ? initialTab : LanrerexCustomizationScreen.getLastSelectedTab();
            mc.setScreen(new LanrerexCustomizationScreen(bot, tab));
            return;
        }
        // When the id does not resolve to a loaded companion, a screen opens only if the AI tab
        // was asked for; any other tab request does nothing.
        if (initialTab == 3) {
            mc.setScreen(new LanrerexCustomizationScreen(null, 3));
        }
    }

    public static void openStandaloneAiConfig() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return;
        }
        LanrerexEntity target = findTargetBotClient();
        // The target may be null, in which case the screen opens with no companion selected.
        mc.setScreen(new LanrerexCustomizationScreen(target, 3));
    }

    public static void handleAiContextPacket(LanrerexNetwork.S2CCompanionAiContextPacket pkt) {
        // Hands the server's context packet straight to the voice engine.
        GeminiInteractiveVoiceEngine.handleIncomingContext(pkt);
    }

    public static void openNearestBotGui() {
        Minecraft mc = Minecraft.getInstance();
        // Does nothing while another screen is open, so the key cannot stack screens.
        if (mc.level == null || mc.player == null || mc.screen != null) {
            return;
        }

        LanrerexEntity target = findTargetBotClient();
        if (target != null
                && (mc.player.getUUID().equals(target.getOwnerUUID()) || target.isTrustedBy(mc.player) || target.getOwnerUUID() == null)) {
            // With no suitable target, the AI tab opens with no companion instead.
            mc.setScreen(new LanrerexCustomizationScreen(target, LanrerexCustomizationScreen.getLastSelectedTab()));
        } else {
            mc.setScreen(new LanrerexCustomizationScreen(null, 3));
        }
    }

    public static void openNearestBotInventory() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || mc.screen != null) {
            return;
        }

        LanrerexEntity target = findTargetBotClient();

        // Permitir solo en Creativo/Espectador y si el bot no está en modo Survival
        if ((mc.player.isCreative() || mc.player.isSpectator()) && !(target != null && target.isSurvivalPlayerMode())) {
            int targetId = target != null ? target.getId() : -1;
            LanrerexNetwork.CHANNEL.sendToServer(
                new LanrerexNetwork.C2SInventoryActionPacket(targetId, 4)
            );
        } else {
            // Any other case only shows an overlay message and sends nothing.
            mc.player.sendOverlayMessage(Component.translatable("message.lanrerex.survival_inv_locked"));
        }
    }

    public static void openRadialMenu() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || mc.screen != null) {
            return;
        }

        // Like the other openers, this runs only when no screen is already open.
        mc.setScreen(new LanrerexRadialMenuScreen());
    }
}
