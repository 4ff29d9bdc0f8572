/*
 * Wraps the textured shader pair. run loads it and caches the matrix, sampler and position
 * locations. draw binds the program, points the sampler at a texture unit and enables a_position,
 * and disable undoes this after the caller's draw call.
 */
package ru.ixrevia.common.cardiogram.gl.program;

import android.content.Context;
import android.opengl.GLES20;

import com.android.grafika.gles10.GLException;
import com.android.grafika.gles10.GlUtils;

public class TexturedProgram extends ShaderProgram {

    public int mvpMatrixLocation;
    public int positionLocation;
    public int textureSamplerLocation;

    public TexturedProgram(Context context) {
        super(context);
    }

    @Override
    public void loadProgram() throws GLException {
        GlUtils.checkGlError("before load program");
        loadShaders(appContext, "shaders/textured.vert", "shaders/textured.frag");

        mvpMatrixLocation = GLES20.glGetUniformLocation(programId, "u_mvpMatrix");
        textureSamplerLocation = GLES20.glGetUniformLocation(programId, "s_texture");
        positionLocation = GLES20.glGetAttribLocation(programId, "a_position");
        GlUtils.checkGlError("load program");
    }

    public void draw(int glTextureId) {
        GLES20.glUseProgram(programId);
        // glTextureId is a unit enum, so GLES20.GL_TEXTURE1 sets the sampler to 1; the texture
        // itself is not bound here and must already be on that unit.
        GLES20.glUniform1i(textureSamplerLocation, glTextureId - GLES20.GL_TEXTURE0);
        GLES20.glEnableVertexAttribArray(positionLocation);
    }


    public void disable() {
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glUseProgram(0);
    }
}
