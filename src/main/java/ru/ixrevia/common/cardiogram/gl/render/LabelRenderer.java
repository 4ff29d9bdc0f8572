/*
 * Draws a text label from a texture atlas beside each shown lead's trace. setData stores the
 * cardiogram and atlas and clears prepared. run is handed out through getChildren as a pending
 * task; it builds the atlas if needed, lays out one textured quad per lead in normalized device
 * units, uploads them to a VBO and derives the margins. draw places each quad with a
 * translation-only matrix at the height of the lead's maximum sample, at the left edge, or at the
 * right edge while scrolling. release frees the VBO, and the next run after setData creates a new
 * one.
 */
package ru.ixrevia.common.cardiogram.gl.render;

import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.android.grafika.gles10.GLException;
import com.android.grafika.gles10.GlUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import app.dongle.signal.Lead;
import ru.ixrevia.common.cardiogram.gl.GlTask;
import ru.ixrevia.common.cardiogram.gl.model.CardiogramAtlas;
import ru.ixrevia.common.cardiogram.gl.model.Vector2;
import ru.ixrevia.common.cardiogram.gl.program.ProgramCache;
import ru.ixrevia.common.cardiogram.gl.program.TexturedProgram;
import ru.ixrevia.common.cardiogram.gl.series.Cardiogram;

public class LabelRenderer implements GlTask {
    /**
     * Four vertices per label, with four floats each: x, y, u, v.
     */
    float[] vertices;
    TexturedProgram shader;
    float[] matrix = new float[16];
    int labelCount;
    CardiogramAtlas labelSource;
    Vector2[] labelModels;
    private int vbo;
    private Lead[] labels;
    private boolean prepared;
    Cardiogram data;
    /**
     * horizontal label margin in OpenGL coordinates
     */
    float labelWidth;
    /**
     * vertical label margin in OpenGL coordinates
     */
    float labelHeight;

    public LabelRenderer(ProgramCache programCache) {
        this.shader = programCache.get(TexturedProgram.class, TexturedProgram::new);
    }

    /**
     * The buffer name is created once and kept. Each upload replaces the whole contents.
     */
    private void uploadLabels() throws GLException {
        if (vbo == 0) {
            int[] vbos = new int[1];
            GLES20.glGenBuffers(1, vbos, 0);
            vbo = vbos[0];
        }

        FloatBuffer b = ByteBuffer.allocateDirect(vertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        b.put(vertices);
        b.position(0);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertices.length * 4, b, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GlUtils.checkGlError("fill labels vbo");
    }

    /**
     * The quad's x runs from -1 to model.x - 1 and its y from 0 to -model.y, so a translation
     * alone places it.
     */
    void addLabelQuad(Vector2 model, RectF textureRect, int labelIndex) {
        //left bottom
        int vertexIndex = labelIndex * 4;
        putVertex(vertexIndex + 0, -1, 0, textureRect.left, textureRect.bottom);
        //left top
        putVertex(vertexIndex + 1, -1, -model.y, textureRect.left, textureRect.top);
        //right bottom
        putVertex(vertexIndex + 2, model.x - 1, 0, textureRect.right, textureRect.bottom);
        //right top
        putVertex(vertexIndex + 3, model.x - 1, -model.y, textureRect.right, textureRect.top);
    }

    void putVertex(int vertexIndex, float x, float y, float u, float v) {
        int i = vertexIndex * 4;
        vertices[i++] = x;
        vertices[i++] = y;
        vertices[i++] = u;
        vertices[i] = v;
    }

    /**
     * Clearing prepared makes the next run lay out and upload again. labelModels is allocated on the
     * first call and again whenever it is too short for the new leads.
     */
    public void setData(Cardiogram data, CardiogramAtlas atlas) {
        this.prepared = false;
        this.data = data;
        this.labelSource = atlas;
        this.labelCount = data.getLeads().length;
        this.labels = data.getLeads();
        if (this.labelModels == null || this.labelModels.length < labelCount)
            this.labelModels = new Vector2[labelCount];
    }

    @Override
    public void run() throws GLException {
        if (prepared)
            return;
        prepared = true;
        if (!labelSource.isBuilt())
            labelSource.build();
        // Two over the view size converts pixels to device units, since that space spans 2 across.
        // A 1000-pixel width gives 0.002 per pixel.
        Vector2 model = new Vector2(2f / data.getWidth(), 2f / data.getHeight());
        layoutLabels(model, data.getLeads());
        uploadLabels();
        // Margin of 4 density-independent pixels: density 2 and width 1000 give r = 8 and
        // labelWidth = 0.016.
        float r = 4f * data.getMetrics().density;
        labelWidth = model.x * r;
        labelHeight = model.y * r;
    }

    public void draw(float[] matrixMul, boolean[] shown, boolean scroling) {
        // Nothing is drawn until the atlas texture is ready.
        if (!labelSource.isRendered())
            return;
        labelSource.bindTexture(GLES20.GL_TEXTURE0);

        shader.draw(GLES20.GL_TEXTURE0);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo);
        // Texture coordinates travel in the last two components of the single four-float position
        // attribute.
        GLES20.glVertexAttribPointer(shader.positionLocation, 4, GLES20.GL_FLOAT, false, 0, 0);

        for (int i = 0; i < labelCount; i++) {
            if (!shown[i])
                continue;
            float value = data.getSample(i).getMax();
            Lead label = data.getLeads()[i];

            // matrixMul[5] and matrixMul[13] are the y scale and y translation of the column-major
            // matrix, so this maps the lead's maximum into device y. The result is clamped to the
            // top edge, 1, before it is moved down by the margin.
            float y = value * matrixMul[5] + matrixMul[13];
            float y0 = matrixMul[5];
            float z0 = matrixMul[13];
            Matrix.setIdentityM(matrix, 0);
            Vector2 model = labelModels[i];
            if (y > 1) y = 1;

            float fixedY = y - labelHeight;

            float fixedX = labelWidth;
            // The quad starts at x = -1, so fixedX = labelWidth leaves a margin from the left
            // edge. While scrolling, 2 - labelWidth - model.x puts the right edge at 1 -
            // labelWidth.
            if (scroling) {
                fixedX = 2f - labelWidth - model.x;
            }
            Matrix.translateM(matrix, 0, fixedX, fixedY, 0);

            GLES20.glUniformMatrix4fv(shader.mvpMatrixLocation, 1, false, matrix, 0);

            // Each label owns four consecutive vertices, starting at i * 4.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, i * 4, 4);
        }
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        shader.disable();
    }

    /**
     * Each atlas size in pixels is scaled to device units and halved. A 60-pixel label in a
     * 1000-pixel view becomes 60 · 0.002 · 0.5 = 0.06 wide.
     */
    void layoutLabels(Vector2 b, Lead label[]) {
        if (!labelSource.isBuilt())
            labelSource.build();
        vertices = new float[labelCount * 4 * 4];
        for (int i = 0; i < label.length; i++) {
            Lead l = label[i];
            Vector2 model = new Vector2(labelSource.getLeadSize(l));
            model.multiply(b);
            model.scale(0.5f, 0.5f);
            addLabelQuad(model, labelSource.getLeadRegion(l), i);
            labelModels[i] = model;
        }
    }

    /**
     * Pending tasks are the shader until it loads, and this renderer until run has laid out the
     * labels.
     */
    public Collection<? extends GlTask> getChildren() {
        List<GlTask> result = new ArrayList<>(2);
        if (!shader.isLoaded())
            result.add(shader);
        if (!prepared)
            result.add(this);
        return result;
    }

    public void release() {
        if (vbo != 0) {
            GLES20.glDeleteBuffers(1, new int[]{vbo}, 0);
            vbo = 0;
        }
    }

}
