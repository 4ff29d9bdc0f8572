package com.google.android.gles_jni;

import javax.microedition.khronos.opengles.GL;

/**
 * Test stand-in for the framework's GL object of an EGL context (com.google.android.gles_jni.GLImpl),
 * on a device without a GPU. The EGL10 interface creates one for its EGL_NO_CONTEXT constant; the real
 * class's static initializer calls a JNI method that does not exist on the JVM. The app draws through
 * GLES20, never through this object, so it carries no GL calls. See EGLImpl for why it is a class on
 * the test class path and not a Robolectric shadow.
 */
public class GLImpl implements GL {
}
