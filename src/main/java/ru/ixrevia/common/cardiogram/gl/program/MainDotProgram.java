/*
 * Drives the main_dot shaders. After run loads them and caches the locations, draw makes the
 * program current, enables a_position and uploads the visibility threshold and colour. disable
 * reverses this once the caller has drawn.
 */
package ru.ixrevia.common.cardiogram.gl.program;

import android.content.Context;
import android.opengl.GLES20;

import com.android.grafika.gles10.GLException;
import com.android.grafika.gles10.GlUtils;

import ru.ixrevia.common.cardiogram.gl.model.SmoothingFilter;

public class MainDotProgram extends ShaderProgram {

    public int mvpMatrixLocation;
    public int colorLocation;
    public int visibilityThresholdLocation;
    public int positionLocation;

    public MainDotProgram(Context context) {
        super(context);
    }

    @Override
    public void loadProgram() throws GLException {
        GlUtils.checkGlError("before load program");
        loadShaders(appContext, "shaders/main_dot.vert", "shaders/main_dot.frag");

        mvpMatrixLocation = GLES20.glGetUniformLocation(programId, "u_mvpMatrix");
        colorLocation = GLES20.glGetUniformLocation(programId, "u_color");
        visibilityThresholdLocation = GLES20.glGetUniformLocation(programId, "u_visibility_threshold");
        positionLocation = GLES20.glGetAttribLocation(programId, "a_position");
        GlUtils.checkGlError("load program");
    }

    /**
     * color is read as three floats from index 0 and filter.coefficients as two; the matrix is
     * left for the caller to set through mvpMatrixLocation.
     */
    public void draw(SmoothingFilter filter, float[] color) {
        GLES20.glUseProgram(programId);
        GLES20.glEnableVertexAttribArray(positionLocation);
        GLES20.glUniform2fv(visibilityThresholdLocation, 1, filter.coefficients, 0);
        GLES20.glUniform3fv(colorLocation, 1, color, 0);
    }

    /**
     * Pairs with draw so a_position is not left enabled for the next program that uses that
     * attribute index.
     */
    public void disable() {
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glUseProgram(0);
    }
}
