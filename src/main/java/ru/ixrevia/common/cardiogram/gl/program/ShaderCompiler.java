/*
 * Turns a pair of shader asset paths into a linked GL program id and returns 0 on failure. Sources
 * come from the cached loader, compileShader compiles each stage, and both stages are attached and
 * linked. Compile and link failures are logged under the ESShader tag. As with any GLES20 call, it
 * needs a current GL context on the calling thread.
 */
package ru.ixrevia.common.cardiogram.gl.program;

import android.content.Context;
import android.opengl.GLES20;
import android.util.Log;

public class ShaderCompiler {

    public static int createProgram(Context context, String vertexShaderFilePath, String fragmentShaderFilePath) {
        int[] status = new int[1];

        // Read the vertex and fragment shader files
        String vertexString = ShaderSourceLoader.getInstance().getSource(context, vertexShaderFilePath);
        // A missing or unreadable asset makes the loader return null, and the method ends here
        // before any GL object is created.
        if (vertexString == null) {
            return 0;
        }

        String fragmentString = ShaderSourceLoader.getInstance().getSource(context, fragmentShaderFilePath);
        if (fragmentString == null) {
            return 0;
        }

        // Create and compile vertex shader
        int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexString);
        if (vertexShader == 0) {
            return 0;
        }

        // Create and compile fragment shader
        int fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentString);
        if (fragmentShader == 0) {
            // The vertex shader has already been created, so it is deleted before giving up.
            GLES20.glDeleteShader(vertexShader);
            return 0;
        }

        // Create a program object and link both shaders
        int programHandle = GLES20.glCreateProgram();
        if (programHandle == 0) {
            return 0;
        }

        GLES20.glAttachShader(programHandle, vertexShader);
        GLES20.glAttachShader(programHandle, fragmentShader);
        GLES20.glLinkProgram(programHandle);

        // Check the link status
        GLES20.glGetProgramiv(programHandle, GLES20.GL_LINK_STATUS, status, 0);
        // A status of zero means the link failed; the info log is written, then the program and
        // both shaders are deleted and 0 is returned.
        if (status[0] == 0) {
            Log.e("ESShader", "Error linking program:");
            Log.e("ESShader", GLES20.glGetProgramInfoLog(programHandle));
            GLES20.glDeleteProgram(programHandle);
            GLES20.glDeleteShader(vertexShader);
            GLES20.glDeleteShader(fragmentShader);
            return 0;
        }

        // Free up no longer needed shader resources
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);

        return programHandle;
    }

    /**
     * Returns a compiled shader handle of the given GL type, or 0 when creation or compilation
     * fails; on a compile failure the compiler log is written and the handle deleted.
     */
    public static int compileShader(int type, String shaderString) {
        int[] status = new int[1];
        int handle = GLES20.glCreateShader(type);
        if (handle == 0) {
            return 0;
        }
        GLES20.glShaderSource(handle, shaderString);
        GLES20.glCompileShader(handle);
        GLES20.glGetShaderiv(handle, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            Log.e("ESShader", GLES20.glGetShaderInfoLog(handle));
            GLES20.glDeleteShader(handle);
            return 0;
        }
        return handle;
    }

}
