package ru.ixrevia.common.cardiogram.gl.model;

import android.content.Context;

import app.dongle.signal.Lead;

/**
 * The atlas the chart renderer and its feature marks draw from.
 */
public class ChartAtlas extends CardiogramAtlas {
    public ChartAtlas(Context context, Lead[] leads) {
        super(context, leads);
    }
}
