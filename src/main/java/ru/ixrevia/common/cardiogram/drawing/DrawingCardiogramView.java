/*
 * Shows a live cardiogram by running a DrawThread that paints onto this SurfaceView. The thread
 * starts only when the surface exists, playback is on and applyParams has supplied a data source.
 * Both surfaceCreated and applyParams call startThread, so whichever arrives last starts it. Later
 * changes to speed, voltage scale or surface size build a fresh CardiogramConfig and push it to
 * the running thread through refreshRender. surfaceDestroyed stops the thread and joins it. Zoom
 * gestures arrive as a matrix for the thread, and a double tap toggles its pause.
 */
package ru.ixrevia.common.cardiogram.drawing;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.Arrays;

import app.channel.ChannelState;
import app.dongle.signal.Lead;
import app.zoom.MatrixZoomListener;
import ru.ixrevia.common.cardiogram.CardiogramParams;
import ru.ixrevia.common.cardiogram.CardiogramView;
import ru.ixrevia.common.research.ResearchPresenter;
import ru.ixrevia.common.buffer.StreamBuffer;

public class DrawingCardiogramView extends SurfaceView implements
        SurfaceHolder.Callback, CardiogramView, MatrixZoomListener.MatrixListener {

    DrawThread drawThread;

    /**
     * speed and voltageScale feed both the status line and each new CardiogramConfig. dirty is
     * handed to the thread as its FPS display flag.
     */
    int speed;
    float voltageScale;
    boolean dirty;

    private StreamBuffer researchSession;

    private final GestureDetector.OnDoubleTapListener doubleTapListener = new GestureDetector.OnDoubleTapListener() {

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            if (drawThread != null) {
                drawThread.togglePause();
            }
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent event) {
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            return false;
        }
    };

    public DrawingCardiogramView(Context context) {
        this(context, null);
    }

    public DrawingCardiogramView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DrawingCardiogramView(Context context, AttributeSet attrs,
                                 int defStyle) {
        super(context, attrs, defStyle);

        // Holds one flag per entry of Lead.ALL, all true until applyParams or setVisibleLeads
        // replaces the array.
        visibleLeads = new boolean[Lead.ALL.length];
        Arrays.fill(visibleLeads, true);

        getHolder().addCallback(this);
        // Zoom is capped at 10x, and the aspect ratio is fixed so that both axes scale together.
        scaleDetector = new MatrixZoomListener(this, true, this);
        scaleDetector.setMaxScale(10.0F);
        scaleDetector.setFixedAspect(true);
        scaleDetector.setDoubleTapListener(doubleTapListener);
    }

    /**
     * Builds the status line from speed, voltage scale and the device name when one is known. It
     * returns early without a thread; a thread exists only once researchSession is set, so the
     * getOwner call has a session.
     */
    private void updateStatusText() {
        if (drawThread == null) {
            return;
        }
        drawThread.getSettings();
        ChannelState rs = researchSession.getOwner();
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("мм/сек %d, ", speed));
        sb.append(String.format(" мВ/мм: %.1f",voltageScale));
        String deviceName = rs.getDeviceName();
        if (deviceName != null) {
            sb.append(", ");
            sb.append(deviceName);
        }
        drawThread.setInfo(sb.toString());
    }

    boolean playing = true;
    boolean paused = false;

    @Override
    public void setObservableResearchStatus(ResearchPresenter researchStatus) {
    }

    @Override
    public void applyParams(CardiogramParams params) {
        // Stores every parameter before startThread, so a thread created or refreshed there sees
        // the new values.
        researchSession = params.dataProcessor;
        visibleLeads = params.selectedLeads;
        scrollingCardiogram = params.scrolling;
        speed = params.speed;
        voltageScale = params.voltageScale;
        useLabels = params.showLabels;
        startThread();
    }

    @Override
    public void setShowLabels(boolean showLabels) {
    }


    MatrixZoomListener scaleDetector;

    @Override
    public void onMatrixChanged(Matrix matrix) {
        if (drawThread != null) {
            drawThread.setMatrix(matrix);
        }
    }

    /**
     * Requires a running thread. The new settings are pushed first so that getContentHeight
     * reflects them; the zoom pivot height is then the larger of that content height and the view
     * height.
     */
    void refreshRender() {
        updateRenderParams();
        updateStatusText();

        int height = getHeight();
        int useHeight = drawThread.getContentHeight();
        useHeight = Math.max(useHeight, height);
        scaleDetector.setPivotSize(getWidth(), useHeight);
    }

    void updateRenderParams() {
        ChannelState rs = researchSession.getOwner();
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // A new config is built on every call from the current fields; its filled flag follows the
        // scrolling mode.
        CardiogramConfig config = new CardiogramConfig(useLabels, rs, displayMetrics,
                speed, voltageScale);
        config.setFilled(scrollingCardiogram);
        drawThread.setSettings(config);
    }

    boolean surfaceReady;

    public void startThread() {
        // All three conditions must hold. Otherwise nothing happens, and a later surfaceCreated or
        // applyParams tries again.
        boolean doStart = surfaceReady && (playing && (researchSession != null));

        // The new Exception only records the caller's stack in the log.
        Log.d("ecgDongleX", "ActiveResearchJoinedViews startThread, play = " + Boolean.toString(doStart), new Exception());
        if (doStart) {
            if (drawThread == null) {
                // A new thread gets its pause state, FPS flag, lead mask and settings before
                // start(), so its first frame already uses them.
                drawThread = new DrawThread(getHolder(), researchSession, getResources().getDisplayMetrics());

                drawThread.setPaused(paused);
                drawThread.setShowFps(dirty);
                drawThread.setLeadMask(visibleLeads);
                refreshRender();
                drawThread.start();
            } else {
                // An existing thread is kept and rebound to the current source rather than
                // restarted.
                drawThread.setSignalSource(researchSession, getResources().getDisplayMetrics());
                drawThread.setPaused(paused);
                drawThread.setShowFps(dirty);
                drawThread.setLeadMask(visibleLeads);
                refreshRender();
            }
        }
    }

    /** Stops the drawing thread and waits for it to finish. */
    void stopThread() {
        if (drawThread != null) {
            boolean retry = true;
            drawThread.stopThread();
            while (retry) {
                try {
                    drawThread.join();
                    retry = false;
                } catch (InterruptedException e) {

                }
            }
            drawThread = null;
        }
    }

    /**
     * Only the running thread is paused; the paused field is left unchanged, so a thread created
     * later starts with that field's value.
     */
    @Override
    public void onPause() {
        if( drawThread != null) {
            drawThread.setPaused(true);
        }
    }

    @Override
    public void onResume() {
        if( drawThread != null) {
            drawThread.setPaused(false);
        }
    }

    /**
     * A running thread only gets its smoothing switched here. The config's filled flag follows at
     * the next refreshRender.
     */
    @Override
    public void setScrollingCardiogram(boolean scrollingCardiogram) {
        this.scrollingCardiogram = scrollingCardiogram;
        if (this.drawThread != null) {
            this.drawThread.setSmoothing(scrollingCardiogram);
        }
    }

    private boolean scrollingCardiogram = false;

    @Override
    public void setSpeed(int speed) {
        this.speed = speed;
        if( drawThread != null) {
            refreshRender();
        }
    }

    private boolean[] visibleLeads;

    /**
     * The caller's array is kept by reference and handed to the thread as is.
     */
    public void setVisibleLeads(boolean[] selectedLeads) {
        this.visibleLeads = selectedLeads;
        if ( drawThread != null) {
            this.drawThread.setLeadMask(selectedLeads);
        }
    }

    @Override
    public void setVoltageScale(float voltageScale) {
        this.voltageScale = voltageScale;
        if( drawThread != null) {
            refreshRender();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder arg0, int format, int width, int height) {
        if( drawThread != null) {
            refreshRender();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder arg0) {
        surfaceReady = true;
        startThread();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder arg0) {
        // The thread is stopped and joined here, before this callback returns.
        surfaceReady = false;
        stopThread();
    }

    private boolean useLabels = false;

}
