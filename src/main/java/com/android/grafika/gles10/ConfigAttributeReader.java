package com.android.grafika.gles10;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Reads single attributes of EGL configs on one display.
 */
public class ConfigAttributeReader {
    private final EGL10 egl;
    private final EGLDisplay display;
    private final int[] value = new int[1];

    public ConfigAttributeReader(EGL10 egl, EGLDisplay display) {
        this.egl = egl;
        this.display = display;
    }

    /**
     * Returns defaultValue when EGL cannot report the attribute.
     */
    public int getAttribute(EGLConfig config, int attribute, int defaultValue) {
        if (egl.eglGetConfigAttrib(display, config, attribute, value)) {
            return value[0];
        }
        return defaultValue;
    }
}
