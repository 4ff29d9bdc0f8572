package ru.ixrevia.ecgdongle;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;

import ru.ixrevia.common.cardiogram.gl.program.ShaderSourceLoader;

/**
 * J14 at the app's start: TheApplicationEcgDongle starts a thread that looks up the EGL configs
 * (ConfigCache.cacheConfigs; this host has no GPU, so none are found) and then preloads the
 * shader sources of the GL cardiogram from the assets. If the EGL lookup throws, the thread dies
 * before the preload and the sources are never cached.
 */
@RunWith(RobolectricTestRunner.class)
public class GraphicsStartTest {

    @Test
    public void startThreadPreloadsTheShaderSources() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof TheApplicationEcgDongle);
        Map<?, ?> sources = cachedSources();
        long deadline = System.currentTimeMillis() + 10_000;
        while (!sources.containsKey("shaders/main_dot.vert") && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        for (String name : new String[]{"zoom_aa_line", "textured", "zoom_aa_faded_line", "feature_dot",
                "feature_label", "main_dot"}) {
            for (String kind : new String[]{".vert", ".frag"}) {
                Object source = sources.get("shaders/" + name + kind);
                assertTrue(name + kind, source instanceof String && ((String) source).contains("void main()"));
            }
        }
    }

    private static Map<?, ?> cachedSources() throws Exception {
        Field field = ShaderSourceLoader.class.getDeclaredField("sources");
        field.setAccessible(true);
        return (Map<?, ?>) field.get(ShaderSourceLoader.getInstance());
    }
}
