// Stand-in for Minecraft in this project: the effects a potion item carries.
package net.minecraft.world.item.alchemy;

import java.util.ArrayList;
import java.util.List;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffectInstance;

public record PotionContents(List<MobEffectInstance> customEffects) {
    public static final PotionContents EMPTY = new PotionContents(List.of());
    /** {custom_effects: [{id, duration, amplifier}...]}. */
    public static final Codec<PotionContents> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, PotionContents contents) {
            ListTag effects = new ListTag();
            for (MobEffectInstance effect : contents.customEffects()) {
                CompoundTag entry = new CompoundTag();
                entry.putString("id", effect.getEffect().unwrapKey().map(k -> k.identifier().toString()).orElse(""));
                entry.putInt("duration", effect.getDuration());
                entry.putInt("amplifier", effect.getAmplifier());
                effects.add(entry);
            }
            CompoundTag tag = new CompoundTag();
            tag.put("custom_effects", effects);
            return DataResult.success(NbtOps.INSTANCE.convertTo(ops, tag));
        }

        @Override
        public <T> DataResult<PotionContents> parse(DynamicOps<T> ops, T input) {
            Tag raw = ops.convertTo(NbtOps.INSTANCE, input);
            if (!(raw instanceof CompoundTag tag)) return DataResult.error(() -> "Not potion contents: " + raw);
            List<MobEffectInstance> effects = new ArrayList<>();
            ListTag list = tag.getListOrEmpty("custom_effects");
            for (int i = 0; i < list.size(); i++) {
                CompoundTag entry = list.getCompoundOrEmpty(i);
                Identifier id = Identifier.tryParse(entry.getStringOr("id", ""));
                if (id == null) continue;
                BuiltInRegistries.MOB_EFFECT.get(id).ifPresent(effect -> effects.add(
                        new MobEffectInstance(effect, entry.getIntOr("duration", 0), entry.getIntOr("amplifier", 0))));
            }
            return DataResult.success(new PotionContents(effects));
        }
    };

    /**
     * Unlike Minecraft, whose potion contents also hold a base potion and add that potion's
     * effects to getAllEffects, this stub keeps and returns only the custom effects.
     */
    public Iterable<MobEffectInstance> getAllEffects() {
        return customEffects;
    }
}
