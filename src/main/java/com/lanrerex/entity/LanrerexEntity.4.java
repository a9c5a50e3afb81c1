package com.lanrerex.entity;

import com.lanrerex.ai.BotBrain;
import com.lanrerex.ai.BotUtils;
import com.lanrerex.ai.MobilityFormationEngine;
import com.lanrerex.ai.RoamerTask;
import com.lanrerex.ai.SurvivalParityLogic;
import com.lanrerex.ai.path.ModdedWorldAdapter;
import com.lanrerex.ai.tasks.AttackTask;
import com.lanrerex.core.CompanionAccessPolicy;
import com.lanrerex.inventory.BotInventoryMenu;
import com.lanrerex.network.LanrerexNetwork;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.component.Consumable;
import net.minecraft.world.level.gamerules.GameRules;
import org.jetbrains.annotations.Nullable;

public class LanrerexEntity extends PathfinderMob {
    public enum Mood { NEUTRAL, HAPPY, SAD, ANGRY, FURIOUS, DEPRESSED, IN_LOVE }

    private final List<ItemStack> botInventory = new ArrayList<>();
    private boolean inventoryMenuOpen = false;
    /**
     * The currently-open inventory menu for this bot, or {@code null} if no menu is open.
     */
    @Nullable private BotInventoryMenu activeInventoryMenu = null;

    // Runtime secondary stats
    private float foodSaturation = 5.0F;
    private float foodExhaustion = 0.0F;
    private int regenTickTimer = 0;

    private ItemStack activeEatStack = ItemStack.EMPTY;
    private int activeEatTicks = 0;
    private int crouchGreetTicks = 0;
    private int lowFoodAlertCooldown = 0;
    private int survivalGreetCooldown = 0;
    private final Random rng = new Random();

    /**
     * Starts a short server-driven eating animation (one item per call).
     */
    private void beginAnimatedChewing(ItemStack singleFood) {
        this.activeEatStack = singleFood.copy();
        this.activeEatStack.setCount(1);
        Consumable cons = this.activeEatStack.get(DataComponents.CONSUMABLE);
        // Eating lasts the item's consume time but never less than 8 ticks; without a Consumable
        // component it lasts 32 ticks. For example, a consume time of 4 still gives 8 ticks.
        this.activeEatTicks = cons != null ? Math.max(8, cons.consumeTicks()) : 32;
        // The mainhand gets its own copy, so the equipped stack is a separate object from
        // activeEatStack.
        this.setItemSlot(EquipmentSlot.MAINHAND, this.activeEatStack.copy());
        this.startUsingItem(InteractionHand.MAIN_HAND);
    }

    /**
     * Vanilla-like food ticking: exhaustion → saturation → hunger, peaceful/normal/hard starvation,
     * natural regen with saturation, and a low-food alert when nothing edible is left.
     */
    private void tickSurvivalFoodAndRegen(ServerLevel level) {
        Difficulty difficulty = level.getDifficulty();
        // Each full 4.0 of exhaustion costs one saturation point, or one food point once
        // saturation is gone. Peaceful never loses food this way. Only one unit is paid per tick
        // and the rest carries over, so exhaustion 9 becomes 5, then 1 on the next tick.
        if (this.foodExhaustion > 4.0F) {
            this.foodExhaustion -= 4.0F;
            if (this.foodSaturation > 0.0F) {
                this.foodSaturation = Math.max(this.foodSaturation - 1.0F, 0.0F);
            } else if (difficulty != Difficulty.PEACEFUL) {
                this.setFood(Math.max(this.getFood() - 1, 0));
            }
        }
        // On peaceful, once every 20 ticks, food rises by 1 and health by 1 (health only if the
        // natural regeneration rule is on).
        if (difficulty == Difficulty.PEACEFUL && this.tickCount % 20 == 0) {
            if (this.getFood() < 20) {
                this.setFood(Math.min(20, this.getFood() + 1));
            }
            if (this.getHealth() > 0.0F && this.getHealth() < this.getMaxHealth()
                    && level.getGameRules().get(GameRules.NATURAL_HEALTH_REGENERATION)) {
                this.heal(1.0F);
            }
        }
        boolean natRegen = level.getGameRules().get(GameRules.NATURAL_HEALTH_REGENERATION);
        // Saturated regen applies only at 20 food. Every 10 ticks it heals amt/6 and adds amt
        // exhaustion, where amt is saturation capped at 6. Saturation 3 heals 0.5 and adds 3;
        // saturation 10 heals 1 and adds 6.
        if (natRegen && this.foodSaturation > 0.0F && this.getHealth() > 0.0F
                && this.getHealth() < this.getMaxHealth() && this.getFood() >= 20) {
            this.regenTickTimer++;
            if (this.regenTickTimer >= 10) {
                float amt = Math.min(this.foodSaturation, 6.0F);
                this.heal(amt / 6.0F);
                this.addFoodExhaustion(amt);
                this.regenTickTimer = 0;
            }
        } else if (natRegen && this.getFood() >= 18 && this.getHealth() > 0.0F
                && this.getHealth() < this.getMaxHealth()) {
            this.regenTickTimer++;
            if (this.regenTickTimer >= 80) {
                this.heal(1.0F);
                this.addFoodExhaustion(6.0F);
                this.regenTickTimer = 0;
            }
        } else if (this.getFood() <= 0) {
            this.regenTickTimer++;
            if (this.regenTickTimer >= 80) {
                if (this.getHealth() > 10.0F || difficulty == Difficulty.HARD
                        || (this.getHealth() > 1.0F && difficulty == Difficulty.NORMAL)) {
                    this.hurtServer(level, this.damageSources().starve(), 1.0F);
                }
                this.regenTickTimer = 0;
            }
        } else {
            // The three branches share one timer and only this case clears it, so ticks counted in
            // one branch carry into another.
            this.regenTickTimer = 0;
        }

        // The check runs once per second, offset by 5 ticks from the peaceful step at tick % 20 ==
        // 0.
        if (!this.isCurrentlyEatingFood() && this.tickCount % 20 == 5) {
            // The bot eats at 14 food or less, or to top up when food is below 20 and health is
            // more than 1 below max.
            boolean needHunger = this.getFood() <= 14;
            boolean needHealTopUp = this.getFood() < 20 && this.getHealth() < this.getMaxHealth() - 1.0F;
            if (needHunger || needHealTopUp) {
                boolean ate = this.consumeBestEdible();
                if (!ate) {
                    boolean hasEdible = this.botInventory.stream().anyMatch(s -> !s.isEmpty() && s.has(DataComponents.FOOD));
                    if (SurvivalParityLogic.shouldSendLowFoodAlert(true, this.getFood(), hasEdible, this.lowFoodAlertCooldown)) {
                        // After an alert, 600 ticks must pass before the next.
                        this.lowFoodAlertCooldown = 600;
                        this.msgOwner("I'm hungry and out of food! (Food " + this.getFood() + "/20)");
                        this.setSpeechBubble("Hungry! Need food (" + this.getFood() + "/20)", 100);
                    }
                }
            }
        }
    }

    /**
     * Returns false only for the listed task kinds. A null task passes every instanceof check
     * negated, so it returns true.
     */
    private static boolean isResumableTask(RoamerTask task) {
        return !(task instanceof BotBrain.EmergencyMoveTask)
                && !(task instanceof BotBrain.FleeTask)
                && !(task instanceof BotBrain.EatTask)
                && !(task instanceof BotBrain.ExploreTask)
                && !(task instanceof AttackTask);
    }

    /**
     * Consumes one edible item for the companion.
     *
     * @return true on success, false if no edible food was found.
     */
    public boolean consumeOneEdible() {
        return consumeBestEdible();
    }

    /**
     * Picks the best-scoring food in the backpack and eats one of it. In survival player mode this
     * starts the chewing animation; otherwise the food is applied at once.
     */
    public boolean consumeBestEdible() {
        // A chew already in progress counts as success, so nothing more is taken from the
        // backpack.
        if (isSurvivalPlayerMode() && isCurrentlyEatingFood()) {
            return true;
        }
        // The open menu is copied into botInventory first, so the choice sees edits made in the
        // menu.
        if (!level().isClientSide() && activeInventoryMenu != null) {
            activeInventoryMenu.syncToBot();
        }
        ItemStack bestStack = null;
        // Scores start far below any penalty, so even penalised food can win when it is the only
        // choice.
        double bestScore = -1000.0;
        for (ItemStack stack : botInventory) {
            if (stack.isEmpty() || !stack.has(DataComponents.FOOD)) continue;
            FoodProperties props = stack.get(DataComponents.FOOD);
            // At full food in survival mode, only food that can always be eaten is considered.
            if (isSurvivalPlayerMode() && getFood() >= 20 && (props == null || !props.canAlwaysEat())) {
                continue;
            }
            // Food without properties scores as nutrition 4 plus saturation 3.2.
            int nut = props != null ? props.nutrition() : 4;
            float satPts = props != null ? props.saturation() : 3.2F;
            double score = (double) nut + satPts;
            // Save golden apples for when health is low.
            if (stack.is(Items.GOLDEN_APPLE) || stack.is(Items.ENCHANTED_GOLDEN_APPLE)) {
                // A golden apple scores -50 above 9 health and +25 at 9 or below.
                if (getHealth() > 9.0F) {
                    score -= 50.0;
                } else {
                    score += 25.0;
                }
            }
            // Harmful food only when nearly starving.
            if (stack.is(Items.ROTTEN_FLESH) || stack.is(Items.SPIDER_EYE) || stack.is(Items.POISONOUS_POTATO)
                    || stack.is(Items.PUFFERFISH)) {
                // Harmful food is skipped above 3 food. At 3 or below it takes -100, so any other
                // food still wins.
                if (getFood() > 3) continue;
                score -= 100.0;
            }
            // A strict comparison keeps the earlier stack on a tie.
            if (score > bestScore) {
                bestScore = score;
                bestStack = stack;
            }
        }
        if (bestStack == null) {
            return false;
        }
        // In survival mode, food and health are not changed here; only the chewing starts.
        if (isSurvivalPlayerMode()) {
            ItemStack one = bestStack.copy();
            one.setCount(1);
            bestStack.shrink(1);
            // Emptied stacks leave the list, so botInventory holds no empty entries from eating.
            if (bestStack.isEmpty()) botInventory.remove(bestStack);
            if (activeInventoryMenu != null && !level().isClientSide()) {
                activeInventoryMenu.refreshFromBot();
            }
            beginAnimatedChewing(one);
            return true;
        }
        FoodProperties props = bestStack.get(DataComponents.FOOD);
        // Outside survival mode, nutrition is at least 4, or 6 without properties, with a flat
        // heal of 3. A food with nutrition 2 still gives 4.
        int nutrition = props != null ? Math.max(4, props.nutrition()) : 6;
        this.swingMainHand();
        bestStack.shrink(1);
        if (bestStack.isEmpty()) botInventory.remove(bestStack);
        // After the shrink, equipment that lost its last backing stack is cleared.
        reconcileEquippedInternal();
        if (activeInventoryMenu != null && !level().isClientSide()) {
            activeInventoryMenu.refreshFromBot();
        } else if (getMainHandItem().isEmpty()) {
            equipBestWeapon();
        }
        this.setFood(Math.min(20, this.getFood() + nutrition));
        this.heal(3.0F);
        this.playSound(SoundEvents.PLAYER_BURP, 0.8F, 1.0F);
        return true;
    }

    /**
     * Consumes exactly one item of the given kind from the companion backpack.
     * Returns true if an item was consumed, false if none matched.
     */
    public boolean consumeOneItem(Item item) {
        if (!level().isClientSide() && activeInventoryMenu != null) {
            activeInventoryMenu.syncToBot();
        }
        // Removal goes through the iterator so the list can change mid-loop without a
        // ConcurrentModificationException. Only the first matching stack loses one item.
        Iterator<ItemStack> it = botInventory.iterator();
        while (it.hasNext()) {
            ItemStack stack = it.next();
            if (!stack.isEmpty() && stack.is(item)) {
                stack.shrink(1);
                if (stack.isEmpty()) it.remove();
                reconcileEquippedInternal();
                if (activeInventoryMenu != null && !level().isClientSide()) {
                    activeInventoryMenu.refreshFromBot();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Drops any equipped slot whose item no longer has a backing {@link ItemStack} in
     * {@link #botInventory}. Uses {@link ItemStack#isSameItemSameComponents} so a stack that is
     * fully consumed but still equipped gets cleared. Skips the eating mainhand and
     * leaves items with matching inventory backers equipped.
     *
     * <p>No-ops while the inventory menu is open.
     */
    public void reconcileEquippedWithInventory() {
        // The internal version is still called directly by the consume methods while the menu is
        // open.
        if (inventoryMenuOpen) return;
        reconcileEquippedInternal();
    }

    private void reconcileEquippedInternal() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            // The chewing copy may have no backing stack left, so the mainhand is skipped while
            // eating to keep it from being cleared.
            if (slot == EquipmentSlot.MAINHAND && isCurrentlyEatingFood()) continue;
            ItemStack eq = this.getItemBySlot(slot);
            if (eq.isEmpty()) continue;
            // A glider stays on while flying; a temporary wingman elytra is removed otherwise.
            if (slot == EquipmentSlot.CHEST && BotUtils.isGlider(eq)) {
                if (isFallFlying()) continue;
                if (MobilityFormationEngine.isTempWingmanElytra(eq)) {
                    this.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
                    continue;
                }
            }
            boolean backed = false;
            for (ItemStack invStack : botInventory) {
                // The match ignores count, so any single matching stack backs the slot.
                if (!invStack.isEmpty() && ItemStack.isSameItemSameComponents(invStack, eq)) {
                    backed = true;
                    break;
                }
            }
            if (!backed) {
                this.setItemSlot(slot, ItemStack.EMPTY);
            }
        }
    }

    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;

        // An owned bot refuses untrusted players. The message is sent on the server only, but the
        // result is still a success.
        if (this.getOwnerUUID() != null && !isTrustedBy(player)) {
            if (!level().isClientSide()) {
                player.sendOverlayMessage(Component.literal("§cThis companion belongs to another player."));
            }
            // Every branch returns SUCCESS on the client and SUCCESS_SERVER on the server.
            return level().isClientSide() ? InteractionResult.SUCCESS : InteractionResult.SUCCESS_SERVER;
        }

        ItemStack stack = player.getItemInHand(hand);

        // Survival handling applies when the bot is in survival player mode or the player is
        // neither creative nor spectator. Only a creative or spectator player with a non-survival
        // bot reaches the code below.
        boolean survivalInteraction = isSurvivalPlayerMode()
                || (!player.isCreative() && !player.isSpectator());

        if (survivalInteraction) {
            // Crouch+RMB with item → deposit into backpack.
            if (player.isShiftKeyDown()) {
                if (!stack.isEmpty()) {
                    if (!level().isClientSide()) {
                        if (this.getOwnerUUID() == null) this.setOwner(player);
                        // Only the amount that fits is moved. The hand loses that many unless the
                        // player has instabuild.
                        int fit = getInsertableCount(stack);
                        if (fit <= 0) {
                            player.sendOverlayMessage(Component.literal("§e" + this.getName().getString() + "'s inventory is full!"));
                        } else {
                            ItemStack handed = stack.copy();
                            handed.setCount(fit);
                            addToInventory(handed);
                            if (!player.getAbilities().instabuild) {
                                stack.shrink(fit);
                            }
                            player.swing(InteractionHand.MAIN_HAND, true);
                            this.swingMainHand();
                            // Pitch varies between about 0.3 and 1.7.
                            this.playSound(SoundEvents.ITEM_PICKUP, 0.7F, (this.rng.nextFloat() - this.rng.nextFloat()) * 0.7F + 1.0F);
                            // Equipment stays untouched while the menu is open.
                            if (!isInventoryMenuOpen()) {
                                syncArmorAndOffhand();
                                if (!isCurrentlyEatingFood() && getMainHandItem().isEmpty()) {
                                    equipBestWeapon();
                                }
                            }
                            int usedSlots = countNonArmorOffhandStacks();
                            int maxSlots = CompanionAccessPolicy.maxBackpackSlots(isSurvivalPlayerMode());
                            player.sendOverlayMessage(Component.literal("§aHanded " + fit + "x " + handed.getHoverName().getString()
                                    + " §7(" + usedSlots + "/" + maxSlots + " slots)"));
                            if (handed.is(Items.DIAMOND) || handed.is(Items.EMERALD) || handed.is(Items.NETHERITE_INGOT)
                                    || handed.is(Items.TOTEM_OF_UNDYING)
                                    || BotUtils.isArmor(handed) || BotUtils.isTieredToolOrWeapon(handed)) {
                                this.triggerSituationalVoice(player.getName().getString() + " just handed you "
                                        + handed.getCount() + "x " + handed.getHoverName().getString() + "!");
                            }
                        }
                    }
                    return level().isClientSide() ? InteractionResult.SUCCESS : InteractionResult.SUCCESS_SERVER;
                }
                // Empty hand + crouch: open the customize screen.
                if (!level().isClientSide() && player instanceof ServerPlayer sp) {
                    if (this.getOwnerUUID() == null) this.setOwner(player);
                    this.crouchGreetTicks = 14;
                    LanrerexNetwork.openCustomizeGui(sp, this);
                }
                return level().isClientSide() ? InteractionResult.SUCCESS : InteractionResult.SUCCESS_SERVER;
            }

            if (stack.has(DataComponents.FOOD)) {
                FoodProperties props = stack.get(DataComponents.FOOD);
                // Hand-feeding needs no chew in progress and food below 20, unless the food can
                // always be eaten. Otherwise it falls through to the greeting.
                boolean canEatNow = !this.isCurrentlyEatingFood()
                        && (this.getFood() < 20 || (props != null && props.canAlwaysEat()));
                if (canEatNow) {
                    if (!level().isClientSide()) {
                        if (this.getOwnerUUID() == null) this.setOwner(player);
                        ItemStack one = stack.copy();
                        one.setCount(1);
                        if (!player.getAbilities().instabuild) {
                            stack.shrink(1);
                        }
                        this.changeRelationship(6);
                        this.setMood(Mood.HAPPY, 400);
                        this.beginAnimatedChewing(one);
                        this.triggerSituationalVoice(player.getName().getString() + " just gave you "
                                + one.getHoverName().getString() + " to eat!");
                    }
                    return level().isClientSide() ? InteractionResult.SUCCESS : InteractionResult.SUCCESS_SERVER;
                }
            }

            // Plain RMB: greet and show a status summary; the menu is crouch+RMB.
            if (!level().isClientSide() && player instanceof ServerPlayer sp) {
                if (this.getOwnerUUID() == null) this.setOwner(player);
                BotUtils.faceEntity(this, sp);
                this.triggerEmote(1, 45);
                this.swingMainHand();
                // Relationship gains from greeting are limited by the 120-tick cooldown.
                if (survivalGreetCooldown <= 0) {
                    survivalGreetCooldown = 120;
                    this.changeRelationship(1);
                }
                int usedSlots = countNonArmorOffhandStacks();
                int maxSlots = CompanionAccessPolicy.maxBackpackSlots(isSurvivalPlayerMode());
                String summary = SurvivalParityLogic.formatSurvivalStatusSummary(
                        getName().getString(),
                        getHealth(),
                        getMaxHealth(),
                        getFood(),
                        getArmorValue(),
                        usedSlots,
                        maxSlots,
                        getTaskName()
                );
                sp.sendOverlayMessage(Component.literal("§f" + summary));
                setSpeechBubble(
                        "HP " + (int) Math.ceil(getHealth()) + "/" + (int) Math.ceil(getMaxHealth())
                                + " | Bag " + usedSlots + "/" + maxSlots,
                        70);
            }
            return level().isClientSide() ? InteractionResult.SUCCESS : InteractionResult.SUCCESS_SERVER;
        }

        if (player.isShiftKeyDown()) {
            if (!level().isClientSide() && player instanceof ServerPlayer sp) {
                if (this.getOwnerUUID() == null) this.setOwner(player);
                LanrerexNetwork.openCustomizeGui(sp, this);
            }
            return level().isClientSide() ? InteractionResult.SUCCESS : InteractionResult.SUCCESS_SERVER;
        }

        FoodProperties creativeFoodProps = stack.get(DataComponents.FOOD);
        // Creative feeding is also allowed at full food when health is below max. The gain is at
        // least 4, capped at 20.
        if (creativeFoodProps != null && (creativeFoodProps.canAlwaysEat()
                || this.getFood() < 20 || this.getHealth() < this.getMaxHealth())) {
            if (!level().isClientSide()) {
                // A one-item copy keeps the effects correct even if the hand stack empties.
                ItemStack singleFed = stack.copyWithCount(1);
                int gain = Math.max(4, creativeFoodProps.nutrition());
                this.changeRelationship(8);
                this.setMood(Mood.HAPPY, 600);
                this.setFood(Math.min(20, this.getFood() + gain));
                this.heal(4.0F);
                this.applyFoodConsumableEffects(singleFed, false);
                this.addXp(5);
                this.playSound(SoundEvents.PLAYER_BURP, 0.9F, 1.0F);
                ((ServerLevel) level()).sendParticles(ParticleTypes.HEART, this.getX(), this.getEyeY() + 0.3, this.getZ(), 4, 0.3, 0.2, 0.3, 0.02);
                if (!player.getAbilities().instabuild) {
                    stack.shrink(1);
                }
                this.msgOwner("Thanks for the food! (" + (int) this.getHealth() + "/" + (int) this.getMaxHealth() + " HP)");
                this.triggerSituationalVoice(player.getName().getString() + " just fed you delicious food!");
            }
            return level().isClientSide() ? InteractionResult.SUCCESS : InteractionResult.SUCCESS_SERVER;
        }

        if (stack.is(Items.DIAMOND) || stack.is(Items.EMERALD)) {
            if (!level().isClientSide()) {
                this.changeRelationship(25);
                this.setMood(Mood.IN_LOVE, 1200);
                this.addXp(25);
                this.playSound(SoundEvents.EXPERIENCE_ORB_PICKUP, 1.0F, 1.2F);
                ((ServerLevel) level()).sendParticles(ParticleTypes.HAPPY_VILLAGER, this.getX(), this.getEyeY(), this.getZ(), 10, 0.4, 0.4, 0.4, 0.05);
                // Read the name before shrinking: a stack of one becomes empty.
                String giftName = stack.getHoverName().getString();
                if (!player.getAbilities().instabuild) {
                    stack.shrink(1);
                }
                this.msgOwner("Thanks! Loyalty +25 & +25 XP!");
                this.triggerSituationalVoice(player.getName().getString() + " just gifted you a precious " + giftName + "!");
            }
            return level().isClientSide() ? InteractionResult.SUCCESS : InteractionResult.SUCCESS_SERVER;
        }

        Item item = stack.getItem();
        boolean moddedWeapon = !stack.isEmpty() && ModdedWorldAdapter.getWeaponScore(stack) > 0.0;
        if (BotUtils.isTieredToolOrWeapon(stack) || BotUtils.isArmor(stack)
                || item instanceof ShieldItem || item instanceof BowItem || item instanceof CrossbowItem || moddedWeapon
                || stack.is(Items.WATER_BUCKET) || stack.is(Items.TOTEM_OF_UNDYING)) {
            if (!level().isClientSide()) {
                // A gift always moves exactly one item.
                ItemStack gift = stack.copy();
                gift.setCount(1);
                addToInventory(gift);
                if (!player.getAbilities().instabuild) {
                    stack.shrink(1);
                }
                if (!isInventoryMenuOpen()) {
                    syncArmorAndOffhand();
                    equipBestWeapon();
                }
                this.changeRelationship(6);
                this.setMood(Mood.HAPPY, 400);
                this.playSound((SoundEvent) SoundEvents.ARMOR_EQUIP_DIAMOND.value(), 1.0F, 1.0F);
                this.msgOwner("Equipped 1x " + gift.getHoverName().getString() + "!");
            }
            return level().isClientSide() ? InteractionResult.SUCCESS : InteractionResult.SUCCESS_SERVER;
        }

        // Any other item, or an empty hand, opens the customize screen.
        if (!level().isClientSide() && player instanceof ServerPlayer sp) {
            if (this.getOwnerUUID() == null) this.setOwner(player);
            LanrerexNetwork.openCustomizeGui(sp, this);
        }
        return level().isClientSide() ? InteractionResult.SUCCESS : InteractionResult.SUCCESS_SERVER;
    }

    @Override
    protected boolean considersEntityAsAlly(Entity other) {
        if (other == null) return false;
        if (other == this) return true;
        // Trusted players, the owner, bots with the same owner and pets tamed by the owner all
        // count as allies.
        if (other instanceof Player p && isTrustedBy(p)) {
            return true;
        }

        UUID myOwner = this.getOwnerUUID();
        if (myOwner != null) {
            if (myOwner.equals(other.getUUID())) return true;
            if (other instanceof LanrerexEntity otherBot && myOwner.equals(otherBot.getOwnerUUID())) {
                return true;
            }
            // An untamed pet has no owner reference and is skipped.
            if (other instanceof TamableAnimal pet
                    && pet.getOwnerReference() != null
                    && myOwner.equals(pet.getOwnerReference().getUUID())) {
                return true;
            }
        }

        return super.considersEntityAsAlly(other);
    }

    @Override
    protected int getBaseExperienceReward(ServerLevel sl) {
        // In survival player mode, the reward comes from bot level, stored XP and the
        // keepInventory rule.
        if (this.isSurvivalPlayerMode()) {
            boolean keepInv = sl.getGameRules().get(GameRules.KEEP_INVENTORY);
            return SurvivalParityLogic.computePlayerStyleExperienceReward(this.getBotLevel(), this.getXp(), keepInv);
        }
        return super.getBaseExperienceReward(sl);
    }
}
