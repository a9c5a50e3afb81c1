/*
 * Lets a player summon, move, command and customize their one companion bot. Each of the three
 * interaction handlers returns early on the client and then, on the server, finds the player's bot
 * through LanrerexCommand.findForPlayer. If the bot is in another dimension, the handler refuses
 * outside Creative or, in Creative, pulls the bot across with teleportToOwnerCrossDim and keeps
 * using the returned entity. Block clicks summon or move the bot, clicks in the air step through
 * quick-mode orders stored on the item stack, and entity clicks open the studio or give attack
 * orders once friendly targets have been filtered out.
 */
package com.lanrerex.item;

import com.lanrerex.Lanrerex;
import com.lanrerex.ai.BotUtils;
import com.lanrerex.ai.tasks.MineTask;
import com.lanrerex.ai.tasks.Tasks;
import com.lanrerex.command.LanrerexCommand;
import com.lanrerex.entity.LanrerexEntity;
import com.lanrerex.network.LanrerexNetwork;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

public class CommanderWandItem extends Item {
    /**
     * Key in the stack's custom data. It holds the index into MODES of the order that the next air
     * click will run, not the mode name.
     */
    private static final String TAG_MODE = "QuickMode";
    /**
     * Cycle order for the quick modes. Each string must match a case label in use's switch,
     * because the switch dispatches on the name rather than the index.
     */
    private static final String[] MODES = {
            "GUARD",
            "FOLLOW",
            "MINE_DIAMOND",
            "CHOP_WOOD",
            "FARM",
            "STORE",
            "GIVE"
    };

    public CommanderWandItem(Properties props) {
        super(props);
    }

    // Always render the enchantment glint
    @Override
    public boolean isFoil(ItemStack stack) {
        return true;
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        Level level = ctx.getLevel();
        Player player = ctx.getPlayer();
        // With no player in the context there is no owner to look up, so the interaction is passed
        // on.
        if (player == null) return InteractionResult.PASS;

        // The client reports success without acting. Everything below runs only on the server,
        // which is what makes the ServerLevel cast valid.
        if (level.isClientSide()) return InteractionResult.SUCCESS;

        ServerLevel serverLevel = (ServerLevel) level;
        LanrerexEntity bot = LanrerexCommand.findForPlayer(serverLevel, player);

        if (player.isShiftKeyDown()) {
            // Shift + click opens Customization
            if (bot != null && player instanceof ServerPlayer sp) {
                // Outside Creative the studio opens only for a bot in the player's current
                // dimension. In Creative the bot is first brought over, and the entity returned by
                // the teleport is the one handed to the GUI.
                if (!player.isCreative() && bot.level() != serverLevel) {
                    player.sendOverlayMessage(Component.literal("§e" + bot.getName().getString() + " is in another dimension — cross-dimension access requires Creative Mode."));
                    return InteractionResult.CONSUME;
                }
                LanrerexEntity active = (player.isCreative() && bot.level() != serverLevel) ? bot.teleportToOwnerCrossDim(sp) : bot;
                LanrerexNetwork.openCustomizeGui(sp, active);
            } else {
                player.sendOverlayMessage(Component.literal("§eRight-click a block without sneaking to summon your Lanrerex Companion!"));
            }
            return InteractionResult.CONSUME;
        }

        // Target position adjacent to block face
        BlockPos clickedPos = ctx.getClickedPos();
        // Example: clicking the top face of a block at (10, 64, 5) gives (10, 65, 5) before the
        // safe-spawn adjustment.
        BlockPos spawnAt = clickedPos.relative(ctx.getClickedFace());
        BlockPos safePos = BotUtils.findSafeSpawnPos(serverLevel, spawnAt);

        if (bot == null) {
            // Summon new bot
            LanrerexEntity newBot = Lanrerex.ROAMER.get().create(serverLevel, EntitySpawnReason.SPAWN_ITEM_USE);
            if (newBot != null) {
                // Adding 0.5 to X and Z centres the bot on the block, while Y stays at the block's
                // floor.
                newBot.setPos(safePos.getX() + 0.5, safePos.getY(), safePos.getZ() + 0.5);
                newBot.setOwner(player);
                newBot.setCustomName(Component.literal("Lanrerex"));
                newBot.setCustomNameVisible(true);
                // Position, owner and name are all set before addFreshEntity, so the entity enters
                // the world already configured.
                serverLevel.addFreshEntity(newBot);

                level.playSound(null, safePos, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.0F, 1.1F);
                player.sendOverlayMessage(Component.literal(player.isCreative()
                        ? "§a✦ Summoned Lanrerex Companion! (Right-Click for Studio, [V] for Wheel)"
                        : "§a✦ Summoned Lanrerex Companion! (Shift+Right-Click with item to hand, [V] for Wheel)"));
                LanrerexCommand.sendInteractiveMenu(player, newBot);
            }
        } else {
            // Already summoned. Outside Creative, order it to sprint to the location
            if (!player.isCreative()) {
                if (bot.level() != serverLevel) {
                    player.sendOverlayMessage(Component.literal("§e" + bot.getName().getString() + " is in another dimension — cross-dimension teleport requires Creative Mode."));
                    return InteractionResult.CONSUME;
                }
                // The move is queued as a task, so the bot travels there rather than being
                // teleported, and the chime plays at the player instead of at the destination.
                bot.giveTask(Tasks.gotoPos(safePos, false, true));
                level.playSound(null, player.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.7F, 1.3F);
                player.sendOverlayMessage(Component.literal("§a➤ Ordered " + bot.getName().getString() + " to sprint to " + safePos.toShortString()));
            } else {
                // In Creative mode, instantly snap them back to clicked position
                if (bot.level() != serverLevel && player instanceof ServerPlayer sp) {
                    bot = bot.teleportToOwnerCrossDim(sp);
                }
                // Before the teleport, the bot leaves any vehicle, its escort boat and elytra
                // helpers are ended, and its fall distance is cleared so an earlier fall does not
                // carry over to the new spot.
                if (bot.isPassenger()) bot.stopRiding();
                bot.getMobilityEngine().cleanupEscortBoat(bot);
                bot.getMobilityEngine().stopElytraWingman(bot);
                bot.resetFallDistance();
                bot.teleportTo(safePos.getX() + 0.5, safePos.getY(), safePos.getZ() + 0.5);
                // Navigation and movement are stopped after the teleport so the bot does not
                // resume a path toward its old target.
                bot.getNavigation().stop();
                bot.haltMovement(); // reset state cleanly
                level.playSound(null, safePos, SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 0.8F, 1.2F);
                player.sendOverlayMessage(Component.literal("§b✦ Teleported " + bot.getName().getString() + " to " + safePos.toShortString()));
            }
        }

        return InteractionResult.CONSUME;
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);

        if (level.isClientSide()) return InteractionResult.SUCCESS;

        ServerLevel serverLevel = (ServerLevel) level;
        LanrerexEntity bot = LanrerexCommand.findForPlayer(serverLevel, player);
        if (bot == null) {
            player.sendOverlayMessage(Component.literal("§cNo companion found! Right-click the ground with this wand to summon one."));
            return InteractionResult.CONSUME;
        }
        if (bot.level() != serverLevel) {
            if (!player.isCreative()) {
                player.sendOverlayMessage(Component.literal("§e" + bot.getName().getString() + " is in another dimension — cross-dimension recall requires Creative Mode."));
                return InteractionResult.CONSUME;
            }
            // Creative mode: bring the companion across dimensions
            if (player instanceof ServerPlayer sp) {
                bot = bot.teleportToOwnerCrossDim(sp);
            }
        }

        if (player.isShiftKeyDown()) {
            // Open the customization studio
            if (player instanceof ServerPlayer sp) {
                LanrerexNetwork.openCustomizeGui(sp, bot);
            }
            return InteractionResult.CONSUME;
        }

        // Cycle Quick Modes
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        int modeIdx = tag.getIntOr(TAG_MODE, 0);
        // floorMod brings any stored value into the range 0 to 6, including negative or too-large
        // ones. For example, -1 becomes 6 (GIVE) and 9 becomes 2 (MINE_DIAMOND).
        modeIdx = Math.floorMod(modeIdx, MODES.length);
        String activeMode = MODES[modeIdx];

        // Increment for next click
        int nextMode = (modeIdx + 1) % MODES.length;
        CustomData.update(DataComponents.CUSTOM_DATA, stack, t -> t.putInt(TAG_MODE, nextMode));

        // Execute current mode command
        switch (activeMode) {
            case "GUARD":
                bot.giveTask(Tasks.guard());
                player.sendOverlayMessage(Component.literal("§b⚔ Order: Bodyguard Mode"));
                break;
            case "FOLLOW":
                bot.giveTask(Tasks.follow());
                player.sendOverlayMessage(Component.literal("§a➤ Order: Follow Me"));
                break;
            case "MINE_DIAMOND":
                bot.giveTask(new MineTask(MineTask.TargetOre.DIAMOND, 16));
                player.sendOverlayMessage(Component.literal("§b⛏ Order: Mine 16x Diamonds"));
                break;
            case "CHOP_WOOD":
                bot.giveTask(Tasks.chop(32));
                player.sendOverlayMessage(Component.literal("§6⛏ Order: Chop 32x Logs"));
                break;
            case "FARM":
                bot.giveTask(Tasks.farm(32));
                player.sendOverlayMessage(Component.literal("§e☘ Order: Harvest & Replant Crops"));
                break;
            case "STORE":
                bot.giveTask(Tasks.store());
                player.sendOverlayMessage(Component.literal("§d▣ Order: Store Loot in Chest"));
                break;
            case "GIVE":
                bot.giveTask(Tasks.give());
                player.sendOverlayMessage(Component.literal("§a★ Order: Deliver Loot to Me"));
                break;
        }

        level.playSound(null, player.blockPosition(), SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 0.6F, 1.3F);
        return InteractionResult.CONSUME;
    }

    @Override
    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        if (player.level().isClientSide()) return InteractionResult.SUCCESS;
        ServerLevel serverLevel = (ServerLevel) player.level();

        // If targeting the companion entity itself: open Studio GUI
        if (target instanceof LanrerexEntity clickedBot) {
            // A companion with no owner UUID can be opened by anyone; an owned one only by players
            // it trusts.
            if (clickedBot.getOwnerUUID() != null && !clickedBot.isTrustedBy(player)) {
                player.sendOverlayMessage(Component.literal("§cThis companion belongs to another player."));
                return InteractionResult.CONSUME;
            }
            if (player instanceof ServerPlayer sp) {
                LanrerexNetwork.openCustomizeGui(sp, clickedBot);
            }
            return InteractionResult.CONSUME;
        }

        // Friendly combat guard: do not allow the companion to attack the player or the player's own pets
        if (target == player || (target instanceof OwnableEntity ownable && ownable.getOwnerReference() != null && player.getUUID().equals(ownable.getOwnerReference().getUUID()))) {
            player.sendOverlayMessage(Component.literal("§eProtected friendly pet/ally — attack order ignored."));
            return InteractionResult.CONSUME;
        }

        // Attack clicked entity!
        LanrerexEntity bot = LanrerexCommand.findForPlayer(serverLevel, player);
        // Without a bot there is nobody to command, so the click passes on to normal entity
        // interaction.
        if (bot == null) return InteractionResult.PASS;

        // Prevent companion from attacking other friendly companions or trusted players
        if (bot.isAlliedTo(target) || (target instanceof Player targetPlayer && bot.isTrustedBy(targetPlayer))) {
            player.sendOverlayMessage(Component.literal("§eCannot order companion to attack a trusted ally or teammate!"));
            return InteractionResult.CONSUME;
        }

        if (bot.level() != serverLevel) {
            if (!player.isCreative()) {
                player.sendOverlayMessage(Component.literal("§e" + bot.getName().getString() + " is in another dimension — cross-dimension attack recall requires Creative Mode."));
                return InteractionResult.CONSUME;
            }
            if (player instanceof ServerPlayer sp) {
                bot = bot.teleportToOwnerCrossDim(sp);
            }
        }

        // The order carries the target entity itself, so the bot attacks that specific mob or
        // player rather than the position where it was clicked.
        bot.giveTask(Tasks.attackEntity(target));
        player.sendOverlayMessage(Component.literal("§c⚔ Ordered companion to attack " + target.getName().getString() + "!"));
        return InteractionResult.CONSUME;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay tooltipDisplay, Consumer<Component> tooltipAdder, TooltipFlag flag) {
        // Four tooltip lines, each styled in its own colour. Their text comes from the translation
        // keys, so wording changes belong in the language files.
        tooltipAdder.accept(Component.translatable("tooltip.lanrerex.commander_wand.1").withStyle(ChatFormatting.GOLD));
        tooltipAdder.accept(Component.translatable("tooltip.lanrerex.commander_wand.2").withStyle(ChatFormatting.AQUA));
        tooltipAdder.accept(Component.translatable("tooltip.lanrerex.commander_wand.3").withStyle(ChatFormatting.GREEN));
        tooltipAdder.accept(Component.translatable("tooltip.lanrerex.commander_wand.4").withStyle(ChatFormatting.RED));
    }
}
