// Stand-in for Minecraft in this project: a count of an item with its own data components.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.Tool;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.block.state.BlockState;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);
    /** A non-empty stack as {id, count, damage?, custom_data?}; other components are not persisted by the stand-in. */
    public static final Codec<ItemStack> CODEC = new Codec<>() {
        // Writes damage and custom_data as top-level fields, whereas Minecraft nests changed
        // components under a components key.
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemStack stack) {
            if (stack.isEmpty()) return DataResult.error(() -> "Empty item stack");
            CompoundTag tag = new CompoundTag();
            tag.putString("id", String.valueOf(BuiltInRegistries.ITEM.getKey(stack.getItem())));
            tag.putInt("count", stack.getCount());
            if (stack.isDamaged()) tag.putInt("damage", stack.getDamageValue());
            CustomData data = stack.get(DataComponents.CUSTOM_DATA);
            if (data != null) tag.put("custom_data", data.copyTag());
            return DataResult.success(NbtOps.INSTANCE.convertTo(ops, tag));
        }

        @Override
        public <T> DataResult<ItemStack> parse(DynamicOps<T> ops, T input) {
            Tag raw = ops.convertTo(NbtOps.INSTANCE, input);
            if (!(raw instanceof CompoundTag tag)) return DataResult.error(() -> "Not an item stack: " + raw);
            Identifier id = Identifier.tryParse(tag.getStringOr("id", ""));
            Item item = id == null ? null : BuiltInRegistries.ITEM.getValue(id);
            if (item == null || item == Items.AIR) return DataResult.error(() -> "Unknown item: " + tag.getStringOr("id", ""));
            ItemStack stack = new ItemStack(item, tag.getIntOr("count", 1));
            tag.getInt("damage").ifPresent(stack::setDamageValue);
            tag.getCompound("custom_data").ifPresent(c -> stack.set(DataComponents.CUSTOM_DATA, CustomData.of(c)));
            return DataResult.success(stack);
        }
    };

    private final Item item;
    private int count;
    // Own components over the item's defaults; an empty Optional marks a removed default.
    private final Map<DataComponentType<?>, Optional<Object>> patch = new HashMap<>();

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        if (this != EMPTY) this.count = count;
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    /** Takes up to amount off this stack into a new stack. */
    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack part = copyWithCount(taken);
        shrink(taken);
        return part;
    }

    public ItemStack copy() {
        if (isEmpty()) return EMPTY;
        ItemStack copy = new ItemStack(item, count);
        copy.patch.putAll(patch);
        return copy;
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) return EMPTY;
        ItemStack copy = copy();
        copy.setCount(count);
        return copy;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public boolean is(TagKey<Item> tag) {
        return tag.contains(getItem());
    }

    public ItemUseAnimation getUseAnimation() {
        return isEmpty() ? ItemUseAnimation.NONE : item.getUseAnimation(this);
    }

    // ── data components ──

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        if (isEmpty()) return null;
        Optional<Object> own = patch.get(type);
        if (own != null) return (T) own.orElse(null);
        return item.components().get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value != null ? value : fallback;
    }

    public boolean has(DataComponentType<?> type) {
        return get(type) != null;
    }

    /** Sets a component and returns the previous value. */
    public <T> T set(DataComponentType<T> type, T value) {
        if (this == EMPTY) return null;
        T old = get(type);
        if (value == null) {
            return remove(type);
        }
        if (item != null && Objects.equals(value, item.components().get(type))) {
            patch.remove(type);
        } else {
            patch.put(type, Optional.of(value));
        }
        return old;
    }

    public <T> T remove(DataComponentType<? extends T> type) {
        if (this == EMPTY) return null;
        T old = get(type);
        if (item != null && item.components().has(type)) {
            patch.put(type, Optional.empty());
        } else {
            patch.remove(type);
        }
        return old;
    }

    /** Every component value (own or default) that is an instance of the given class. */
    public <T> Stream<T> getAllOfType(Class<? extends T> type) {
        if (isEmpty()) return Stream.empty();
        Map<DataComponentType<?>, Object> all = new HashMap<>();
        for (DataComponentType<?> t : item.components().keySet()) all.put(t, item.components().get(t));
        patch.forEach((t, v) -> {
            if (v.isPresent()) all.put(t, v.get());
            else all.remove(t);
        });
        return all.values().stream().filter(type::isInstance).map(type::cast);
    }

    /** Every feature is enabled in this stand-in, so every item is. */
    public boolean isItemEnabled(FeatureFlagSet enabledFeatures) {
        return true;
    }

    // ── stacking and comparison ──

    public int getMaxStackSize() {
        return getOrDefault(DataComponents.MAX_STACK_SIZE, 1);
    }

    public boolean isStackable() {
        return getMaxStackSize() > 1 && (!isDamageableItem() || !isDamaged());
    }

    public static boolean isSameItem(ItemStack a, ItemStack b) {
        return a.is(b.getItem());
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (!a.is(b.getItem())) return false;
        if (a.isEmpty() && b.isEmpty()) return true;
        return a.patch.equals(b.patch);
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        return a == b || a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    // ── damage ──

    public boolean isDamageableItem() {
        // Ignores the unbreakable component, which in Minecraft makes a stack undamageable.
        return has(DataComponents.MAX_DAMAGE) && has(DataComponents.DAMAGE);
    }

    public int getDamageValue() {
        return Math.max(0, Math.min(getOrDefault(DataComponents.DAMAGE, 0), getMaxDamage()));
    }

    public void setDamageValue(int damage) {
        set(DataComponents.DAMAGE, Math.max(0, Math.min(damage, getMaxDamage())));
    }

    public int getMaxDamage() {
        return getOrDefault(DataComponents.MAX_DAMAGE, 0);
    }

    public boolean isDamaged() {
        return isDamageableItem() && getDamageValue() > 0;
    }

    public boolean nextDamageWillBreak() {
        return isDamageableItem() && getDamageValue() >= getMaxDamage() - 1;
    }

    /** Adds damage; the stack loses one item when the damage reaches the maximum. */
    public void hurtAndBreak(int amount, LivingEntity entity, EquipmentSlot slot) {
        // The entity and slot go unused, so there is no Unbreaking roll, no creative-player
        // exemption and no break callback, all of which Minecraft applies.
        if (!isDamageableItem() || amount <= 0) return;
        int damage = getDamageValue() + amount;
        if (damage >= getMaxDamage()) {
            // The stack that is left starts again at zero damage, whereas Minecraft leaves the new
            // damage set.
            shrink(1);
            setDamageValue(0);
        } else {
            setDamageValue(damage);
        }
    }

    // ── mining ──

    public float getDestroySpeed(BlockState state) {
        Tool tool = get(DataComponents.TOOL);
        return tool == null ? 1.0F : tool.getMiningSpeed(state);
    }

    public boolean isCorrectToolForDrops(BlockState state) {
        Tool tool = get(DataComponents.TOOL);
        return tool != null && tool.isCorrectForDrops(state);
    }

    // ── names and enchantments ──

    public Component getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        return custom != null ? custom : getItem().getName(this);
    }

    public boolean isEnchanted() {
        ItemEnchantments enchantments = get(DataComponents.ENCHANTMENTS);
        return enchantments != null && !enchantments.isEmpty();
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
