package com.android.grafika.gles10;

import android.opengl.GLES20;

/**
 * GL error check shared by the renderers and programs.
 */
public class GlUtils {

    /**
     * Throws when glGetError reports an error; op names the operation in the message.
     */
    public static void checkGlError(String op) throws GLException {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            throw new GLException(op + ": glError 0x" + Integer.toHexString(error));
        }
    }
}
