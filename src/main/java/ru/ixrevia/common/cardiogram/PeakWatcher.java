/*
 * Plays a tone when a window of samples carries a beat annotation that matches the selected peak
 * type. Each call scans the window's annotation slots. An RsPeakType entry switches which peaks
 * count; the last one in the window wins, and the choice persists across calls. EcgAnnotation
 * entries mark whether R or S peaks were seen. Tones are throttled to at most one per 150 ms.
 */
package ru.ixrevia.common.cardiogram;

import ru.ixrevia.common.cardiogram.gl.SampleWindow;
import ru.ixrevia.common.ecg.wavelet.EcgAnnotation;
import ru.ixrevia.common.ecg.wavelet.RsPeakType;
import ru.ixrevia.ecgdongle.audio.TonePlayer;

public class PeakWatcher {
    private final TonePlayer dongleControl;
    private RsPeakType peakType;
    long lastBeepTime;

    public PeakWatcher() {
        dongleControl = TonePlayer.createDefault();
        peakType = RsPeakType.R_PEAKS;
    }

    public void onSamplesReceived(SampleWindow window) {
        // парсим аннотации
        int sampleCount = window.sampleCount;
        Object[] annotations = window.annotations;
        // This local shadows the field; it stays null when the window holds no type change,
        // leaving the stored type as it was.
        RsPeakType peakType = null;
        boolean rs = false, rb = false;
        for (int i=0;i<sampleCount;i++) {
            Object oo = annotations[i];
            if (oo != null) {
                if (oo instanceof RsPeakType) {
                    peakType = (RsPeakType) oo;
                }
                else if (oo instanceof EcgAnnotation) {
                    switch ((EcgAnnotation)oo) {
                        case RPEAK_BIG:
                        case RPEAK_SMALL:
                            rb = true;
                            break;
                        case SPEAK_BIG:
                        case SPEAK_SMALL:
                            rs = true;
                            break;
                    }
                }
            }
        }
        if (peakType != null) {
            this.peakType = peakType;
        }
        // проверяем тип пиков, если надо - играем
        if ((rb && this.peakType == RsPeakType.R_PEAKS) || (rs && this.peakType == RsPeakType.S_PEAKS)) {
            // Example: a matching peak 100 ms after the last tone is skipped, while one at 151 ms
            // plays.
            if (System.currentTimeMillis() - lastBeepTime > 150) {
                dongleControl.play();
                lastBeepTime = System.currentTimeMillis();
            }
        }
    }

    public void stop() {
        dongleControl.stop();
    }
}
