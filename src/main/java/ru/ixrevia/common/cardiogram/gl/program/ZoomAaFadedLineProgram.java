/*
 * Wraps the zoom_aa_faded_line vertex shader with one of two fragment shaders, chosen by the
 * antiAliased flag given at construction. enable makes the program current and turns on a_position
 * and a_alpha. setFader and setInvertFrontFacing upload uniforms to the current program, so they
 * belong between enable and disable. The colour, threshold and matrix locations are public for the
 * caller to set.
 */
package ru.ixrevia.common.cardiogram.gl.program;

import android.content.Context;
import android.opengl.GLES20;

import com.android.grafika.gles10.GLException;
import com.android.grafika.gles10.GlUtils;

import ru.ixrevia.common.cardiogram.gl.model.ViewBounds;

public class ZoomAaFadedLineProgram extends ShaderProgram {

    public int mvpMatrixLocation;
    public int colorLocation;
    public int faderLocation;
    public int visibilityThresholdLocation;
    public int positionLocation;
    public int alphaLocation;
    public int invertFrontFacingLocation;
    /**
     * Fixed per instance, so one object always loads the same fragment shader; the other choice
     * needs another instance.
     */
    private final boolean antiAliased;


    public ZoomAaFadedLineProgram(Context context, boolean antiAliased) {
        super(context);
        this.antiAliased = antiAliased;
    }

    @Override
    public void loadProgram() throws GLException {
        GlUtils.checkGlError("before load program");
        loadShaders(appContext, "shaders/zoom_aa_faded_line.vert",
                antiAliased ? "shaders/zoom_aa_faded_line_kaa.frag" : "shaders/zoom_aa_faded_line.frag");

        mvpMatrixLocation = GLES20.glGetUniformLocation(programId, "u_mvpMatrix");
        colorLocation = GLES20.glGetUniformLocation(programId, "u_color");
        faderLocation = GLES20.glGetUniformLocation(programId, "u_fader");
        visibilityThresholdLocation = GLES20.glGetUniformLocation(programId, "u_visibility_threshold");
        positionLocation = GLES20.glGetAttribLocation(programId, "a_position");
        alphaLocation = GLES20.glGetAttribLocation(programId, "a_alpha");
        // Only the kaa fragment shader is queried for this uniform; the plain variant leaves the
        // field at its default of 0.
        if (antiAliased) {
            invertFrontFacingLocation = GLES20.glGetUniformLocation(programId, "invertFrontFacingFlag");
        }
        GlUtils.checkGlError("load program");
    }

    public void enable() {
        GLES20.glUseProgram(programId);
        GLES20.glEnableVertexAttribArray(positionLocation);
        GLES20.glEnableVertexAttribArray(alphaLocation);
    }

    public void setFader(ViewBounds fader) {
        // Sends six floats from fader.current, which must have at least that many elements.
        GLES20.glUniform1fv(faderLocation, 6, fader.current, 0);
    }
    public void setInvertFrontFacing(boolean value) {

        // The boolean goes to the shader as int 1 or 0.
        GLES20.glUniform1i(invertFrontFacingLocation, value ? 1 : 0);
    }

    public void disable() {
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(alphaLocation);
        GLES20.glUseProgram(0);
    }
}
