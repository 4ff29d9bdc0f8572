package ru.ixrevia.common.cardiogram.gl.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.opengl.GLES20;

import org.junit.Test;

/**
 * The element arrays that join the trace's vertices: a line strip of one vertex per sample, or a
 * triangle strip over the five vertices per sample of the thick line (outer pair, centre, inner
 * pair), and the index type that can address them.
 */
public class StripIndicesTest {

    @Test
    public void stripsJoinTheVerticesOfEachSampleInOrder() {
        assertArrayEquals(new int[]{0, 1, 2}, StripIndices.LINE.getIntIndices(3, 1));
        // Outer pair and inner pair of each sample; the centre vertex (2, 7, ...) is skipped.
        assertArrayEquals(new int[]{0, 1, 3, 4, 5, 6, 8, 9}, StripIndices.THICK_LINE.getIntIndices(2, 5));
        assertArrayEquals(new short[]{0, 1, 3, 4, 5, 6, 8, 9}, StripIndices.THICK_LINE.getShortIndices(2, 5));
        assertEquals(8, StripIndices.THICK_LINE.indexCount(2));

        // 50 samples of 5 vertices fit byte indices, 501 samples need shorts, 13108 need ints.
        LineIndexBuffer small = new LineIndexBuffer(StripIndices.THICK_LINE, 50, 5);
        assertEquals(GLES20.GL_UNSIGNED_BYTE, small.indexType);
        assertEquals(4, small.indexBytes);
        assertEquals(200, small.indexCount);
        LineIndexBuffer screen = new LineIndexBuffer(StripIndices.THICK_LINE, 501, 5);
        assertEquals(GLES20.GL_UNSIGNED_SHORT, screen.indexType);
        assertEquals(8, screen.indexBytes);
        assertEquals(GLES20.GL_UNSIGNED_INT, new LineIndexBuffer(StripIndices.THICK_LINE, 13108, 5).indexType);
        assertEquals(GLES20.GL_UNSIGNED_SHORT, new LineIndexBuffer(StripIndices.LINE, 501, 1).indexType);
    }

    @Test
    public void qualityLevelsPickHowTheTraceIsDrawn() {
        // Best, Good, Simple, Low, Special, Unknown; Low is the plain line strip a failed thick
        // line falls back to (FailReasonStore), anything out of range is Unknown.
        assertTrue(Preset.forIndex(0).kaaShader);
        assertSame(StripIndices.THICK_LINE, Preset.forIndex(0).layout);
        assertEquals(GLES20.GL_TRIANGLE_STRIP, Preset.forIndex(5).primitiveMode);
        assertFalse(Preset.forIndex(5).kaaShader);
        assertSame(StripIndices.LINE, Preset.forIndex(3).layout);
        assertEquals(GLES20.GL_LINE_STRIP, Preset.forIndex(3).primitiveMode);
        assertSame(Preset.forIndex(5), Preset.forIndex(9));
        assertSame(Preset.forIndex(5), Preset.forIndex(-1));
    }
}
