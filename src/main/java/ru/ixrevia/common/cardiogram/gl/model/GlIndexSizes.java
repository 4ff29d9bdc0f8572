/*
 * Maps an OpenGL ES index type constant to its size in bytes, 1, 2 or 4; any other type throws
 * UnsupportedOperationException.
 */
package ru.ixrevia.common.cardiogram.gl.model;

import android.opengl.GLES20;

public class GlIndexSizes {
    public static int bytesPerIndex(int indexType) {
        switch (indexType) {
            case GLES20.GL_UNSIGNED_BYTE:
                return 1;
            case GLES20.GL_UNSIGNED_SHORT:
                return 2;
            case GLES20.GL_UNSIGNED_INT:
                return 4;
            default:
                throw new UnsupportedOperationException("Not implemented");
        }
    }
}
