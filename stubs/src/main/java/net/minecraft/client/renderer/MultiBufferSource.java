// Stand-in for Minecraft in this project: hands out a vertex consumer per render type; counts what is drawn, draws nothing.
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.Map;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.QuadInstance;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import org.joml.Matrix4f;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, CountingConsumer> open = new HashMap<>();
        private final Map<RenderType, Integer> drawnVertices = new HashMap<>();

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            return open.computeIfAbsent(type, t -> new CountingConsumer());
        }

        /** Ends the batch of that type: its vertices count as drawn. */
        public void endBatch(RenderType type) {
            CountingConsumer consumer = open.remove(type);
            if (consumer != null) {
                // Nothing is drawn: the batch's vertices add to that type's running total, and a
                // type with no open buffer is skipped.
                drawnVertices.merge(type, consumer.vertices, Integer::sum);
            }
        }

        /** Stand-in: vertices drawn so far per render type. */
        public Map<RenderType, Integer> drawnVertices() {
            return drawnVertices;
        }
    }

    /** Counts vertices (a quad counts four). */
    final class CountingConsumer implements VertexConsumer {
        int vertices;

        @Override
        public VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) {
            vertices++;
            return this;
        }

        @Override
        public VertexConsumer setColor(float red, float green, float blue, float alpha) {
            return this;
        }

        @Override
        public VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
            return this;
        }

        @Override
        public VertexConsumer setLineWidth(float width) {
            return this;
        }

        @Override
        public void putBakedQuad(PoseStack.Pose pose, BakedQuad quad, QuadInstance instance) {
            // Adds four without reading the quad; Minecraft writes its vertices.
            vertices += 4;
        }
    }
}
