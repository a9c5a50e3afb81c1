// Stand-in for Minecraft in this project: the server's recipes (plain: no recipe data is loaded).
package net.minecraft.world.item.crafting;

import java.util.Optional;

import net.minecraft.world.level.Level;

public class RecipeManager {
    public RecipeManager() {
    }

    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input, Level level) {
        // Always empty here, unlike Minecraft, which searches its loaded recipes.
        return Optional.empty();
    }
}
