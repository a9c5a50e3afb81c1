// Stand-in for Minecraft in this project: a player entity with profile, inventory, abilities and food.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionHand;
import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import org.jetbrains.annotations.Nullable;

import java.util.OptionalInt;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    protected FoodData foodData = new FoodData();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    /** The open menu; null when only the player's own inventory is shown. */
    @Nullable public AbstractContainerMenu containerMenu;

    public Player(Level level, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        this.uuid = gameProfile.id();
    }

    public static AttributeSupplier.Builder createAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.ATTACK_DAMAGE, 1.0).add(Attributes.MOVEMENT_SPEED, 0.1)
                .add(Attributes.ATTACK_SPEED).add(Attributes.ATTACK_KNOCKBACK);
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    @Override
    public Component getName() {
        return Component.literal(gameProfile.name());
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public FoodData getFoodData() {
        return foodData;
    }

    public ItemCooldowns getCooldowns() {
        return cooldowns;
    }

    public abstract boolean isCreative();

    @Override
    public abstract boolean isSpectator();

    /** A creative player goes through a portal at once. */
    @Override
    public int getPortalWaitTime() {
        return isCreative() ? 1 : super.getPortalWaitTime();
    }

    public PermissionSet permissions() {
        return PermissionSet.NO_PERMISSIONS;
    }

    @Override
    public HumanoidArm getMainArm() {
        return HumanoidArm.RIGHT;
    }

    public void sendSystemMessage(Component message) {
    }

    /** Shows the text above the hotbar. */
    public void sendOverlayMessage(Component message) {
    }

    public OptionalInt openMenu(@Nullable MenuProvider provider) {
        return OptionalInt.empty();
    }

    public void closeContainer() {
        if (containerMenu != null) {
            containerMenu.removed(this);
        }
        containerMenu = null;
    }

    @Nullable
    public ItemEntity drop(ItemStack stack, boolean randomly) {
        return drop(stack, randomly, false);
    }

    /** Throws the stack from eye height in the look direction. */
    @Nullable
    public ItemEntity drop(ItemStack stack, boolean randomly, boolean includeThrower) {
        if (stack.isEmpty()) {
            return null;
        }
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        item.setPickUpDelay(40);
        item.setDeltaMovement(getLookAngle().scale(0.3));
        if (!level().isClientSide()) {
            level().addFreshEntity(item);
        }
        return item;
    }

    public void causeFoodExhaustion(float amount) {
        if (!abilities.invulnerable && !level().isClientSide()) {
            foodData.addExhaustion(amount);
        }
    }

    /**
     * Always true here, while Minecraft returns false for a teammate whose team disallows friendly
     * fire.
     */
    public boolean canHarmPlayer(Player other) {
        return true;
    }

    @Override
    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        return super.isInvulnerableTo(level, source) || abilities.invulnerable
                && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    @Override
    public void tick() {
        super.tick();
        if (level() instanceof ServerLevel sl) {
            foodData.tick(sl, this);
            // Item entities the player touches go into the inventory, as much as fits.
            if (isAlive() && !isSpectator()) {
                // Pickup ignores an item's owner target and sends no pickup animation or
                // statistic, unlike Minecraft's item pickup.
                for (ItemEntity item : sl.getEntitiesOfClass(ItemEntity.class, getBoundingBox().inflate(1.0, 0.5, 1.0),
                        e -> !e.isRemoved() && !e.getItem().isEmpty() && !e.hasPickUpDelay())) {
                    ItemStack stack = item.getItem();
                    inventory.add(stack);
                    if (stack.isEmpty()) {
                        item.discard();
                    }
                }
            }
        }
    }

    /** A dead player stays in the level until respawned. */
    @Override
    protected void tickDeath() {
        deathTime++;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        ValueOutput.TypedOutputList<ItemStack> items = output.list("Inventory", ItemStack.CODEC);
        // Slot numbers go into a comma list in the same order as the saved stacks, so stacks in
        // slots 2 and 7 save as "2,7"; Minecraft instead stores a Slot byte in each list entry, so
        // these saves differ in format. The selected slot is left out because its stack is the
        // main-hand item, which readAdditionalSaveData takes back from the equipment.
        StringBuilder slots = new StringBuilder();
        for (int i = 0; i < Inventory.INVENTORY_SIZE; i++) {
            ItemStack s = inventory.getItem(i);
            if (!s.isEmpty() && i != inventory.getSelectedSlot()) {
                items.add(s);
                slots.append(slots.length() == 0 ? "" : ",").append(i);
            }
        }
        output.putString("InventorySlots", slots.toString());
        output.putInt("SelectedItemSlot", inventory.getSelectedSlot());
        // Only food level and saturation are saved here, while Minecraft also saves the food tick
        // timer and exhaustion.
        output.putInt("foodLevel", foodData.getFoodLevel());
        output.putFloat("foodSaturationLevel", foodData.getSaturationLevel());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // the main hand read above is the saved selected slot's stack: it goes into that slot, not the one selected before
        ItemStack held = getItemBySlot(EquipmentSlot.MAINHAND);
        setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        inventory.setSelectedSlot(input.getIntOr("SelectedItemSlot", 0));
        inventory.setItem(inventory.getSelectedSlot(), held);
        // A missing or empty slot string splits into one empty element, so the isEmpty check below
        // skips such an entry instead of letting parseInt throw; stacks past the end of the slot
        // list are dropped.
        String[] slots = input.getStringOr("InventorySlots", "").split(",");
        int i = 0;
        for (ItemStack s : input.listOrEmpty("Inventory", ItemStack.CODEC)) {
            if (i < slots.length && !slots[i].isEmpty()) {
                inventory.setItem(Integer.parseInt(slots[i]), s);
            }
            i++;
        }
        foodData.setFoodLevel(input.getIntOr("foodLevel", 20));
        foodData.setSaturation(input.getFloatOr("foodSaturationLevel", 5.0F));
    }

    /** Right-click on an entity: the entity reacts first, else the held item acts on a living target. */
    public InteractionResult interactOn(Entity entity, InteractionHand hand) {
        // There is no spectator check here, while Minecraft lets a spectator only open the
        // entity's menu and then passes; Minecraft also restores the held count for a creative
        // player after the item acts.
        InteractionResult result = entity.interact(this, hand);
        if (result != InteractionResult.PASS) {
            return result;
        }
        ItemStack stack = getItemInHand(hand);
        if (!stack.isEmpty() && entity instanceof LivingEntity living) {
            return stack.getItem().interactLivingEntity(stack, this, living, hand);
        }
        return InteractionResult.PASS;
    }
}
