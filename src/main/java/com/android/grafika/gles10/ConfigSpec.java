/*
 * Accumulates EGL attribute key/value pairs for config selection, turns them into the
 * EGL_NONE-terminated array that eglChooseConfig takes, and wraps each matching config in an
 * EglConfigInfo. The setters only append to the attributes list, so calls chain and their order
 * sets the order of the array. toString builds its text from the attributes sorted by key, which
 * ConfigCache uses as its cache key.
 */
package com.android.grafika.gles10;

import android.opengl.EGL14;
import android.opengl.EGLExt;
import android.os.Build;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

public class ConfigSpec {

    /**
     * Kept in insertion order; nothing removes or merges entries, so setting the same key twice
     * leaves both pairs in the array.
     */
    final List<Attribute> attributes = new ArrayList<>();
    private int glesVersion;
    private boolean recordable;

    /**
     * Orders by key only, so sorting keeps pairs with equal keys in insertion order, because
     * Collections.sort is stable.
     */
    private class Attribute implements Comparable<Attribute> {
        final int key;
        final int value;

        public Attribute(int key, int value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public int compareTo(Attribute other) {
            return Integer.compare(this.key, other.key);
        }
    }

    public ConfigSpec() {
    }

    /**
     * Defaults to setSurfaceType(4) (a window surface) and no transparency. The recordable attribute is added only
     * when requested.
     */
    public ConfigSpec(ColorFormat colorFormat, boolean recordable, int glesVersion) {
        setGlesVersion(glesVersion);
        setSurfaceType(4);
        setTransparent(false);
        setColorFormat(colorFormat);
        if (recordable) {
            setRecordable(true);
        }
    }

    public static ConfigSpec create(int glesVersion, boolean recordable) {
        return new ConfigSpec(ColorFormat.RGB_444, recordable, glesVersion);
    }

    public ConfigSpec setColorFormat(ColorFormat colorFormat) {
        // NONE adds no size attributes at all.
        if (colorFormat != ColorFormat.NONE) {
            addAttribute(EGL10.EGL_RED_SIZE, colorFormat.redSize);
            addAttribute(EGL10.EGL_GREEN_SIZE, colorFormat.greenSize);
            addAttribute(EGL10.EGL_BLUE_SIZE, colorFormat.blueSize);
            addAttribute(EGL10.EGL_ALPHA_SIZE, colorFormat.alphaSize);
        }
        return this;
    }

    public ConfigSpec setGlesVersion(int glesVersion) {
        this.glesVersion = glesVersion;
        // The ES3 bit is requested only from API 18, where EGLExt exists. Below that a request for
        // 3 falls back to the ES2 bit, and versions below 2 add no renderable type.
        if (glesVersion >= 3 && Build.VERSION.SDK_INT >= 18) {
            addAttribute(EGL10.EGL_RENDERABLE_TYPE, EGLExt.EGL_OPENGL_ES3_BIT_KHR);
        } else if (glesVersion >= 2) {
            addAttribute(EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT);
        }
        return this;
    }

    public ConfigSpec setRecordable(boolean recordable) {
        if (recordable) {
            this.recordable = true;
            // EGL_RECORDABLE_ANDROID
            addAttribute(0x3142, 1);
        }
        return this;
    }

    public ConfigSpec addAttribute(int key, int value) {
        attributes.add(new Attribute(key, value));
        return this;
    }

    public ConfigSpec setSurfaceType(int surfaceType) {
        return addAttribute(EGL10.EGL_SURFACE_TYPE, surfaceType);
    }

    public ConfigSpec setTransparent(boolean transparent) {
        return addAttribute(EGL10.EGL_TRANSPARENT_TYPE, transparent ?
                EGL10.EGL_TRANSPARENT_RGB : EGL10.EGL_NONE);
    }

    public List<EglConfigInfo> chooseConfigs(EGL10 egl, EGLDisplay display,
                                             ConfigAttributeReader attributeReader) {
        int[] num_config = new int[1];
        int[] attrib = toAttribList();
        // The first call passes a null array only to learn how many configs match; the second
        // fills an array of exactly that size.
        egl.eglChooseConfig(display, attrib, null, 0, num_config);
        int numConfigs = num_config[0];
        // A no-match result is null, never an empty list, and callers test for null.
        if (numConfigs <= 0) {
            return null;
        }
        EGLConfig[] configs = new EGLConfig[numConfigs];
        egl.eglChooseConfig(display, attrib, configs, numConfigs, num_config);
        List<EglConfigInfo> result = new ArrayList<>();
        for (int i = 0; i < numConfigs; i++) {
            EGLConfig config = configs[i];
            result.add(new EglConfigInfo(attributeReader, config));
        }
        return result;
    }

    public int getGlesVersion() {
        return glesVersion;
    }

    public boolean isRecordable() {
        return recordable;
    }

    public int[] toAttribList() {
        // Two slots per pair plus the EGL_NONE terminator: three attributes give 7 ints, and an
        // empty spec gives only the terminator.
        int[] result  = new int[attributes.size()*2 + 1];
        for (int i = 0; i < attributes.size(); i++) {
            Attribute attr = attributes.get(i);
            result[i * 2] = attr.key;
            result[i * 2 + 1] = attr.value;
        }
        result[result.length-1] = EGL10.EGL_NONE;
        return result;
    }

    public String toString() {
        // Sorts the shared list in place, so after toString the array from toAttribList also
        // follows key order.
        Collections.sort(attributes);
        StringBuilder builder = new StringBuilder();
        builder.append("ConfigSpec{");
        for (Attribute attr : attributes) {
            // Each pair prints in hex, so the recordable pair with key 0x3142 and value 1 prints
            // as "3142,1;".
            builder.append(Integer.toHexString(attr.key)).append(",")
                    .append(Integer.toHexString(attr.value)).append(";");
        }
        builder.append("}");
        return builder.toString();
    }
}
