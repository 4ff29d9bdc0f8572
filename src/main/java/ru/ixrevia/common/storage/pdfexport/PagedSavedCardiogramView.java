/*
 * Android view that renders a saved recording one page at a time. setResearch opens the config and
 * a record iterator, and setLayoutMode, setCardiogramCollHSpace and setQuality supply settings.
 * configure then builds the CardiogramConfig, a StreamBuffer sized to one page of samples and the
 * renderer, so it must come after them. loadNextPage fills that buffer from the iterator and
 * advances the page number, and draw hands the canvas to the renderer. After setPageByViewSize,
 * each layout to a new width rebuilds the same objects for that width.
 */
package ru.ixrevia.common.storage.pdfexport;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;

import app.channel.ChannelState;
import app.dongle.signal.CombinedSignal;
import app.dongle.signal.Lead;
import app.dongle.signal.Signal;
import ru.ixrevia.common.cardiogram.drawing.CardiogramConfig;
import ru.ixrevia.common.cardiogram.drawing.CardiogramRenderer;
import ru.ixrevia.common.model.ClosableIterator;
import ru.ixrevia.common.model.Research;
import ru.ixrevia.common.buffer.StreamBuffer;

public class PagedSavedCardiogramView extends View {

	Research research;
	ChannelState database;
	ClosableIterator<CombinedSignal> pageSource;
	StreamBuffer pageBuffer;
	CardiogramRenderer renderer;
	CardiogramConfig drawing;

	int currentPage;
	int pageCount;
	LeadLayout layoutMode;
	Lead[] leads;
	private int viewWidth;
	private int viewHeight;
	private float dpi;
	private int speed;
	private boolean pageBySize;
	private float hSpace;
	private float mvPerMm;
	ExportSettings quality = ExportSettings.QualityFull;
	float pageSeconds;

	public PagedSavedCardiogramView(Context context) {
		super(context);
		setWillNotDraw(false);
	}

	public PagedSavedCardiogramView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	public PagedSavedCardiogramView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);
	}

	/**
	 * Requires setResearch first; a failure to close is logged, not rethrown.
	 */
	public void closePages() {
		try {
			pageSource.close();
		} catch (IOException e) {
			Log.e("PagedSavedCardiogramVie", e.getMessage(), e);
		}
	}

	/**
	 * True while buffered samples remain or the iterator has more, so a partly drained buffer
	 * still counts as a page.
	 */
	public boolean hasNextPage() {
		return pageBuffer.getAvailable() > 0 || pageSource.hasNext();
	}

	public boolean loadNextPage() {
		// Stops at one page of samples or at the end of the records, so the last page can be
		// short; the method returns false only when nothing is buffered.
		while (pageBuffer.getAvailable() < pageCount && pageSource.hasNext()) {
			Signal signal = pageSource.next();
			pageBuffer.push(signal);
		}
		if (pageBuffer.getAvailable() == 0) {
			return false;
		}
		renderer.release();
		// Capped at pageCount so a short final page passes only the samples it has.
		int count = Math.min(pageCount, pageBuffer.getAvailable());

		renderer.getLeadPosition(count);
		// Starts at zero, so the first loaded page is 1, which getPageStartSec relies on.
		currentPage++;
		return true;
	}

	/**
	 * Needs database, leads and layoutMode set and a view that already has layout params, or it
	 * throws; maxMv is kept as mvPerMm.
	 */
	void configure(float pageSeconds, float widthMm, float dpi, int speed,
			float maxMv) {

		this.dpi = dpi;
		this.speed = speed;
		this.pageSeconds = pageSeconds;
		this.mvPerMm = maxMv;

		drawing = new CardiogramConfig(database, dpi, speed, maxMv,
				layoutMode, quality);
		drawing.setWindowSeconds(pageSeconds);
		// One page's sample block, which sizes the StreamBuffer and caps each fill in
		// loadNextPage.
		pageCount = drawing.getBlockSize();

		// millimetres to pixels at the given dpi
		viewWidth = Math.round(widthMm / 25.4f * dpi) + 3;
		// Each height is the lead count times the lead span plus 3 px; Leads12 stacks half the
		// leads per column and Leads1 uses three spans. With 250 mm at 72 dpi the width is 709 + 3
		// = 712 px.
		switch (layoutMode) {
		case Leads8:
			viewHeight = leads.length * drawing.getLeadSpan() + 3;
			break;
		case Leads3:
			viewHeight = leads.length * drawing.getLeadSpan() + 3;
			break;
		case Leads12:
			viewHeight = drawing.getLeadSpan() * leads.length / 2 + 3;
			break;
		case Leads6:
			viewHeight = leads.length * drawing.getLeadSpan() + 3;
			break;
		case Leads1:
			viewHeight = drawing.getLeadSpan() * 3 + 3;
			break;
		default:
			throw new RuntimeException("not implemented for mode "
					+ layoutMode.name());
		}

		// Replaces the buffer and the renderer, dropping anything buffered earlier.
		pageBuffer = new StreamBuffer(database, pageCount);
		renderer = new CardiogramRenderer(pageBuffer, layoutMode, viewWidth,
				viewHeight, dpi, drawing);
		renderer.setScale(hSpace);

		ViewGroup.LayoutParams layoutParams = getLayoutParams();
		layoutParams.width = viewWidth;
		layoutParams.height = viewHeight;
		setLayoutParams(layoutParams);

	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		if (renderer != null) {
			renderer.draw(canvas);
		}
	}

	// Recomputes the page length from the view width when paging by view size.
	void relayout(int width) {
		// Skips unless width paging is on and the width changed, so repeated onLayout calls with
		// the same width do nothing.
		if (!pageBySize)
			return;
		if (viewWidth == width)
			return;
		drawing = new CardiogramConfig(database, dpi, speed, mvPerMm,
				layoutMode, quality);
		// Converts pixels back to millimetres, then to seconds: 709 px at 72 dpi and 25 mm/s gives
		// about 10 s. Leads12 halves it because two columns share the width.
		pageSeconds = width / dpi * 25.4f / speed;
		if (layoutMode == LeadLayout.Leads12) {
			pageSeconds /= 2f;
		}
		drawing.setWindowSeconds(pageSeconds);
		pageCount = drawing.getBlockSize();
		viewWidth = width;
		// Unlike configure, no 3 px is added to either size here.
		switch (layoutMode) {
		case Leads1:
			viewHeight = drawing.getLeadSpan() * 3;
			break;
		case Leads3:
		case Leads6:
		case Leads8:
			viewHeight = leads.length * drawing.getLeadSpan();
			break;
		case Leads12:
			viewHeight = drawing.getLeadSpan() * leads.length / 2;
			break;
		default:
			throw new RuntimeException("not implemented for mode "
					+ layoutMode.name());
		}
		pageBuffer = new StreamBuffer(database, pageCount);
		renderer = new CardiogramRenderer(pageBuffer, layoutMode, viewWidth,
				viewHeight, dpi, drawing);
		renderer.setScale(hSpace);
		ViewGroup.LayoutParams layoutParams = getLayoutParams();
		layoutParams.width = viewWidth;
		layoutParams.height = viewHeight;
		setLayoutParams(layoutParams);
		// currentPage is not reset, so each rebuild moves it on by one.
		loadNextPage();
	}

	public int getContentHeight() {
		return viewHeight;
	}

	public int getContentWidth() {
		return viewWidth;
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public float getMvPerMm() {
		return mvPerMm;
	}

	/**
	 * Page 3 with 10 s pages starts at 20 s.
	 */
	public float getPageStartSec() {
		return (currentPage - 1) * pageSeconds;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		int width = right - left;
		relayout(width);
	}

	/**
	 * Kept and applied when configure or relayout creates the renderer.
	 */
	public void setCardiogramCollHSpace(float collHSpace) {
		hSpace = collHSpace;
		if (renderer != null) {
			renderer.setScale(hSpace);
		}
	}

	public void setLayoutMode(LeadLayout leadLayout) {
		layoutMode = leadLayout;
	}

	/**
	 * Enables relayout; the dpi and speed given here drive its seconds calculation.
	 */
	public void setPageByViewSize(float dpi, int speed) {
		this.dpi = dpi;
		this.speed = speed;
		pageBySize = true;
	}

	public void setQuality(ExportSettings settings) {
		this.quality = settings;
	}

	/**
	 * leads is the processor's output lead list, and its length sets the view height.
	 */
	public void setResearch(Research research) {

		this.research = research;
		database = research.loadConfig(getContext());
		pageSource = research.openRecords();
		leads = research.loadConfig(getContext()).getProcessor().getOutputLeads();
	}

}
