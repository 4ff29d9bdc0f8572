package com.android.grafika.gles10;

/**
 * A GL call reported an error (glGetError). Checked, unlike android.opengl.GLException, so the
 * renderers declare where a GL failure can arise.
 */
public class GLException extends Exception {

    public GLException(String message) {
        super(message);
    }
}
