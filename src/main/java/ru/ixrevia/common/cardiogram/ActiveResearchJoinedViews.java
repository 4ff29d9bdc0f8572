/*
 * Hosts one cardiogram surface, either GL or canvas-drawn as fixed by a static constant, and
 * passes settings to it. It is itself a CardiogramSettings: each getter returns CardiogramDefaults
 * until a settings storage is attached, and after that it delegates to the storage. Attaching a
 * storage registers this object as that storage's listener, so the onXxxChanged callbacks forward
 * speed, scale, scrolling and label changes straight to the view. setDataProcessor builds one
 * CardiogramParams snapshot from the current settings and applies it. GL-only calls do nothing or
 * return fallbacks when the view is not a GlCardiogramView.
 */
package ru.ixrevia.common.cardiogram;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.android.grafika.gles10.EglConfigInfo;

import app.dongle.signal.Lead;

import ru.ixrevia.common.buffer.StreamBuffer;
import ru.ixrevia.common.cardiogram.drawing.DrawingCardiogramView;
import ru.ixrevia.common.cardiogram.gl.GlCardiogramView;
import ru.ixrevia.common.cardiogram.gl.GlConfig;
import ru.ixrevia.common.cardiogram.gl.OnDrawingStartedListener;
import ru.ixrevia.common.research.ResearchPresenter;

public class ActiveResearchJoinedViews extends FrameLayout implements CardiogramSettings {
    /**
     * Picks which view the constructor creates; with GlDrawing the GL-specific methods below reach
     * a real GlCardiogramView.
     */
    private static final DrawingMode drawingMode = DrawingMode.GlDrawing;

    private final CardiogramView cardiogramView;
    private StreamBuffer dataProcessor;
    CardiogramSettings settings;

    /**
     * Gives the storage a back-reference to this object, then keeps it as the settings source.
     * When asked, and when the storage is a View, it is added as child 0 so the FrameLayout draws
     * it before the cardiogram surface. The storage's change callbacks then arrive here through
     * setListener.
     */
    public void setCardiogramSettingsStorage(CardiogramSettings cardiogramSettingsStorage, boolean displaywrapper) {
        cardiogramSettingsStorage.setCardiogramSettings(this);
        this.settings = cardiogramSettingsStorage;
        if (displaywrapper && cardiogramSettingsStorage instanceof View) {
            addView((View)settings, 0);
        }
        settings.setListener(this);
    }

    public void setObservableResearchStatus(ResearchPresenter status) {
        cardiogramView.setObservableResearchStatus(status);
    }

    public ActiveResearchJoinedViews(Context context) {
        this(context, null);
    }


    public ActiveResearchJoinedViews(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Each branch creates one object and holds it under two types: SurfaceView for addView and
        // CardiogramView for the drawing calls.
        CardiogramView cardiogramView = null;
        SurfaceView surfaceView = null;
        switch (drawingMode) {
            case GlDrawing:
                GlCardiogramView vv = new GlCardiogramView(getContext());
                surfaceView = vv;
                cardiogramView = vv;
                break;
            case RegularDrawing:
                DrawingCardiogramView dcv = new DrawingCardiogramView(getContext());
                surfaceView = dcv;
                cardiogramView = dcv;
                break;
        }
        addView(surfaceView);
        this.cardiogramView = cardiogramView;
    }

    public void setCardiogramSettings(CardiogramSettings instance) {

    }

    public void setListener(CardiogramListener listener) {

    }

// ====================== DRAW ==========================================================================================
    public void setDataProcessor(StreamBuffer processor) {
        // The check is by identity, so passing the same buffer again does not rebuild or reapply
        // the params. Later setting changes reach the view through the onXxxChanged callbacks
        // instead.
        if (dataProcessor == processor) {
            return;
        }
        dataProcessor = processor;
        // researchRunning is always false here. autoSpeed is set after construction because the
        // constructor has no parameter for it.
        CardiogramParams params = new CardiogramParams(processor,
                getSpeed(),
                getVoltageScale(),
                getSelectedLeads(),
                isShowingLabels(), false,
                isScrolling()
        );
        params.autoSpeed = isAutoSpeed();
        cardiogramView.applyParams(params);
    }

    public void onPause() {
        cardiogramView.onPause();
    }

    public void onResume() {
        cardiogramView.onResume();
    }

    /**
     * Called by the attached storage once it has been given this object through setListener.
     */
    @Override
    public void onSpeedChanged(int speed) {
        cardiogramView.setSpeed(speed);
    }

    @Override
    public void onVoltageScaleChanged(float scale) {
        cardiogramView.setVoltageScale(scale);
    }

    @Override
    public void onScrollingChanged(boolean scrollingEnabled) {
        cardiogramView.setScrollingCardiogram(scrollingEnabled);
    }

    @Override
    public void onLabelsChanged(boolean labels) {
        cardiogramView.setShowLabels(labels);
    }

    public void setGlConfig(GlConfig config, boolean checkRebuildNeeded) {
        if (cardiogramView instanceof GlCardiogramView) {
            GlCardiogramView glCardiogramView = (GlCardiogramView) this.cardiogramView;
            glCardiogramView.applyConfig(config, checkRebuildNeeded);
        }
    }

    public int getLod() {
        // Non-GL views report a fixed level of 5.
        return cardiogramView instanceof GlCardiogramView?((GlCardiogramView) cardiogramView).getLod():5;
    }

    public void setOnDrawingStartedCallback(OnDrawingStartedListener callback) {
        if (cardiogramView instanceof  GlCardiogramView) {
            ((GlCardiogramView) cardiogramView).setOnDrawingStartedCallback(callback);
        }
    }

    // ======================= EGL CONFIG ====================================================================================

    public EglConfigInfo getEglConfig()
    {
        // Null means the view has no EGL context, as with the canvas-drawn view.
        return cardiogramView instanceof GlCardiogramView?((GlCardiogramView) cardiogramView).getEglConfig():null;
    }

    public EglConfigInfo[] getEglConfigs()
    {
        return cardiogramView instanceof GlCardiogramView?((GlCardiogramView) cardiogramView).getEglConfigs():null;
    }

// ====================== CardiogramSettings ============================================================================
    @Override
    public boolean isScrolling() {
        // All the getters below follow one pattern: fall back to defaults while no storage is
        // attached. For example, getSelectedLeads then returns an all-true array sized to
        // Lead.ALL.
        return settings == null ? CardiogramSettings.CardiogramDefaults.defaultScrolling() : settings.isScrolling();
    }

    @Override
    public boolean isShowingLabels() {
        return settings == null ? CardiogramSettings.CardiogramDefaults.defaultShowLabels() : settings.isShowingLabels();
    }

    @Override
    public boolean isAutoSpeed() {
        return settings == null ? CardiogramSettings.CardiogramDefaults.defaultAutoSpeed() : settings.isAutoSpeed();
    }

    @Override
    public Lead[] getAllLeads() {
        return settings == null ? Lead.ALL : settings.getAllLeads();
    }

    @Override
    public boolean[] getSelectedLeads() {
        return settings == null ? CardiogramSettings.CardiogramDefaults.defaultSelectedLeads(Lead.ALL) : settings.getSelectedLeads();
    }

    @Override
    public int getSpeed() {
        return settings == null ? CardiogramSettings.CardiogramDefaults.defaultSpeed() : settings.getSpeed();
    }

    @Override
    public float getVoltageScale() {
        return settings == null ? CardiogramSettings.CardiogramDefaults.defaultVoltageScale() : settings.getVoltageScale();
    }


}
