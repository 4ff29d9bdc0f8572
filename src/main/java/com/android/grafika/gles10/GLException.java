package com.android.grafika.gles10;

/**
 * A GL call reported an error (glGetError). Checked, unlike android.opengl.GLException, so the
 * renderers declare where a GL failure can arise.
 */
public class GLException extends Exception {
    private final int error;

    public GLException(int error, String message) {
        super(message);
        this.error = error;
    }

    public int getError() {
        return error;
    }
}
