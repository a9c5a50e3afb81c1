// Stand-in for Minecraft in this project: an entity's current value of one attribute.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

/** Holds the base value (no modifiers are applied to entities here); the value is clamped to the attribute's range. */
public class AttributeInstance {
    private final Holder<Attribute> attribute;
    private double baseValue;

    public AttributeInstance(Holder<Attribute> attribute, double baseValue) {
        this.attribute = attribute;
        this.baseValue = baseValue;
    }

    public Holder<Attribute> getAttribute() {
        return attribute;
    }

    public double getBaseValue() {
        return baseValue;
    }

    /**
     * Unlike Minecraft, nothing is marked dirty or notified here.
     */
    public void setBaseValue(double value) {
        this.baseValue = value;
    }

    public double getValue() {
        return attribute.value().sanitizeValue(baseValue);
    }
}
