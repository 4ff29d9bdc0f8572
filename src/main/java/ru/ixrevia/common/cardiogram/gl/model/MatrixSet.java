package ru.ixrevia.common.cardiogram.gl.model;

import android.opengl.GLES20;
import android.opengl.Matrix;

import ru.ixrevia.common.cardiogram.gl.series.Cardiogram;

/**
 * Per-channel model-view-projection matrices of the sweep's segments: matrices[0] draws the
 * current sweep (before the cursor), matrices[1] the previous one (after the cursor). dirty means
 * a single draw with matrices[0] covers the whole window.
 */
public class MatrixSet {
    public boolean dirty;
    public final Segment[] matrices;

    public MatrixSet(int segments, int channels) {
        matrices = new Segment[segments];
        for (int i = 0; i < segments; i++) {
            matrices[i] = new Segment(channels);
        }
    }

    /**
     * One segment: its per-channel matrices and the sample range [width, height) it draws.
     */
    public static class Segment {
        /**
         * The segment is drawn.
         */
        public boolean landscape;
        /**
         * First sample of the range.
         */
        public int width;
        /**
         * End of the range (exclusive).
         */
        public int height;
        private final float[][] mvp;
        private final float[] temp = new float[16];
        private final float[] temp2 = new float[16];

        Segment(int channels) {
            mvp = new float[channels][16];
        }

        /**
         * mvp = zoom · projection · lead matrix · transform, for each shown channel.
         */
        public void computeMatrices(float[] transform, float[] zoom, Cardiogram series, boolean[] shown) {
            float[] projection = series.getProjection();
            Matrix.multiplyMM(temp, 0, zoom, 0, projection, 0);
            for (int ch = 0; ch < mvp.length; ch++) {
                if (!shown[ch]) continue;
                Matrix.multiplyMM(temp2, 0, temp, 0, series.getMatrix(ch), 0);
                Matrix.multiplyMM(mvp[ch], 0, temp2, 0, transform, 0);
            }
        }

        public void setViewport(int from, int to) {
            width = from;
            height = to;
            landscape = true;
        }

        public void uploadMatrix(int location, int channel) {
            GLES20.glUniformMatrix4fv(location, 1, false, mvp[channel], 0);
        }

        public void setUniform(int location, int channel) {
            GLES20.glUniformMatrix4fv(location, 1, false, mvp[channel], 0);
        }
    }
}
