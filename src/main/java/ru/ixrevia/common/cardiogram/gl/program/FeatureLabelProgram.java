/*
 * Follows the same load, bind and disable cycle for the feature_label shaders, but without a
 * visibility threshold. draw sets the sampler, the six-float fader and the texture parameters,
 * then enables a_y and a_common. disable must follow the caller's draw call.
 */
package ru.ixrevia.common.cardiogram.gl.program;

import android.content.Context;
import android.opengl.GLES20;

import com.android.grafika.gles10.GLException;
import com.android.grafika.gles10.GlUtils;

import ru.ixrevia.common.cardiogram.gl.model.ViewBounds;

public class FeatureLabelProgram  extends ShaderProgram {


    public int mvpMatrixLocation;
    public int faderLocation;
    public int texParamLocation;
    public int texParam2Location;
    public int textureSamplerLocation;
    public int yLocation;
    public int commonLocation;

    public FeatureLabelProgram(Context context) {
        super(context);
    }

    @Override
    public void loadProgram() throws GLException {
        GlUtils.checkGlError("before load program");
        loadShaders(appContext, "shaders/feature_label.vert", "shaders/feature_label.frag");

        mvpMatrixLocation = GLES20.glGetUniformLocation(programId, "u_mvpMatrix");
        faderLocation = GLES20.glGetUniformLocation(programId, "u_fader");
        texParamLocation = GLES20.glGetUniformLocation(programId, "u_texParam");
        texParam2Location = GLES20.glGetUniformLocation(programId, "u_texParam2");
        textureSamplerLocation = GLES20.glGetUniformLocation(programId, "s_texture");

        yLocation = GLES20.glGetAttribLocation(programId, "a_y");
        commonLocation = GLES20.glGetAttribLocation(programId, "a_common");
        GlUtils.checkGlError("load program");
    }


    public void draw(int glTextureId, ViewBounds fader, float[] texParam) {
        GLES20.glUseProgram(programId);

        // A unit enum such as GL_TEXTURE0 + n becomes the sampler index n.
        GLES20.glUniform1i(textureSamplerLocation, glTextureId - GLES20.GL_TEXTURE0);

        // fader.current needs at least six elements, all sent as one float array uniform.
        GLES20.glUniform1fv(faderLocation, 6, fader.current, 0);
        GLES20.glUniform1fv(texParamLocation, 4, texParam, 0);
        // Two floats are read from offset 4, so texParam needs at least six elements, one more
        // than the dot program reads; indices 4 and 5 fill u_texParam2.
        GLES20.glUniform1fv(texParam2Location, 2, texParam, 4);

        GLES20.glEnableVertexAttribArray(yLocation);
        GLES20.glEnableVertexAttribArray(commonLocation);
    }

    public void disable() {
        GLES20.glDisableVertexAttribArray(yLocation);
        GLES20.glDisableVertexAttribArray(commonLocation);
        GLES20.glUseProgram(0);
    }
}
