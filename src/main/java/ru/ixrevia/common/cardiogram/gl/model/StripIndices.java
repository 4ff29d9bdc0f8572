package ru.ixrevia.common.cardiogram.gl.model;

/**
 * Element order joining the per-sample vertices of a polyline into one strip. type 1: one vertex
 * per sample, drawn as a line strip. type 5: five vertices per sample (outer pair, centre, inner
 * pair, see SegmentedPolyline), drawn as a triangle strip through the outer and the inner pair of
 * each sample: the joint quad at the sample, then the segment quad to the next one.
 */
public class StripIndices {
    public static final StripIndices LINE = new StripIndices(1, 1, new int[]{0});
    public static final StripIndices THICK_LINE = new StripIndices(5, 4, new int[]{0, 1, 3, 4});

    public final int type;
    /**
     * Indices per sample.
     */
    public final int patternLength;
    private final int[] pattern;

    private StripIndices(int type, int patternLength, int[] pattern) {
        this.type = type;
        this.patternLength = patternLength;
        this.pattern = pattern;
    }

    public int indexCount(int rows) {
        return rows * patternLength;
    }

    /**
     * rows samples of cols vertices each.
     */
    public int[] getIntIndices(int rows, int cols) {
        int[] result = new int[indexCount(rows)];
        int k = 0;
        for (int row = 0; row < rows; row++) {
            for (int p : pattern) {
                result[k++] = row * cols + p;
            }
        }
        return result;
    }

    public short[] getShortIndices(int rows, int cols) {
        int[] indices = getIntIndices(rows, cols);
        short[] result = new short[indices.length];
        for (int i = 0; i < indices.length; i++) {
            result[i] = (short) indices[i];
        }
        return result;
    }

    public byte[] getByteIndices(int rows, int cols) {
        int[] indices = getIntIndices(rows, cols);
        byte[] result = new byte[indices.length];
        for (int i = 0; i < indices.length; i++) {
            result[i] = (byte) indices[i];
        }
        return result;
    }
}
