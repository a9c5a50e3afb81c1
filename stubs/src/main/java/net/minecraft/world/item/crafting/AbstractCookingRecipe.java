// Stand-in for Minecraft in this project: a furnace-like recipe turning one item into a result.
package net.minecraft.world.item.crafting;

public abstract class AbstractCookingRecipe implements Recipe<SingleRecipeInput> {
}
