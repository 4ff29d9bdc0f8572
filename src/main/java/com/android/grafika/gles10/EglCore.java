package com.android.grafika.gles10;

import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * EGL display, config and context of one render thread (EGL10). Window surfaces are created
 * from it, made current and swapped through it.
 */
public class EglCore {
    /**
     * Constructor flag: ask for a GLES 3 context first and fall back to GLES 2.
     */
    public static final int FLAG_TRY_GLES3 = 0x02;
    /**
     * Constructor flag: the config must be recordable.
     */
    public static final int FLAG_RECORDABLE = 0x01;
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

    private final EGL10 egl;
    private final EGLDisplay display;
    private EGLContext context = EGL10.EGL_NO_CONTEXT;
    private EglConfigInfo configInfo;
    private List<EglConfigInfo> configs;

    /**
     * Picks the first config of the GLES 3 list (with FLAG_TRY_GLES3) or else of the GLES 2 list.
     */
    public EglCore(EGLContext sharedContext, int flags) throws CantFindGlConfigException {
        egl = (EGL10) EGLContext.getEGL();
        display = openDisplay(egl);
        boolean recordable = (flags & FLAG_RECORDABLE) != 0;
        if ((flags & FLAG_TRY_GLES3) != 0) {
            List<EglConfigInfo> list = ConfigCache.getInstance().getConfigs(ConfigSpec.create(3, recordable));
            if (list != null && !list.isEmpty()) {
                configs = list;
                configInfo = list.get(0);
                context = createContext(sharedContext, configInfo.eglConfig, 3);
            }
        }
        if (context == EGL10.EGL_NO_CONTEXT) {
            List<EglConfigInfo> list = ConfigCache.getInstance().getConfigs(ConfigSpec.create(2, recordable));
            if (list != null && !list.isEmpty()) {
                configs = list;
                configInfo = list.get(0);
                context = createContext(sharedContext, configInfo.eglConfig, 2);
            }
        }
        if (context == EGL10.EGL_NO_CONTEXT) {
            throw new CantFindGlConfigException(egl, display);
        }
    }

    /**
     * Opens a context on a config chosen before. A config that went through a Parcel has no EGL
     * handle: it is looked up again among the configs of its GLES version, by value, else by its
     * position in that list.
     */
    public EglCore(EglConfigInfo selected, int position) throws CantFindGlConfigException {
        egl = (EGL10) EGLContext.getEGL();
        display = openDisplay(egl);
        int version = selected.getGlesVersion() >= 3 ? 3 : 2;
        List<EglConfigInfo> list = ConfigCache.getInstance()
                .getConfigs(ConfigSpec.create(version, selected.isRecordable()));
        EglConfigInfo found = selected.eglConfig != null ? selected : null;
        if (found == null && list != null) {
            for (EglConfigInfo info : list) {
                if (info.equals(selected)) {
                    found = info;
                    break;
                }
            }
            if (found == null && position >= 0 && position < list.size()) {
                found = list.get(position);
            }
        }
        if (found != null) {
            context = createContext(null, found.eglConfig, version);
        }
        if (context == EGL10.EGL_NO_CONTEXT) {
            throw new CantFindGlConfigException(egl, display, selected);
        }
        configs = list;
        configInfo = found;
    }

    private static EGLDisplay openDisplay(EGL10 egl) {
        EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        egl.eglInitialize(display, new int[2]);
        return display;
    }

    private EGLContext createContext(EGLContext shared, EGLConfig config, int version) {
        int[] attribs = {EGL_CONTEXT_CLIENT_VERSION, version, EGL10.EGL_NONE};
        EGLContext created = egl.eglCreateContext(display, config,
                shared == null ? EGL10.EGL_NO_CONTEXT : shared, attribs);
        if (created == null || created == EGL10.EGL_NO_CONTEXT) {
            return EGL10.EGL_NO_CONTEXT;
        }
        return created;
    }

    /**
     * The config the context was made with.
     */
    public EglConfigInfo getConfigInfo() {
        return configInfo;
    }

    /**
     * The configs the user may choose from: those of the current GLES version.
     */
    public List<EglConfigInfo> getConfigs() {
        return configs;
    }

    /**
     * native window: a Surface, SurfaceHolder or SurfaceTexture.
     */
    public EGLSurface createWindowSurface(Object nativeWindow) {
        int[] attribs = {EGL10.EGL_NONE};
        EGLSurface surface = egl.eglCreateWindowSurface(display, configInfo.eglConfig, nativeWindow, attribs);
        if (surface == null || surface == EGL10.EGL_NO_SURFACE) {
            throw new RuntimeException("eglCreateWindowSurface: 0x" + Integer.toHexString(egl.eglGetError()));
        }
        return surface;
    }

    public void makeCurrent(EGLSurface surface) {
        if (!egl.eglMakeCurrent(display, surface, surface, context)) {
            throw new RuntimeException("eglMakeCurrent: 0x" + Integer.toHexString(egl.eglGetError()));
        }
    }

    public boolean swapBuffers(EGLSurface surface) {
        return egl.eglSwapBuffers(display, surface);
    }

    public void releaseSurface(EGLSurface surface) {
        egl.eglDestroySurface(display, surface);
    }

    /**
     * Leaves no context and surface current on this thread.
     */
    public void makeNothingCurrent() {
        egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
    }

    /**
     * Destroys the context. The display stays initialised: the cached configs keep pointing at it.
     */
    public void release() {
        if (context != EGL10.EGL_NO_CONTEXT) {
            makeNothingCurrent();
            egl.eglDestroyContext(display, context);
            context = EGL10.EGL_NO_CONTEXT;
        }
    }
}
