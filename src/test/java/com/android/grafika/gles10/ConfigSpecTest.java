/*
 * Checks ConfigSpec against a fake EGL10 built from a dynamic proxy. It covers the attribute list
 * a spec produces and the EglConfigInfo values chooseConfigs reads back from each fake config
 * through ConfigAttributeReader. It also checks the null result when no config matches. Finally,
 * an EglConfigInfo written to a Parcel and read back loses its EGLConfig handle yet still equals
 * the original.
 */
package com.android.grafika.gles10;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;

/**
 * The EGL configs the GL cardiogram may run on: the attribute list asked for, what is read back
 * from each config found, and the config chosen in the graphics settings dialog surviving the trip
 * through a Parcel (EglCore finds it again by value).
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigSpecTest {
    /**
     * Renderable-type bits as the test uses them: a config whose mask has the ES3 bit set reports
     * GLES version 3, one with only ES2 reports 2.
     */
    private static final int ES2 = 0x4;
    private static final int ES3 = 0x40;

    @Test
    public void specAsksForTheGlesVersionWindowAndColourSizes() {
        // A GLES 3 window spec: renderable type, surface type 4, the transparency attribute, 4-bit
        // minimums for red, green and blue with no alpha, then the terminator at index 14.
        assertArrayEquals(new int[]{
                EGL10.EGL_RENDERABLE_TYPE, ES3, EGL10.EGL_SURFACE_TYPE, 4, EGL10.EGL_TRANSPARENT_TYPE, EGL10.EGL_NONE,
                EGL10.EGL_RED_SIZE, 4, EGL10.EGL_GREEN_SIZE, 4, EGL10.EGL_BLUE_SIZE, 4, EGL10.EGL_ALPHA_SIZE, 0,
                EGL10.EGL_NONE}, ConfigSpec.create(3, false).toAttribList());
        // Index 14 is where the plain list ends, so the recordable spec's extra attribute pair
        // sits at 14 and 15, ahead of its own terminator.
        int[] recordable = ConfigSpec.create(2, true).toAttribList();
        assertEquals(ES2, recordable[1]);
        assertEquals(0x3142, recordable[14]);
        assertEquals(1, recordable[15]);
        // The cache key does not depend on the order the attributes were added in.
        assertEquals(new ConfigSpec().setSurfaceType(4).setGlesVersion(2).toString(),
                new ConfigSpec().setGlesVersion(2).setSurfaceType(4).toString());
    }

    @Test
    public void chosenConfigsAreReadBackAndSurviveAParcel() throws Exception {
        Map<EGLConfig, Map<Integer, Integer>> gpu = new HashMap<>();
        EGLConfig es2 = new EGLConfig() {};
        EGLConfig es3 = new EGLConfig() {};
        // es2 has 5-6-5 colour and 16-bit depth with only the ES2 bit; es3 has 8-bit channels,
        // 24-bit depth and both bits.
        gpu.put(es2, attributes(5, 6, 5, 0, 16, ES2));
        gpu.put(es3, attributes(8, 8, 8, 8, 24, ES2 | ES3));
        EGL10 egl = fakeEgl(new EGLConfig[]{es2, es3}, gpu);

        // Both fake configs match a GLES 2 spec and come back in the fake's array order, es2
        // first.
        List<EglConfigInfo> configs = ConfigSpec.create(2, false).chooseConfigs(egl, null, new ConfigAttributeReader(egl, null));
        assertEquals(2, configs.size());
        assertEquals(2, configs.get(0).getGlesVersion());
        assertEquals(3, configs.get(1).getGlesVersion());
        // The summary carries the values the fake map holds for es3: 8-bit colour and alpha,
        // 24-bit depth and version 3.
        assertEquals("r8g8b8a8d24s0t0v3rc0tp4", configs.get(1).toSummaryString());
        // The very same instance, so the chosen config can be passed straight back to EGL.
        assertTrue(configs.get(1).eglConfig == es3);

        // Nothing matches: null, which makes EglCore try the next spec.
        EGL10 none = fakeEgl(new EGLConfig[0], gpu);
        assertNull(ConfigSpec.create(3, false).chooseConfigs(none, null, new ConfigAttributeReader(none, null)));

        Parcel parcel = Parcel.obtain();
        configs.get(1).writeToParcel(parcel, 0);
        // Rewinds so that reading starts where the write began.
        parcel.setDataPosition(0);
        EglConfigInfo back = EglConfigInfo.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // The native handle does not travel through the Parcel, yet equality holds and indexOf
        // still finds the config at index 1.
        assertNull(back.eglConfig);
        assertEquals(configs.get(1), back);
        assertEquals(1, configs.indexOf(back));
    }

    private static Map<Integer, Integer> attributes(int r, int g, int b, int a, int depth, int renderable) {
        Map<Integer, Integer> values = new HashMap<>();
        values.put(EGL10.EGL_RED_SIZE, r);
        values.put(EGL10.EGL_GREEN_SIZE, g);
        values.put(EGL10.EGL_BLUE_SIZE, b);
        values.put(EGL10.EGL_ALPHA_SIZE, a);
        values.put(EGL10.EGL_DEPTH_SIZE, depth);
        values.put(EGL10.EGL_RENDERABLE_TYPE, renderable);
        // Surface type 4 on every config matches the spec's surface type.
        values.put(EGL10.EGL_SURFACE_TYPE, 4);
        return values;
    }

    /**
     * An EGL display holding the given configs; every config matches any spec.
     */
    private static EGL10 fakeEgl(EGLConfig[] configs, Map<EGLConfig, Map<Integer, Integer>> attributes) {
        return (EGL10) Proxy.newProxyInstance(EGL10.class.getClassLoader(), new Class<?>[]{EGL10.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        // Handles both the count-only call with a null array and the call that
                        // fills an array; it copies at most args[3] configs and reports the total
                        // in args[4].
                        case "eglChooseConfig": {
                            EGLConfig[] out = (EGLConfig[]) args[2];
                            if (out != null) System.arraycopy(configs, 0, out, 0, (int) args[3]);
                            ((int[]) args[4])[0] = configs.length;
                            // An empty display reports failure, which is the case the null
                            // assertion above tests.
                            return configs.length > 0;
                        }
                        case "eglGetConfigAttrib": {
                            Integer value = attributes.get((EGLConfig) args[1]).get((Integer) args[2]);
                            // An attribute missing from the map reports failure without writing
                            // the output.
                            if (value == null) return false;
                            ((int[]) args[3])[0] = value;
                            return true;
                        }
                        default:
                            // Any other EGL call fails the test, so chooseConfigs and the reader
                            // may use only these two.
                            throw new UnsupportedOperationException(method.getName());
                    }
                });
    }
}
