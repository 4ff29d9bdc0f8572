/*
 * Chooses a display scale by streaming signal chunks and tracking, per window, the largest
 * difference between adjacent leads. Each candidate weight gets a threshold equal to the layout's
 * maxScale divided by the weight, and every window whose largest difference is above it counts
 * against that candidate. Callers feed every chunk through accept and then call selectScale once;
 * it closes any partial window and returns the last candidate whose exceed ratio is within the
 * given limit.
 */
package ru.ixrevia.common.storage.pdfexport.scale;

import app.dongle.signal.Lead;
import app.dongle.signal.Signal;

import ru.ixrevia.common.storage.pdfexport.LeadLayout;

public class LayoutScaleEstimator {

    private final float[] targets;
    private final int windowSize;
    private final Lead[] leads;
    private final float[] thresholds;
    private int[] exceedCount;
    private int samplesInWindow = 0;
    private int windowCount = 0;
    private final MaxDeltaTracker primaryTracker;
    private final MaxDeltaTracker secondaryTracker;

    /**
     * leads.length must be a count LeadLayout.fromLeadCount supports, or construction throws.
     */
    public LayoutScaleEstimator(
            Lead[] leads,
            int windowSize,
            float[] scaleWeights) {
        this.leads = leads;
        this.targets = scaleWeights;
        this.windowSize = windowSize;

        LeadLayout layout = LeadLayout.fromLeadCount(leads.length);

        // With two separate trackers, the pair aVF and V1 is never compared, so the step between
        // the last limb lead and the first chest lead does not count as a difference. For this
        // layout the given leads array is not used for tracking.
        if (layout == LeadLayout.Leads8) {
            // отведения от конечностей и грудные отслеживаются отдельно
            primaryTracker = new MaxDeltaTracker(new Lead[]{
                    Lead.I,
                    Lead.II,
                    Lead.III,
                    Lead.aVR,
                    Lead.aVL,
                    Lead.aVF
            });
            secondaryTracker = new MaxDeltaTracker(new Lead[]{
                    Lead.V1,
                    Lead.V2,
                    Lead.V3,
                    Lead.V4,
                    Lead.V5,
                    Lead.V6
            });
        } else {
            primaryTracker = new MaxDeltaTracker(leads);
            secondaryTracker = null;
        }

        this.thresholds = new float[scaleWeights.length];
        float maxValue = layout.maxScale();
        int i = 0;
        while (i < scaleWeights.length) {
            // Example for a 3-lead layout (maxScale 40): weight 0.1 gives a threshold of 400 and
            // weight 0.05 gives 800, so larger weights get lower thresholds and are exceeded more
            // often.
            thresholds[i] = maxValue /  scaleWeights[i];
            i++;
        }

        // число срабатываний для порогов
        exceedCount = new int[scaleWeights.length];
    }

    /**
     * A chunk is never split, so a window closes at the first chunk that brings the sample count
     * to windowSize or beyond and may hold more samples than windowSize.
     */
    public void accept(Signal sampleData) {
        primaryTracker.collect(sampleData);
        if(secondaryTracker != null) secondaryTracker.collect(sampleData);

        samplesInWindow += sampleData.length();
        if (samplesInWindow >= windowSize) {
            closeWindow();
        }
    }

    /**
     * Counts the window against every threshold below its largest difference, then clears the
     * trackers and the sample count for the next window.
     */
    void closeWindow() {
        float maxDelta = primaryTracker.getMaxDelta();
        if(secondaryTracker != null) maxDelta = Math.max(maxDelta,secondaryTracker.getMaxDelta());
        int i = 0;
        while (i < thresholds.length) {
            float t = thresholds[i];
            if (t < maxDelta) exceedCount[i]++;
            i++;
        }
        windowCount++;
        samplesInWindow = 0;
        primaryTracker.reset();
        if(secondaryTracker != null) secondaryTracker.reset();
    }

    public float[] exceedRatios() {
        int k = targets.length;
        float[] exceedRatios = new float[k];
        int i = 0;
        while (i < k) {
            int x = exceedCount[i];
            // With no windows this is 0/0 = NaN. NaN fails every comparison, so selectScale then
            // falls back to the first target.
            exceedRatios[i] = (float) x / (float) windowCount;
            i++;
        }
        return exceedRatios;
    }

    /**
     * Example with ratios [0.0, 0.05, 0.3] and threshold 0.1: 0.3 fails, 0.05 passes, so
     * targets[1] is returned.
     */
    public float selectScale(float threshold) {
        // Closes a trailing partial window so its samples are counted too.
        if (samplesInWindow > 0) closeWindow();
        float[] exceedRatios = exceedRatios();
        // Scans from the last target backwards and returns the first one within the allowed ratio.
        // If none qualifies, it returns the first target.
        for (int i = exceedRatios.length - 1; i >= 0; i--) {
            if (exceedRatios[i] <= threshold) return targets[i];
        }
        return targets[0];
    }

}
