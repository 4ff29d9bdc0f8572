/*
 * Runs a dedicated loop that locks the SurfaceHolder canvas, has its CardiogramRenderer2 draw with
 * System.nanoTime, and posts the result. Most setters forward to the current renderer.
 * setSignalSource replaces the renderer with a fresh one, which draws nothing until setSettings is
 * called again. Pausing parks the loop on a monitor, and setPaused(false) or stopThread wakes it.
 */
package ru.ixrevia.common.cardiogram.drawing;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import ru.ixrevia.common.buffer.StreamBuffer;

public class DrawThread extends Thread{

    private final SurfaceHolder holder;
    private boolean paused;
    private final Object lock = new Object();
    private boolean running = true;
    private long lastFrameTime;
    CardiogramRenderer2 renderer;
    /**
     * Shared across instances and incremented per construction, so each thread gets a distinct
     * name number.
     */
    static int threadCount = 1;

    public DrawThread(SurfaceHolder holder, StreamBuffer signalSource, DisplayMetrics dm){
            super(String.format("joined graph draw thread #%d", threadCount++));
            this.holder = holder;
            renderer = new CardiogramRenderer2(holder, signalSource, dm);
            setPriority(Thread.NORM_PRIORITY + 2);
    }

    /**
     * Unpausing after clearing running wakes a waiting loop so it sees running is false and
     * returns.
     */
    public void stopThread(){
            running = false;
            setPaused(false);
    }

    public CardiogramConfig getSettings() {
        return renderer.settings;
    }

    public int getContentHeight() {
        return renderer.getContentHeight();
    }


    public void setSettings(CardiogramConfig settings) {
        renderer.setSettings(settings);
    }


    public void setInfo(String info) {
        renderer.setInfo(info);
    }

    public void setSignalSource(StreamBuffer source, DisplayMetrics dm) {
        if (renderer.signalSource != source) {
            // The loop is paused around the swap, and the new renderer starts with no settings.
            setPaused(true);
            renderer = new CardiogramRenderer2(holder, source, dm);
            setPaused(false);
        }
    }


    public void setLeadMask(boolean[] mask) {
        renderer.setLeadMask(mask);
    }


    public void setSmoothing(boolean b) {
        renderer.setSmoothing(b);
    }

    /**
     * Only unpausing notifies; pausing takes effect when the loop next checks the flag.
     */
    public void setPaused(boolean b) {
        paused = b;
        if (!paused)
            synchronized (lock) {
                try {
                    lock.notifyAll();
                }catch (Exception ignored){}
            }

    }


    public void setShowFps(boolean showFps) {
        renderer.setShowFps(showFps);
    }


    public void setMatrix(Matrix matrix) {
        renderer.setMatrix(matrix);
    }

    public void togglePause() {
        renderer.togglePause();
    };


    @Override
    public void run(){

        while (running){
            // Re-checks both flags under the lock before waiting, and returns from run if stopped
            // while paused.
            while (paused) {
                if (!running) return;
                synchronized (lock) {
                    try {
                        if (paused && running)
                            lock.wait();
                    } catch (InterruptedException ignored) {
                    }
                }
            }
            if (lastFrameTime == 0)
                lastFrameTime = System.currentTimeMillis();
            long time = System.currentTimeMillis() ;

            Canvas canvas = null;
            // Under 1 ms since the last posted frame, the loop sleeps 1 ms and re-reads the clock
            // before drawing.
            if (time - lastFrameTime < 1) {
                try {
                    Thread.sleep(1);
                } catch ( InterruptedException e) {
                    e.printStackTrace();
                }
                time = System.currentTimeMillis();
            }
            try{
                canvas = holder.lockCanvas(null);
                // With no canvas, the frame is skipped; finally still runs but has nothing to
                // unlock.
                if(canvas == null)
                    continue;

                renderer.draw(canvas, System.nanoTime());
            } catch (Exception e){
                synchronized (holder){
                    Log.e("Holter_tag", e.getMessage(), e);
                }
                lastFrameTime = time;
            } finally {
                if(canvas != null){
                    holder.unlockCanvasAndPost(canvas);
                    lastFrameTime = time;
                }
            }

        }
    }
}
