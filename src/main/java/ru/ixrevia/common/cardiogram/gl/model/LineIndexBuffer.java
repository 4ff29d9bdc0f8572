/*
 * Uploads the indices of a StripIndices pattern, sized for a grid of rows by cols vertices, into a
 * GL element array buffer. The constructor picks the narrowest index type for the vertex count.
 * fillIndices fills a direct native-order buffer of that width from the matching StripIndices
 * getter and sends it to the GPU.
 */
package ru.ixrevia.common.cardiogram.gl.model;

import android.opengl.GLES20;

import com.android.grafika.gles10.GLException;
import com.android.grafika.gles10.GlUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

public class LineIndexBuffer {
    public final int indicesPerSample;
    public final int indexCount;
    public final int indexType;
    public final int indexBytes;
    public final int rows;
    public final int cols;
    StripIndices source;

    public LineIndexBuffer(StripIndices source, int rows, int cols) {
        this.source = source;
        this.rows = rows;
        this.cols = cols;

        indicesPerSample = source.patternLength;
        indexCount = source.indexCount(rows);
        // narrowest index type able to address rows * cols vertices
        int count = rows * cols;
        // Example: 10 by 20 is 200 vertices and uses bytes; 100 by 100 is 10000 and uses shorts;
        // 300 by 300 is 90000 and uses ints.
        if (count < 0xFF) {
            indexType = GLES20.GL_UNSIGNED_BYTE;
        } else if (count < 0xFFFF) {
            indexType = GLES20.GL_UNSIGNED_SHORT;
        } else {
            indexType = GLES20.GL_UNSIGNED_INT;
        }
        // Bytes taken by one sample's pattern of indices, not by the whole buffer.
        indexBytes = source.patternLength * GlIndexSizes.bytesPerIndex(indexType);
    }

    void fillIndices(int target) throws GLException {
        Buffer buffer;
        int indexBytes;
        switch (indexType) {
            case GLES20.GL_UNSIGNED_BYTE:
                // This local is the total byte size of the buffer and shadows the per-sample
                // field.
                indexBytes = indexCount;
                ByteBuffer bb = ByteBuffer.allocateDirect(indexBytes).order(ByteOrder.nativeOrder());
                buffer = bb;
                bb.put(source.getByteIndices(rows, cols));
                break;
            case GLES20.GL_UNSIGNED_SHORT:
                indexBytes = indexCount * 2;
                ShortBuffer sb = ByteBuffer.allocateDirect(indexBytes).order(ByteOrder.nativeOrder()).asShortBuffer();
                buffer = sb;
                sb.put(source.getShortIndices(rows, cols));
                break;
            case GLES20.GL_UNSIGNED_INT:
                indexBytes = indexCount * 4;
                IntBuffer ib = ByteBuffer.allocateDirect(indexBytes).order(ByteOrder.nativeOrder()).asIntBuffer();
                buffer = ib;
                ib.put(source.getIntIndices(rows, cols));
                break;
            default:
                throw new RuntimeException("bad index type");
        }

        // put advanced the position, and GL reads from the current position, so it is rewound
        // first.
        buffer.position(0);
        // Needs a current GL context on the calling thread; the element array binding is reset to
        // zero after the upload.
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, target);
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBytes, buffer, GLES20.GL_STATIC_DRAW);
        GlUtils.checkGlError("aa line indices fill");
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
    }

    public void upload(int target) throws GLException {
        fillIndices(target);
    }
}
