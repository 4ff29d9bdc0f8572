/*
 * Builds a diagnostic exception for when no EGL config fits. It queries the display with looser
 * and looser specs and writes each config it finds, one per line, into the description field, led
 * by the selected config when one is given.
 */
package com.android.grafika.gles10;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLDisplay;

public class CantFindGlConfigException extends Exception {
    /**
     * The report is kept here and not passed to the superclass, so getMessage returns null.
     */
    public final String description;

    public CantFindGlConfigException(EGL10 egl, EGLDisplay eglDisplay) {
        this(egl, eglDisplay, null);
    }

    public CantFindGlConfigException(EGL10 egl, EGLDisplay eglDisplay, EglConfigInfo selectedConfig) {
        ConfigSpec spec = new ConfigSpec().setGlesVersion(2)
                .setSurfaceType(4);
        // Tries progressively looser specs and keeps the first non-null list: ES2 with
        // setSurfaceType(4), ES3 with 4, plain ES2, then plain ES3.
        List<EglConfigInfo> candidateConfigs = new ConfigSpec().setGlesVersion(2).setSurfaceType(4)
                .chooseConfigs(egl, eglDisplay, new ConfigAttributeReader(egl, eglDisplay));
        // chooseConfigs returns null when nothing matches and a non-empty list otherwise, so null
        // is the only signal to try the next spec.
        if (candidateConfigs == null) {
            candidateConfigs = new ConfigSpec().setGlesVersion(3)
                    .setSurfaceType(4)
                    .chooseConfigs(egl, eglDisplay, new ConfigAttributeReader(egl, eglDisplay));
        }
        if (candidateConfigs == null) {
            candidateConfigs = new ConfigSpec().setGlesVersion(2)
                    .chooseConfigs(egl, eglDisplay, new ConfigAttributeReader(egl, eglDisplay));
        }
        if (candidateConfigs == null) {
            candidateConfigs = new ConfigSpec().setGlesVersion(3)
                    .chooseConfigs(egl, eglDisplay, new ConfigAttributeReader(egl, eglDisplay));
        }
        // When no spec matches and selectedConfig is null, the description ends up empty.
        if (candidateConfigs == null) {
            candidateConfigs = new ArrayList<>();
        }
        StringBuilder builder = new StringBuilder();
        if (selectedConfig != null) {
            builder.append("Selected");
            builder.append(selectedConfig.toString());
            builder.append("\n");
        }
        for (EglConfigInfo configInfo : candidateConfigs) {
            builder.append(configInfo.toString()).append("\n");
        }
        description = builder.toString();
    }
}
