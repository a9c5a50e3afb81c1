// Stand-in for Minecraft in this project: a part of a block model: its quads per face.
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import org.jetbrains.annotations.Nullable;

public interface BlockStateModelPart {
    /** The quads on that face (null: the quads on no face). */
    List<BakedQuad> getQuads(@Nullable Direction side);
}
