/*
 * Base for the GL programs. Subclasses implement loadProgram, which calls loadShaders to build the
 * program and mark it loaded. run, the GlTask entry point, loads only while that flag is false.
 * release deletes the GL program and clears the flag, so the next run loads it again.
 */
package ru.ixrevia.common.cardiogram.gl.program;

import android.content.Context;
import android.opengl.GLES20;

import com.android.grafika.gles10.GLException;

import ru.ixrevia.common.cardiogram.gl.GlTask;

public abstract class ShaderProgram implements GlTask {
    protected final Context appContext;
    protected boolean loaded;
    public int programId;

    public ShaderProgram(Context context) {
        // Stores the application context rather than the one passed in, so the program's lifetime
        // is not tied to the caller's context.
        this.appContext = context.getApplicationContext();
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void loadShaders(Context context, String vertexShaderFilePath, String fragmentShaderFilePath) {
        programId = ShaderCompiler.createProgram(context, vertexShaderFilePath, fragmentShaderFilePath);
        // Set whatever id createProgram returned, including 0, so run does not try again until
        // release clears the flag.
        loaded = true;
    }

    @Override
    public void run() throws GLException {
        if (!isLoaded()) {
            loadProgram();
        }
    }

    public abstract void loadProgram() throws GLException;

    public void release() {
        // glDeleteProgram is skipped for an id of 0, as after a failed build or a second release.
        if (programId != 0) {
            GLES20.glDeleteProgram(programId);
            programId = 0;
        }
        loaded = false;
    }
}
