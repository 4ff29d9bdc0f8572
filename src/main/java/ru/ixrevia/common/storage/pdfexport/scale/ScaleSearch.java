/*
 * Reads the whole recording through Research.openRecords and feeds every CombinedSignal chunk into
 * a LayoutScaleEstimator built from the output leads. It returns the weight that estimator selects
 * with a 0.1 exceed allowance. invert turns scale values into weights, and the caller inverts the
 * result back.
 */
package ru.ixrevia.common.storage.pdfexport.scale;

import android.content.Context;
import android.util.Log;

import app.channel.ChannelState;
import app.dongle.signal.Lead;
import app.dongle.signal.CombinedSignal;

import ru.ixrevia.common.model.ClosableIterator;
import ru.ixrevia.common.model.Research;

public class ScaleSearch {

    private final Research dataSource;
    private final Context context;
    private final float[] weights;

    public ScaleSearch(Research dataSource, Context context, float[] weights) {
        this.dataSource = dataSource;
        this.context = context;
        this.weights = weights;
    }

    /**
     * Element-wise reciprocal, e.g. [10, 20] becomes [0.1, 0.05]; a 0 entry gives infinity.
     */
    public static float[] invert(float[] in) {
        final int count = in.length;
        final float[] out = new float[count];
        int i = 0;
        while (i < count) {
            out[i] = 1f / in[i];
            i = i + 1;
        }
        return out;
    }

    public float findBestScale() {
        long start = System.currentTimeMillis();

        ChannelState info = dataSource.loadConfig(context);
        Lead[] channels = info.getProcessor().getOutputLeads();
        // 100 divided by lead 0's float scale, truncated, is passed as the estimator's window
        // size; a float scale of 0.5 gives 200.
        int gainTableIndex = (int) (100.0f / info.getLeadAt(0).getFloatScale());
        LayoutScaleEstimator estimator = new LayoutScaleEstimator(channels, gainTableIndex, weights);
        ClosableIterator<CombinedSignal> iterator = dataSource.openRecords();
        while (iterator.hasNext()) {
            CombinedSignal record = iterator.next();
            estimator.accept(record);
        }
        // Close failures are ignored because the estimate is already complete.
        try {
            iterator.close();
        } catch (Exception ignored) {
        }

        Log.d("dongleTransport", String.format("getBestScale: took %d ms", System.currentTimeMillis() - start));

        // A candidate qualifies when at most 10% of the windows exceed its threshold.
        return estimator.selectScale(0.1f);
    }

}
