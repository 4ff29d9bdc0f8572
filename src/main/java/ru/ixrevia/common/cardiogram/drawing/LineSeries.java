/*
 * Stores a polyline of size points as size-1 separate segments in the flat layout Canvas.drawLines
 * uses. Each interior point is stored twice, as the end of the previous segment and the start of
 * the next. setX and setY write both copies, and getY reads the start copy.
 */
package ru.ixrevia.common.cardiogram.drawing;

import android.graphics.Canvas;
import android.graphics.Paint;

public class LineSeries {

    final int size;
    float[] points;

    public LineSeries(int pointCount) {
        size = pointCount;
        // For example, 5 points give 4 segments and 16 floats.
        points = new float[(size-1)*4];
    }


    public void drawSegment(Canvas canvas, int start, int end, Paint paint) {

        // Draws the segments joining points start through end-1. For example, start 0 and end 3
        // give 8 floats, which are segments 0 and 1 over points 0..2.
        int segmentCount = (end - start - 1)*4;
        if (segmentCount<=0)
            return;
        canvas.drawLines(points, start*4, segmentCount, paint);
    }


    public float getY(int i) {
        if (i==0)
            return points[1];
        if (i==size-1)
            return points[points.length-1];
        return points[i*4+1];
    }

    void fill(float step) {
        for (int i=0;i<size;i++) {
            setX(i, i*step);
        }
    }


    public void setX(int i, float x) {
        if (i==0)
            points[0] = x;
        else if (i==size-1)
            points[points.length-2] = x;
        else {
            // For interior point i, index 4i is the start x of segment i and 4i-2 is the end x of
            // segment i-1; for i=2 these are 8 and 6.
            int segment = i*4;
            points[segment-2] = x;
            points[segment] = x;
        }
    }

    public void setY(int i, float y) {
        if (i==0)
            points[1] = y;
        else if (i==size-1)
            points[points.length-1] = y;
        else {
            int segment = i*4;
            points[segment-1] = y;
            points[segment+1] = y;
        }


    }

    /**
     * Spaces points evenly, with point i at x = i*x.
     */
    public LineSeries(int size, float x) {
        this(size);
        fill(x);
    }
}
