/*
 * Collects line segments as flat (x0,y0,x1,y1) quadruples and draws them all with one
 * Canvas.drawLines call. count counts floats, four per line, which is the count drawLines expects.
 */
package ru.ixrevia.common.cardiogram.drawing;

import android.graphics.Canvas;
import android.graphics.Paint;

public class LineBuffer {
    int count;
    final int capacity;
    float[] points;

    public LineBuffer(int lineCapacity) {
        capacity = lineCapacity;
        points = new float[capacity * 4];
    }


    void addLine(float startX, float startY, float endX, float endY) {
        points[count++] = startX;
        points[count++] = startY;
        points[count++] = endX;
        points[count++] = endY;
    }


    public void drawLines(Canvas canvas, Paint paint) {
        canvas.drawLines(points, 0, count, paint);

    }

}
