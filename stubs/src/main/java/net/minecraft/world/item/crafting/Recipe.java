// Stand-in for Minecraft in this project: a recipe producing a result from an input.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;

public interface Recipe<T extends RecipeInput> {
    ItemStack assemble(T input);
}
