// Stand-in for Minecraft in this project: damage types an item is immune to.
package net.minecraft.world.item.component;

import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;

public record DamageResistant(TagKey<DamageType> types) {
    public boolean isResistantTo(DamageSource source) {
        return source.is(types);
    }
}
