package app.zoom;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The zoom and pan of the GL cardiogram (the matrix GlRenderer puts in front of the projection):
 * pinches scale about the fingers, drags move the content, and the content's extent (the bounds
 * of the shown leads, from the render thread) never leaves a gap at the view's edges.
 */
@RunWith(RobolectricTestRunner.class)
public class GlZoomListenerTest {

    @Test
    public void zoomKeepsTheFocusAndPanStopsAtTheContentEdges() {
        View view = new View(RuntimeEnvironment.getApplication());
        view.layout(0, 0, 200, 100);
        GlZoomListener zoom = new GlZoomListener(view, true);
        float[] m = new float[16];

        // 2x about the point 3/4 across: that point (x 0.5) stays where it is.
        zoom.scaleAt(2, 2, 150, 50);
        zoom.getMatrix(m);
        assertEquals(2f, m[0], 1e-6f);
        assertEquals(0.5f, m[0] * 0.5f + m[12], 1e-6f);

        // Leads reaching two view heights down (clip y 1 .. -3): a drag up shows the lower ones,
        // up to the last lead's bottom at the view's bottom edge.
        zoom.reset();
        zoom.setBounds(new android.graphics.RectF(-1, 1, 1, -3));
        drag(view, 90, 10);
        zoom.getMatrix(m);
        assertEquals(1.6f, m[13], 1e-5f);
        drag(view, 90, 10);
        zoom.getMatrix(m);
        assertEquals(2f, m[13], 1e-5f);
        // Dragging down again stops with the first lead's top at the view's top edge.
        drag(view, 10, 90);
        drag(view, 10, 90);
        zoom.getMatrix(m);
        assertEquals(0f, m[13], 1e-5f);
        // Sideways there is nothing more to see at zoom 1.
        drag(view, 100, 100, 150);
        zoom.getMatrix(m);
        assertEquals(0f, m[12], 1e-5f);
    }

    private static void drag(View view, float fromY, float toY) {
        drag(view, fromY, toY, 100);
    }

    private static void drag(View view, float fromY, float toY, float toX) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, toX, toY, 0));
    }
}
