/*
 * Memoises EGL config queries against the default display in one shared instance, keyed by the
 * spec's string form; cacheConfigs pre-fills it for a GLES 3 or GLES 2 spec.
 */
package com.android.grafika.gles10;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public class ConfigCache {
    private static final ConfigCache instance = new ConfigCache();
    private final Map<String, List<EglConfigInfo>> cache = new HashMap<>();

    public static ConfigCache getInstance() {
        return instance;
    }

    public List<EglConfigInfo> getConfigs(ConfigSpec spec) {
        String key = spec.toString();
        // The lock is not held during the EGL query, so two threads that miss on the same key may
        // both query it, and the later put wins. A cached null counts as a hit because containsKey
        // is tested, not the value.
        synchronized (this) {
            if (cache.containsKey(key)) {
                return cache.get(key);
            }
        }
        EGL10 egl= (EGL10)EGLContext.getEGL();
        EGLDisplay eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        // eglChooseConfig finds nothing on a display that was never initialised.
        egl.eglInitialize(eglDisplay, new int[2]);
        List<EglConfigInfo> result = spec.chooseConfigs(egl, eglDisplay,
                new ConfigAttributeReader(egl, eglDisplay));
        synchronized (this) {
            cache.put(key, result);
            return result;
        }
    }

    public void cacheConfigs(boolean requireGles3, boolean requireRecordable) {
        List<EglConfigInfo> configList = null;
        if (requireGles3) {
            configList = getConfigs(ConfigSpec.create(3, requireRecordable));
        }
        // GLES 2 is tried when GLES 3 was not required or when the GLES 3 query found no configs.
        if (configList == null) {
            getConfigs(ConfigSpec.create(2, requireRecordable));
        }
    }
}
