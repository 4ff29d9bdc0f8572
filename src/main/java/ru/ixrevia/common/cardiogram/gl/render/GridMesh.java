/*
 * Builds a static GPU mesh for grid lines: each horizontal or vertical segment becomes a
 * four-vertex quad, and all quads are joined into one triangle strip. The constructor fills direct
 * vertex and index buffers, uploads them into two VBOs and drops the CPU copies, so only the
 * buffer names are kept. Each vertex holds x, y, a depth, and a side value of -1 or 1 that feeds
 * the shader's alpha attribute. draw binds both VBOs and sets a two-float uniform recomputed from
 * zoom, and release frees the VBOs.
 */
package ru.ixrevia.common.cardiogram.gl.render;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.List;

import ru.ixrevia.common.CrashReporter;
import ru.ixrevia.common.cardiogram.gl.program.ZoomAaLineProgram;
import ru.ixrevia.common.cardiogram.gl.series.Cardiogram;

public class GridMesh {
    final float width;
    float baseY = 0;
    /**
     * Pair passed to the shader: visibility first, then threshold. updateUniforms overwrites it
     * whenever the zoom differs from lastZoom.
     */
    private final float[] uniformValues = {0.8f, 0.2f};
    float lastZoom;
    /**
     * Set by fillVertices to the full vertical-line thickness, and used as the divisor of the
     * threshold in updateUniforms.
     */
    float halfHeight;
    public final int vertexCount;
    public final int indexType;
    public final int indexCount;
    public FloatBuffer vertexBuffer;
    public Buffer indexBuffer;
    ZoomAaLineProgram shader;
    int extraIndex = 0;
    private int vertexVbo;
    private int indexVbo;

    public static class Segment {
        float x1, y1, x2, y2;

        public Segment(float x1, float y1, float x2, float y2) {
            this.x1 = x1;
            this.y1 = y1;
            this.x2 = x2;
            this.y2 = y2;
        }

        /**
         * A slope within one percent counts as horizontal. A segment 10 long with a rise of 0.05
         * passes, since 0.05 < 0.1.
         */
        public boolean isHorizontal() {
            if (y1 == y2)
                return true;
            return Math.abs(y2 - y1) < Math.abs(x2 - x1) / 100f;
        }

        public boolean isVertical() {
            if (x1 == x2)
                return true;
            return Math.abs(x2 - x1) < Math.abs(y2 - y1) / 100f;
        }
    }

    public GridMesh(Cardiogram data, List<Segment> segments, float lineWidth, float yMargin, ZoomAaLineProgram shader) {
        // Each quad has four vertices. After the first quad, every further quad adds two repeated
        // indices. So 3 segments give 12 + 4 = 16 indices, which equals 6·3 - 2.
        this.vertexCount = segments.size() * 4;
        this.indexCount = 6 * segments.size() - 2;
        width = data.getScaleY();
        baseY = yMargin;
        this.shader = shader;
        // With no segments nothing is allocated. indexType 0 makes draw return early, so the
        // negative indexCount is never used.
        if (vertexCount == 0) {
            indexType = 0;
            return;
        }
        // The narrowest fitting index type is chosen: 50 segments give 200 vertices and byte
        // indices, while 100 segments give 400 and short indices.
        if (vertexCount < 255) {
            indexType = GLES20.GL_UNSIGNED_BYTE;
            indexBuffer = ByteBuffer.allocateDirect(indexCount).order(ByteOrder.nativeOrder());
        } else if (vertexCount < 65535) {
            indexType = GLES20.GL_UNSIGNED_SHORT;
            indexBuffer = ByteBuffer.allocateDirect(indexCount * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
        } else {
            indexType = GLES20.GL_UNSIGNED_INT;
            indexBuffer = ByteBuffer.allocateDirect(indexCount * 4).order(ByteOrder.nativeOrder()).asIntBuffer();
        }
        // Sixteen bytes per vertex, four floats each.
        vertexBuffer = ByteBuffer.allocateDirect(vertexCount * 4 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        fillVertices(segments, lineWidth, data);
        // The index fill methods size their arrays from the indexBuffer field, so that field must
        // be assigned before they run.
        if (indexBuffer instanceof IntBuffer) {
            fillIntIndices(segments, (IntBuffer) indexBuffer);
        } else if (indexBuffer instanceof ShortBuffer) {
            fillShortIndices(segments, (ShortBuffer) indexBuffer);
        } else if (indexBuffer instanceof ByteBuffer) {
            fillByteIndices(segments, (ByteBuffer) indexBuffer);
        }
        indexBuffer.position(0);
        vertexBuffer.position(0);
        uploadBuffers(vertexBuffer, indexBuffer);
        // glBufferData copies the data into GL-owned storage, so the direct buffers can be dropped
        // once they are uploaded.
        vertexBuffer = null;
        indexBuffer = null;
    }

    /**
     * The quad spans x1 to x2 at height y1, with lineWidth above and below, and y2 is not read.
     * The fourth float is -1 on the top edge and 1 on the bottom edge. Depth is baseY plus 0.01,
     * set apart from vertical lines, which sit at baseY.
     */
    void writeHorizontal(Segment line, float lineWidth, float[] values, int idx) {
        int i = idx;

        float left = line.x1;
        float top = line.y1 - lineWidth;
        float right = line.x2;
        float bottom = line.y1 + lineWidth;
        float y0 = baseY + 0.01f;

        // The order top-left, top-right, bottom-left, bottom-right forms two triangles in a strip.
        values[i++] = left;
        values[i++] = top;
        values[i++] = y0;
        values[i++] = -1;

        values[i++] = right;
        values[i++] = top;
        values[i++] = y0;
        values[i++] = -1;

        values[i++] = left;
        values[i++] = bottom;
        values[i++] = y0;
        values[i++] = 1;

        values[i++] = right;
        values[i++] = bottom;
        values[i++] = y0;
        values[i] = 1;
    }

    /**
     * Java bytes are signed, but GL_UNSIGNED_BYTE reads the bit pattern as unsigned. Indices 128
     * to 254 are stored as negative bytes and still come out right.
     */
    void fillByteIndices(List<Segment> segments, ByteBuffer indexBuffer) {
        byte[] idx = new byte[this.indexBuffer.capacity()];
        int i = -1;
        byte counter = 0;
        for (int k = 0; k < 4; k++) {
            idx[++i] = counter++;
        }
        // Repeating the previous quad's last index and this quad's first index makes degenerate
        // triangles that join the quads without drawing between them. The second quad therefore
        // starts 3, 4, 4, 5, 6, 7.
        for (int k = 1; k < segments.size(); k++) {
            idx[++i] = (byte) (counter - 1);
            idx[++i] = counter;
            for (int j = 0; j < 4; j++) {
                idx[++i] = counter++;
            }
        }
        indexBuffer.position(0);
        indexBuffer.put(idx);
        indexBuffer.position(0);
    }

    /**
     * Same layout as fillByteIndices with int indices, used for 65535 vertices or more.
     */
    void fillIntIndices(List<Segment> segments, IntBuffer indexBuffer) {
        int[] idx = new int[this.indexBuffer.capacity()];
        int i = -1;
        int counter = 0;
        for (int k = 0; k < 4; k++) {
            idx[++i] = counter++;
        }
        for (int k = 1; k < segments.size(); k++) {
            idx[++i] = counter - 1;
            idx[++i] = counter;
            for (int j = 0; j < 4; j++) {
                idx[++i] = counter++;
            }
        }
        indexBuffer.position(0);
        indexBuffer.put(idx);
        indexBuffer.position(0);
    }

    /**
     * Same layout with shorts. Values up to 65534 fit because GL reads the short bit pattern as
     * unsigned.
     */
    void fillShortIndices(List<Segment> segments, ShortBuffer indexBuffer) {
        short[] idx = new short[this.indexBuffer.capacity()];
        int i = -1;
        short counter = 0;
        for (int k = 0; k < 4; k++) {
            idx[++i] = counter++;
        }
        for (int k = 1; k < segments.size(); k++) {
            idx[++i] = (short) (counter - 1);
            idx[++i] = counter;
            for (int j = 0; j < 4; j++) {
                idx[++i] = counter++;
            }
        }
        indexBuffer.position(0);
        indexBuffer.put(idx);
        indexBuffer.position(0);
    }

    /**
     * The quad spans y1 to y2 at x1, with lineWidth left and right, and x2 is not read. The fourth
     * float is -1 on the left edge and 1 on the right edge, and depth is baseY.
     */
    void writeVertical(Segment line, float lineWidth, float[] values, int idx) {
        int i = idx;

        float left = line.x1 - lineWidth;
        float bottom = line.y1;
        float right = line.x1 + lineWidth;
        float top = line.y2;
        float y0 = baseY;

        values[i++] = left;
        values[i++] = top;
        values[i++] = y0;
        values[i++] = -1;

        values[i++] = left;
        values[i++] = bottom;
        values[i++] = y0;
        values[i++] = -1;

        values[i++] = right;
        values[i++] = top;
        values[i++] = y0;
        values[i++] = 1;

        values[i++] = right;
        values[i++] = bottom;
        values[i++] = y0;
        values[i++] = 1;
    }

    /**
     * The line program must already be in use, because glUniform2fv writes to the current program.
     */
    public void draw(float controlZoom) {
        if (indexType == 0)
            return;
        updateUniforms(controlZoom);
        GLES20.glUniform2fv(shader.visibilityThresholdLocation, 1, uniformValues, 0);
        if (vertexVbo == 0)
            throw new RuntimeException("vertexVBO is 0");
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexVbo);
        // The stride is 16 bytes. Position takes the first three floats, and the side value sits
        // at byte offset 12.
        GLES20.glVertexAttribPointer(shader.positionLocation, 3, GLES20.GL_FLOAT, false, 16, 0);
        GLES20.glVertexAttribPointer(shader.alphaLocation, 1, GLES20.GL_FLOAT, false, 16, 12);
        if (indexVbo == 0)
            throw new RuntimeException("indexVBO is 0");
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexVbo);
        GLES20.glDrawElements(GLES20.GL_TRIANGLE_STRIP, indexCount, indexType, 0);
        // Unbinding leaves no buffer bound, so later client-side attribute pointers are not read
        // as offsets into these VBOs.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
    }

    void fillVertices(List<Segment> segments, float lineWidth, Cardiogram data) {
        // Horizontal lines get half of scaleY·1.25 plus lineWidth: scaleY 0.02 and lineWidth 0.01
        // give (0.025 + 0.01) / 2 = 0.0175. The field keeps twice the vertical value, which is
        // lineWidth + scaleX·1.25.
        float halfWidth = (data.getScaleY() * 2.5f * 0.5f + lineWidth) / 2;
        float halfHeight = (lineWidth + data.getScaleX() * 2.5f * 0.5f) / 2;
        this.halfHeight = halfHeight * 2;

        float[] values = new float[segments.size() * 4 * 4];
        int idx = 0;
        for (int i = 0; i < segments.size(); i++) {
            Segment line = segments.get(i);
            // A diagonal segment is reported and skipped without advancing idx, so the quads that
            // follow are packed without a gap.
            if (line.isHorizontal())
                writeHorizontal(line, halfWidth, values, idx);
            else if (line.isVertical())
                writeVertical(line, halfHeight, values, idx);
            else {
                CrashReporter.report(new RuntimeException("line is nor horizontal nor vertical"));
                continue;
            }
            idx += 16;
        }
        vertexBuffer.position(0);
        vertexBuffer.put(values);
        vertexBuffer.position(0);
    }

    /**
     * Returns the byte size of one index for the chosen type. It is valid only once indexType is
     * nonzero.
     */
    int indexTypeSize() {
        switch (indexType) {
            case GLES20.GL_UNSIGNED_BYTE:
                return 1;
            case GLES20.GL_UNSIGNED_SHORT:
                return 2;
            case GLES20.GL_UNSIGNED_INT:
                return 4;
            default:
                throw new RuntimeException("bad index type");
        }
    }

    /**
     * Both names are deleted in one call. Zeroing them makes a second release do nothing.
     */
    public void release() {
        if (vertexVbo != 0) {
            GLES20.glDeleteBuffers(2, new int[]{vertexVbo, indexVbo}, 0);
            vertexVbo = 0;
            indexVbo = 0;
        }
    }

    /**
     * A non-direct vertex buffer is first copied through its backing array into a direct one.
     */
    void uploadBuffers(FloatBuffer vertices, Buffer indices) {
        if (!vertices.isDirect()) {
            FloatBuffer b = ByteBuffer.allocateDirect(vertices.capacity() * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            b.put(vertices.array());
            b.position(0);
            vertices = b;
        }

        int[] vbos = new int[2];
        GLES20.glGenBuffers(2, vbos, 0);
        vertexVbo = vbos[0];
        indexVbo = vbos[1];

        vertices.position(0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexVbo);
        // Sizes are in bytes. The vertex limit counts floats and the index limit counts elements
        // of the index type, hence the multiplication by indexTypeSize.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertices.limit() * 4, vertices, GLES20.GL_STATIC_DRAW);

        indices.position(0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexVbo);
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, indices.limit() * indexTypeSize(), indices, GLES20.GL_STATIC_DRAW);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
    }

    /**
     * Skipped when the zoom is unchanged. threshold = 2.5·width / zoom / halfHeight, and
     * visibility = (1 - threshold) / √zoom. With width 0.02, halfHeight 0.035 and zoom 2, the
     * threshold is about 0.714 and visibility about 0.202.
     */
    void updateUniforms(float controlZoom) {
        if (controlZoom == lastZoom)
            return;
        lastZoom = controlZoom;
        float piovt = 2.5f * width / controlZoom / halfHeight;
        double visibility = (1f - piovt) / Math.sqrt(controlZoom);

        uniformValues[1] = piovt;
        uniformValues[0] = (float) visibility;
    }
}
