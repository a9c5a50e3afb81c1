// Stand-in for Minecraft in this project: the model of each block state; models are not loaded, so every block is a plain untinted cube.
package net.minecraft.client.renderer.block;

import java.util.List;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.world.level.block.state.BlockState;

public class BlockStateModelSet {
    private static final BakedQuad FACE = new BakedQuad(new BakedQuad.MaterialInfo(-1));
    private static final BlockStateModelPart CUBE = side -> side == null ? List.of() : List.of(FACE);
    private static final BlockStateModel CUBE_MODEL = (random, output) -> output.add(CUBE);

    public BlockStateModel get(BlockState state) {
        // Ignores the state: every block gets one shared cube, one untinted face quad per side.
        return CUBE_MODEL;
    }
}
