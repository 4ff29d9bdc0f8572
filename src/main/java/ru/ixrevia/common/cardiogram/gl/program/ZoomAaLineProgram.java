/*
 * Wraps the zoom_aa_line shaders, which have no fader. run loads them and caches the matrix,
 * colour and threshold locations plus two attribute locations. enable binds the program and turns
 * on a_position and a_alpha, and disable reverses that. No uniform is set here; callers upload
 * them through the public locations while the program is current.
 */
package ru.ixrevia.common.cardiogram.gl.program;

import android.content.Context;
import android.opengl.GLES20;

import com.android.grafika.gles10.GLException;
import com.android.grafika.gles10.GlUtils;

public class ZoomAaLineProgram extends ShaderProgram {

    public int mvpMatrixLocation;
    public int colorLocation;
    public int visibilityThresholdLocation;
    public int positionLocation;
    public int alphaLocation;

    public ZoomAaLineProgram(Context context) {
        super(context);
    }

    @Override
    public void loadProgram() throws GLException {
        GlUtils.checkGlError("before load program");
        loadShaders(appContext, "shaders/zoom_aa_line.vert", "shaders/zoom_aa_line.frag");

        mvpMatrixLocation = GLES20.glGetUniformLocation(programId, "u_mvpMatrix");
        colorLocation = GLES20.glGetUniformLocation(programId, "u_color");
        visibilityThresholdLocation = GLES20.glGetUniformLocation(programId, "u_visibility_threshold");
        positionLocation = GLES20.glGetAttribLocation(programId, "a_position");
        alphaLocation = GLES20.glGetAttribLocation(programId, "a_alpha");
        GlUtils.checkGlError("load program");
    }

    public void enable() {
        GLES20.glUseProgram(programId);
        GLES20.glEnableVertexAttribArray(positionLocation);
        GLES20.glEnableVertexAttribArray(alphaLocation);
    }


    /**
     * Call after drawing so both attribute arrays are off before another program uses the same
     * indices.
     */
    public void disable() {
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(alphaLocation);
        GLES20.glUseProgram(0);
    }
}
