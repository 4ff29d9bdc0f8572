/*
 * Builds each GL program of the cardiogram against a Robolectric shadow of GLES20 and checks that
 * it got a program id and a non-negative location for every attribute and uniform it looked up.
 * The shadow hands out ids from one counter, keeps each shader's source with line comments
 * stripped, and records which shaders each program has attached. Location queries are answered by
 * scanning those attached sources. Status queries read back as 1, so only a program id of zero or
 * less, or a name that is missing or never used, fails the test. After each test the loader's
 * cached sources are cleared through reflection.
 */
package ru.ixrevia.common.cardiogram.gl.program;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.opengl.GLES20;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each program of the GL cardiogram loads its shaders from the assets and looks up its attributes
 * and uniforms by name. A name the shaders do not declare and use gets location -1 on a GPU, and
 * the trace, grid, dots or labels silently stay blank. GL here resolves the names from the shader
 * sources the programs hand to glShaderSource (what a GLSL linker reports as active).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShaderContractTest.ShaderNameGl.class)
public class ShaderContractTest {

    @Test
    public void everyProgramFindsItsAttributesAndUniforms() throws Exception {
        Context context = RuntimeEnvironment.getApplication();

        ZoomAaLineProgram grid = new ZoomAaLineProgram(context);
        grid.run();
        assertFound("grid", grid.programId, grid.mvpMatrixLocation, grid.colorLocation,
                grid.visibilityThresholdLocation, grid.positionLocation, grid.alphaLocation);

        // Both trace variants must find the common names; only the anti-aliased one is also
        // checked for the front-facing uniform.
        for (boolean antiAliased : new boolean[]{false, true}) {
            ZoomAaFadedLineProgram trace = new ZoomAaFadedLineProgram(context, antiAliased);
            trace.run();
            assertFound("trace " + antiAliased, trace.programId, trace.mvpMatrixLocation, trace.colorLocation,
                    trace.faderLocation, trace.visibilityThresholdLocation, trace.positionLocation,
                    trace.alphaLocation);
            if (antiAliased) {
                assertFound("trace front facing", trace.programId, trace.invertFrontFacingLocation);
            }
        }

        TexturedProgram labels = new TexturedProgram(context);
        labels.run();
        assertFound("labels", labels.programId, labels.mvpMatrixLocation, labels.textureSamplerLocation,
                labels.positionLocation);

        FeatureDotProgram featureDots = new FeatureDotProgram(context);
        featureDots.run();
        // visibilityThresholdLocation is private in FeatureDotProgram, so it is read through
        // privateInt rather than directly.
        assertFound("feature dots", featureDots.programId, featureDots.mvpMatrixLocation,
                featureDots.faderLocation, featureDots.texParamLocation, featureDots.texParam2Location,
                featureDots.textureSamplerLocation, privateInt(featureDots, "visibilityThresholdLocation"),
                featureDots.yLocation, featureDots.commonLocation);

        FeatureLabelProgram featureLabels = new FeatureLabelProgram(context);
        featureLabels.run();
        assertFound("feature labels", featureLabels.programId, featureLabels.mvpMatrixLocation,
                featureLabels.faderLocation, featureLabels.texParamLocation, featureLabels.texParam2Location,
                featureLabels.textureSamplerLocation, featureLabels.yLocation, featureLabels.commonLocation);

        MainDotProgram dots = new MainDotProgram(context);
        dots.run();
        assertFound("dots", dots.programId, dots.mvpMatrixLocation, dots.colorLocation,
                dots.visibilityThresholdLocation, dots.positionLocation);
    }

    /**
     * The shader sources stay cached for the process; the ones read here are dropped again, so that
     * what the app's start preloads is seen as such by later tests.
     */
    @After
    public void forgetReadSources() throws Exception {
        // The field is private, so the map on the shared loader instance is reached by reflection
        // and emptied in place.
        java.lang.reflect.Field field = ShaderSourceLoader.class.getDeclaredField("sources");
        field.setAccessible(true);
        ((Map<?, ?>) field.get(ShaderSourceLoader.getInstance())).clear();
    }

    private static int privateInt(Object owner, String name) throws Exception {
        // getDeclaredField looks only at fields declared by the object's own runtime class, not
        // inherited ones; an absent name throws NoSuchFieldException and fails the test.
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.getInt(owner);
    }

    private static void assertFound(String what, int programId, int... locations) {
        // The shadow's ids start at 1, so a value of zero or less means no program id was
        // obtained.
        assertTrue(what + ": program not built", programId > 0);
        for (int i = 0; i < locations.length; i++) {
            // The index is the position in the argument list: for the grid, "location 2" is
            // visibilityThresholdLocation.
            assertTrue(what + ": location " + i + " not found", locations[i] >= 0);
        }
    }

    /**
     * GLES20 as far as building programs goes: shaders compile, programs link, and a name has a
     * location when one of the program's shaders declares it as an attribute / uniform and uses it.
     */
    @Implements(GLES20.class)
    public static class ShaderNameGl {
        /**
         * Group 1 is the qualifier and group 2 the last word before the semicolon or an array
         * suffix. "uniform mediump vec4 u_Color;" gives uniform and u_Color, and "uniform vec2
         * a[4];" gives a. With "uniform float a, b;" only b is matched.
         */
        private static final Pattern DECLARATION =
                Pattern.compile("\\b(attribute|uniform)\\s+[^;]*?\\b(\\w+)\\s*(\\[\\s*\\d+\\s*\\])?\\s*;");
        /**
         * Shader id to its comment-stripped source, and program id to the shader ids attached to
         * it.
         */
        private static final Map<Integer, String> sources = new HashMap<>();
        private static final Map<Integer, List<Integer>> attached = new HashMap<>();
        /**
         * Shaders and programs draw from this one counter, so their ids never coincide.
         */
        private static int nextName = 1;

        @Implementation
        protected static int glCreateShader(int type) {
            return nextName++;
        }

        @Implementation
        protected static void glShaderSource(int shader, String source) {
            // Stripping // comments keeps a name that appears only in a comment from counting as
            // declared or used.
            sources.put(shader, source.replaceAll("//[^\\n]*", ""));
        }

        @Implementation
        protected static void glCompileShader(int shader) {
        }

        @Implementation
        protected static void glGetShaderiv(int shader, int pname, int[] params, int offset) {
            // Every queried parameter reads back as 1, which the programs take as a successful
            // compile.
            params[offset] = 1;
        }

        @Implementation
        protected static int glCreateProgram() {
            int program = nextName++;
            // Attaching needs this list, so a program must come from glCreateProgram before
            // glAttachShader is called on it.
            attached.put(program, new ArrayList<>());
            return program;
        }

        @Implementation
        protected static void glAttachShader(int program, int shader) {
            attached.get(program).add(shader);
        }

        @Implementation
        protected static void glLinkProgram(int program) {
        }

        @Implementation
        protected static void glGetProgramiv(int program, int pname, int[] params, int offset) {
            params[offset] = 1;
        }

        @Implementation
        protected static void glDeleteShader(int shader) {
        }

        @Implementation
        protected static int glGetError() {
            return GLES20.GL_NO_ERROR;
        }

        @Implementation
        protected static int glGetAttribLocation(int program, String name) {
            return location(program, "attribute", name);
        }

        @Implementation
        protected static int glGetUniformLocation(int program, String name) {
            return location(program, "uniform", name);
        }

        /**
         * Shaders are searched in the order they were attached. A name counts only when its
         * declaration has the queried kind and the name appears again as a whole word after that
         * declaration's end.
         */
        private static int location(int program, String kind, String name) {
            List<Integer> shaders = attached.get(program);
            // A program id that glCreateProgram never returned has no shaders and so no locations.
            if (shaders == null) return -1;
            for (int shader : shaders) {
                String source = sources.get(shader);
                Matcher m = DECLARATION.matcher(source);
                while (m.find()) {
                    if (m.group(1).equals(kind) && m.group(2).equals(name)) {
                        String body = source.substring(m.end());
                        if (Pattern.compile("\\b" + name + "\\b").matcher(body).find()) {
                            // The declaration's character offset serves as the location; it is
                            // non-negative, which is all the test checks. For "attribute vec4
                            // a_Position; void main(){gl_Position=a_Position;}" the lookup of
                            // a_Position returns 0.
                            return m.start();
                        }
                    }
                }
            }
            // Reached when the name is undeclared, has the other kind, or is declared but never
            // referenced afterwards.
            return -1;
        }
    }
}
