// Stand-in for Minecraft's renderer (net.minecraft.client.renderer), not served by any registry: hands out vertex buffers per render type; they only count what is drawn.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    /** Records the vertices written per render type; endBatch moves them to the drawn counts. */
    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, Recorder> open = new LinkedHashMap<>();
        private final Map<RenderType, Integer> drawn = new LinkedHashMap<>();

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            return this.open.computeIfAbsent(type, t -> new Recorder());
        }

        public void endBatch(RenderType type) {
            Recorder recorder = this.open.remove(type);
            if (recorder != null) {
                this.drawn.merge(type, recorder.vertices, Integer::sum);
            }
        }

        public void endBatch() {
            for (RenderType type : this.open.keySet().toArray(new RenderType[0])) {
                this.endBatch(type);
            }
        }

        /** Vertices drawn per render type since the last clear. */
        public Map<RenderType, Integer> drawn() {
            return this.drawn;
        }

        public void clearDrawn() {
            this.drawn.clear();
        }
    }

    /** A vertex consumer that counts vertices and keeps nothing else. */
    final class Recorder implements VertexConsumer {
        int vertices;

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            this.vertices++;
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            return this;
        }
    }
}
