/*
 * Turns screen density (or a given pixel width), a gain and a scale, together with the recording's
 * sample rate and export decimation, into the pixel and time factors the renderers draw with. Each
 * constructor sets the lead list, the offset arrays, the recording and the export settings before
 * calling applyLayout, because applyLayout reads the recording's channels and the decimation.
 * setWindowSeconds later sets offset, which getDuration and getBlockSize scale. The per-lead
 * offsets are set in applyLayout, to half the lead width, and read back through getLeadOffset.
 */
package ru.ixrevia.common.cardiogram.drawing;

import android.util.DisplayMetrics;
import app.channel.ChannelState;
import app.dongle.signal.Lead;
import ru.ixrevia.common.storage.pdfexport.ExportSettings;
import ru.ixrevia.common.storage.pdfexport.LeadLayout;
import ru.ixrevia.transport.device.ChannelBuffer;

public class CardiogramConfig {
	private final ChannelState recording;

	private int gain = 32 / 32;
	private float leadScale = 0.04F;
	private float amplitudeScale = 0.1F;

	private float dpiX;
	private float dpiY;

	private float leadWidthPx;

	private double pixelsPerMm;
	private float xPixelsPerMm;
	private float yPixelsPerMm;
	private float pixelsPerMmY;
	private float pixelsPerMv;
	private int bufferSize;
	private boolean compact;
	private boolean filled;
	private int leadSpan;
	private int offset = 0;
	private final Lead[] leads;
	private final float[] leadOffsets;
	private final float[] leadMids;
	private ExportSettings exportSettings;

	public CardiogramConfig(boolean physical, ChannelState bridge,
			DisplayMetrics metrics, int gain, float scale) {
		float dpiX;
		float dpiY;

		// Physical mode uses the measured dpi; otherwise dpi is 160 × density, so density 2 gives
		// 320 on both axes.
		if (physical) {
			dpiX = metrics.xdpi;
			dpiY = metrics.ydpi;
		} else {
			dpiX = 160 * metrics.density;
			dpiY = 160 * metrics.density;
		}
		leads = bridge.getProcessor().getOutputLeads();
		leadOffsets = new float[leads.length];
		leadMids = new float[leads.length];
		this.recording = bridge;
		// The live view draws every sample; applyLayout reads the unit size from it.
		this.exportSettings = ExportSettings.QualityFull;
		this.applyLayout(LeadLayout.Leads6, dpiX, dpiY, gain, scale);
	}

	private void applyLayout(LeadLayout layout, float dpiX, float dpiY,
			int gain, float scale) {
		ChannelBuffer[] cr = recording.getLeads();

		float leadScale = layout.maxScale();
		this.leadWidthPx = leadScale * scale;
		// leadScale is stored as the reciprocal of gain: gain 10 gives 0.1.
		this.leadScale = 1.f/gain;
		this.amplitudeScale = scale;
		this.dpiX = dpiX;
		this.dpiY = dpiY;

		// dpi / 25.4 is pixels per millimetre: 254 dpi gives 10.
		this.xPixelsPerMm = dpiX / 25.4f;
		this.yPixelsPerMm = dpiY / 25.4f;

		// Equals xPixelsPerMm × gain / 1000, so 10 px/mm at gain 10 gives 0.1.
		this.pixelsPerMv = xPixelsPerMm / this.leadScale / 1000.0f;
		this.pixelsPerMmY = yPixelsPerMm / scale;

		// Since leadWidthPx is maxScale × scale and pixelsPerMmY is yPixelsPerMm / scale, scale
		// cancels: maxScale 5 at 10 px/mm gives a span of about 50 px.
		this.leadSpan = (int) (leadWidthPx * pixelsPerMmY);
		// This is 1000 / rate times decimation, so 500 Hz with decimation 2 gives 4.0; the rate
		// and buffer size come from the first channel alone.
		this.pixelsPerMm = 1000.0 / cr[0].getRate()
				* exportSettings.getDecimation();
		this.bufferSize = cr[0].getBufferSize();

		initOffsets();
	}

	private void initOffsets() {
		for (int i = 0; i < leads.length; ++i) {
			// Every lead starts centred at -leadWidthPx / 2, so getLeadOffset returns about half
			// the lead span in pixels.
			this.leadOffsets[i] = -this.leadWidthPx / 2;
			this.leadMids[i] = this.leadWidthPx / 2;
		}
	}

	public float getDuration() {
		// offset × pixelsPerMm × pixelsPerMv: offset 500 with 4.0 and 0.1 gives 200.
		return (float) (offset * pixelsPerMm * pixelsPerMv);
	}

	public int getOffset() {
		return offset;
	}

	float getDensityScale() {
		// Equals metrics.density in non-physical mode; with the width constructor it is widthPx /
		// 160.
		return dpiX / 160.0f;
	}

	public float getFrequency() {
		return (float) recording.getFirstLead().getRate();
	}

	public int getLeadSpan() {
		return leadSpan;
	}

	public Lead[] getLeads() {
		return leads;
	}

	public float getXPixelsPerMm() {
		return xPixelsPerMm;
	}

	public float getYPixelsPerMm() {
		return yPixelsPerMm;
	}

	public float getPixelsPerMv() {
		return pixelsPerMv;
	}

	public float getPixelsPerMmY() {
		return pixelsPerMmY;
	}

	public ExportSettings getExportSettings() {
		return exportSettings;
	}

	public ChannelState getRecording() {
		return recording;
	}

	public double getScale() {
		return this.pixelsPerMm;
	}

	public int getBlockSize() {
		return offset * exportSettings.getDecimation();
	}

	public float getLeadOffset(Lead target) {
		// leadOffsets follows this config's lead list; the processor's indexOfLead gives a recorded
		// channel and -1 for a computed lead.
		int idx = java.util.Arrays.asList(leads).indexOf(target);
		// A tripled single lead finds its first copy here, whose offset matches the other two.
		return -leadOffsets[idx] * pixelsPerMmY;
	}

	public boolean isCompact() {
		return this.compact;
	}

	public boolean isFilled() {
		return this.filled;
	}

	public void setFilled(boolean filled) {
		this.filled = filled;
	}

	public void setWindowSeconds(float seconds) {
		double rate = recording.getLeadAt(0).getRate();
		// Converts seconds to kept samples: 2 s at 500 Hz with decimation 2 gives 500, and
		// getBlockSize turns that back into 1000 input samples.
		offset = (int) Math.round(seconds * rate
				/ exportSettings.getDecimation());
	}

	public CardiogramConfig(ChannelState cr, float widthPx, int gain,
			float scale, LeadLayout layout, ExportSettings settings) {

		// A single-lead recording is shown as three identical traces.
		if (cr.getProcessor().getOutputLeads().length == 1) {
			Lead l = cr.getProcessor().getOutputLeads()[0];
			leads = new Lead[] { l, l, l };
		} else {
			leads = cr.getProcessor().getOutputLeads();
		}
		leadOffsets = new float[leads.length];
		leadMids = new float[leads.length];
		this.exportSettings = settings;
		this.recording = cr;
		// widthPx is passed as both dpi values, so xPixelsPerMm and yPixelsPerMm both become
		// widthPx / 25.4.
		this.applyLayout(layout, widthPx, widthPx, gain, scale);
	}

}
