/*
 * Wraps the feature_dot shader pair. loadProgram, reached through run, compiles it and caches the
 * uniform and attribute locations. draw makes the program current, uploads the sampler, fader,
 * visibility threshold and texture parameters, then enables a_y and a_common. It leaves the
 * program bound with the attributes on, so the caller sets attribute pointers and the matrix,
 * issues its draw call, and then calls disable.
 */
package ru.ixrevia.common.cardiogram.gl.program;

import android.content.Context;
import android.opengl.GLES20;

import com.android.grafika.gles10.GLException;
import com.android.grafika.gles10.GlUtils;

import ru.ixrevia.common.cardiogram.gl.model.SmoothingFilter;
import ru.ixrevia.common.cardiogram.gl.model.ViewBounds;

public class FeatureDotProgram extends ShaderProgram {


    /**
     * draw never writes this uniform; callers upload the matrix through this location while the
     * program is current.
     */
    public int mvpMatrixLocation;
    public int faderLocation;
    public int texParamLocation;
    public int texParam2Location;
    public int textureSamplerLocation;
    public int yLocation;
    public int commonLocation;
    private int visibilityThresholdLocation;

    public FeatureDotProgram(Context context) {
        super(context);
    }

    @Override
    public void loadProgram() throws GLException {
        // The GL error checks around loading are labeled, and this first one reports any error
        // left by earlier calls under its own label.
        GlUtils.checkGlError("before load program");
        loadShaders(appContext, "shaders/feature_dot.vert", "shaders/feature_dot.frag");

        mvpMatrixLocation = GLES20.glGetUniformLocation(programId, "u_mvpMatrix");
        faderLocation = GLES20.glGetUniformLocation(programId, "u_fader");
        texParamLocation = GLES20.glGetUniformLocation(programId, "u_texParam");
        texParam2Location = GLES20.glGetUniformLocation(programId, "u_texParam2");
        textureSamplerLocation = GLES20.glGetUniformLocation(programId, "s_texture");
        visibilityThresholdLocation = GLES20.glGetUniformLocation(programId, "u_visibility_threshold");
        yLocation = GLES20.glGetAttribLocation(programId, "a_y");
        commonLocation = GLES20.glGetAttribLocation(programId, "a_common");
        GlUtils.checkGlError("load program");
    }


    public void draw(int glTextureId, ViewBounds fader, SmoothingFilter filter, float[] texParam) {
        GLES20.glUseProgram(programId);

        // The argument is a texture unit enum, and subtracting GL_TEXTURE0 gives the sampler
        // index, so GLES20.GL_TEXTURE2 sets unit 2.
        GLES20.glUniform1i(textureSamplerLocation, glTextureId - GLES20.GL_TEXTURE0);

        // Reads fader.current, which carries the sweep cursor, as the label program does. Six
        // floats are sent.
        GLES20.glUniform1fv(faderLocation, 6, fader.current, 0);
        // Sends coefficients[0] and coefficients[1] as one vec2.
        GLES20.glUniform2fv(visibilityThresholdLocation, 1, filter.coefficients, 0);
        // texParam must hold at least five floats: elements 0 to 3 go to u_texParam here and
        // element 4 to u_texParam2 below.
        GLES20.glUniform1fv(texParamLocation, 4, texParam, 0);
        GLES20.glUniform1fv(texParam2Location, 1, texParam, 4);

        GLES20.glEnableVertexAttribArray(yLocation);
        GLES20.glEnableVertexAttribArray(commonLocation);
    }

    public void disable() {
        GLES20.glDisableVertexAttribArray(yLocation);
        GLES20.glDisableVertexAttribArray(commonLocation);
        GLES20.glUseProgram(0);
    }
}
