/*
 * Collects per-frame timings for named render sections and rolls them into per-window statistics.
 * A start/end pair stamps System.nanoTime and stores the elapsed milliseconds. endFrame closes
 * Render, folds every section's duration into the current total, min and max, and clears the
 * per-frame arrays. Once a window has run at least one second, computeWindowStats derives fps and
 * averages, adds the window to running sums and opens a new one.
 */
package ru.ixrevia.common.cardiogram.gl;

import java.util.Arrays;

public class FrameStats {

    private enum StatKind {
        total,
        min,
        max,
        average
    }

    /**
     * Each ordinal indexes every per-section array, and sectionNames takes the constant names. A
     * section that is not ended during a frame records 0 ms for that frame, which pulls its min to
     * 0.
     */
    private enum Section {
        fps,
        Render,
        Get,
        Fill,
        Grid,
        CG,
        CalcAALine,
        DrawAALine,
    }

    int frameCount;
    float fps;
    StringBuilder builder;
    long[] sectionStartNanos;
    double[] sectionDurationsMs;
    long windowStartNanos;
    int windowCount;
    private final String[] sectionNames;

    private static final int totalIndex = StatKind.total.ordinal();
    private static final int minIndex = StatKind.min.ordinal();
    private static final int maxIndex = StatKind.max.ordinal();
    private static final int averageIndex = StatKind.average.ordinal();
    private static final int sectionCount = Section.values().length;
    private static final int statCount = StatKind.values().length;
    /**
     * Stat tables indexed [section][StatKind]: current holds the open window, accumulated sums
     * finished windows, and averages is accumulated divided by windowCount.
     */
    double[][] current;
    double[][] accumulated;
    double[][] averages;
    private boolean frozen;

    public FrameStats() {
        sectionNames = new String[sectionCount];
        windowStartNanos = System.nanoTime();
        sectionStartNanos = new long[sectionCount];
        sectionDurationsMs = new double[sectionCount];
        current = new double[sectionCount][statCount];
        accumulated = new double[sectionCount][statCount];
        averages = new double[sectionCount][statCount];
        builder = new StringBuilder();

        for (int i = 0; i < sectionCount; i++) {
            sectionNames[i] = Section.values()[i].name();
            // Seeding min with MAX_VALUE lets the first frame's duration replace it.
            current[i][minIndex] = Double.MAX_VALUE;
        }
    }

    public void endCalcAaLine() {
        endSection(Section.CalcAALine);
    }

    public void endFill() {
        endSection(Section.Fill);
    }

    public void endGrid() {
        endSection(Section.Grid);
    }

    public void endGet() {
        endSection(Section.Get);
    }

    public int getFps() {
        return (int) fps;
    }

    void endSection(Section section) {
        // Converts nanoseconds to milliseconds, so 2,500,000 ns elapsed gives 2.5 ms.
        sectionDurationsMs[section.ordinal()] =
                (System.nanoTime() - sectionStartNanos[section.ordinal()]) / 1.0e6;
    }

    public void endFrame() {
        long now = System.nanoTime();
        endSection(Section.Render);

        for (int section = 0; section < sectionCount; ++section) {
            double duration = sectionDurationsMs[section];
            current[section][totalIndex] += duration;
            if (current[section][minIndex] > duration) {
                current[section][minIndex] = duration;
            }
            if (current[section][maxIndex] < duration) {
                current[section][maxIndex] = duration;
            }
        }
        frameCount++;
        // Clearing both arrays means a section not timed in the next frame adds 0 ms rather than
        // repeating this frame's value.
        Arrays.fill(sectionStartNanos, 0);
        Arrays.fill(sectionDurationsMs, 0);

        long diff = now - windowStartNanos;
        // The window closes on the first endFrame at least 1e9 ns after it opened, so it may run
        // slightly longer.
        if (diff >= 1000000000L) {
            computeWindowStats();
        }
    }

    public void startRender() {
        startSection(Section.Render);
    }

    void computeWindowStats() {

        long now = System.nanoTime();

        // The frame count is used directly as fps because the window lasts about one second, so 60
        // frames gives 60.
        fps = (float) (1.0 * frameCount);

        for (int section = 0; section < sectionCount; ++section) {
            // Average per frame: Render totalling 300 ms over 60 frames gives 5 ms.
            current[section][averageIndex] = current[section][totalIndex] / fps;
        }

        windowCount++;

        for (int section = 0; section < sectionCount; ++section) {
            for (int i1 = 0; i1 < statCount; ++i1) {
                accumulated[section][i1] += current[section][i1];
                // Every stat, min and max included, is averaged across windows; Render averages of
                // 4, 5 and 6 ms over three windows give 5 ms.
                averages[section][i1] = accumulated[section][i1] / windowCount;
            }
        }

        frameCount = 0;
        windowStartNanos = System.nanoTime();

        // At the twentieth window the running sums restart and frozen is set, so no later window
        // triggers this reset again.
        if (windowCount == 20 && !frozen) {
            resetStats();
        }

        for (int section = 0; section < sectionCount; section++) {
            Arrays.fill(current[section], 0);
            current[section][minIndex] = Double.MAX_VALUE;
        }
    }

    void startSection(Section section) {
        sectionStartNanos[section.ordinal()] = System.nanoTime();
    }

    void resetStats() {
        windowCount = 0;
        for (int section = 0; section < sectionCount; ++section) {
            Arrays.fill(current[section], 0);
            current[section][minIndex] = Double.MAX_VALUE;
            Arrays.fill(accumulated[section], 0);
        }
        frozen = true;
    }

    public void startCalcAaLine() {
        startSection(Section.CalcAALine);
    }

    public void startFill() {
        startSection(Section.Fill);
    }

    public void startGrid() {
        startSection(Section.Grid);
    }

    public void startGet() {
        startSection(Section.Get);
    }

    String formatStats(String prefix, Section section, double[][] stats) {
        return String.format("%s: ∑/</>/a: %.1f, %.1f, %.1f, %.1f ",
                prefix,
                stats[section.ordinal()][totalIndex],
                stats[section.ordinal()][minIndex],
                stats[section.ordinal()][maxIndex],
                stats[section.ordinal()][averageIndex]);
    }

    @Override
    public String toString() {
        // Reads current, which computeWindowStats clears at each window end, so the figures cover
        // only the open window; fps comes from the last closed window.
        return new StringBuilder(String.format("FPS: %.1f ", fps))
                .append(formatStats("this", Section.Render, current))
                .append(formatStats("grid", Section.Grid, current))
                .append(formatStats("cg", Section.CG, current))
                .append(formatStats("calcAAline", Section.CalcAALine, current))
                .append(formatStats("drawAAline", Section.DrawAALine, current))
                .toString();
    }

}
