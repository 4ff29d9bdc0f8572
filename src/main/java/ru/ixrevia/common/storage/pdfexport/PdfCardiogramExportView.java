/*
 * Lays out one PDF page of a cardiogram export: title, recording and subject text, start time,
 * legend, logo and a PagedSavedCardiogramView. setResearchInfo must be called before setResearch,
 * which applies the PageConfig (page size and padding in points, text scaled to its 72 dpi, logo),
 * configures the cardiogram and fills the texts. Each later page goes through updateLegend or
 * redraw, which load the next cardiogram page, refresh the legend and start time, and measure and
 * lay out the view at its fixed page size. A click advances while pages remain.
 */
package ru.ixrevia.common.storage.pdfexport;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGImageView;
import com.caverock.androidsvg.SVGParseException;

import java.text.SimpleDateFormat;

import app.channel.ChannelState;
import app.util.DecimalFormatter;
import ru.rentavex.view.RelativeLayoutFromResource;
import ru.ixrevia.common.AttrResources;
import ru.ixrevia.common.IdResources;
import ru.ixrevia.common.LayoutResources;
import ru.ixrevia.common.PluralResources;
import ru.ixrevia.common.StringResources;
import ru.ixrevia.common.model.Recording;
import ru.ixrevia.common.model.Research;
import ru.ixrevia.common.rhythm.estimate.DistressMessages;

public class PdfCardiogramExportView extends RelativeLayoutFromResource {

	TextView titleView;
	TextView infoView;
	TextView timeView;
	PagedSavedCardiogramView cardiogram;
	FrameLayout logoContainer;
	TextView legendView;
	Recording researchInfo;
	int logoResId;
	int gain;
	int speed;
	private float density;
	private PageConfig pageConfig;
	private LeadLayout leadMode;
	ChannelState database;
	Research research;
	TextView recordedView;

	public PdfCardiogramExportView(Context context) {
		this(context, null);
	}

	public PdfCardiogramExportView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setContent(LayoutResources.v_pdf_cardiogram_export);
		cardiogram = findViewById(IdResources.cardiogram);
		cardiogram.setBackgroundColor(0xfffff5f1);
		titleView = findViewById(IdResources.titleView);
		infoView = findViewById(IdResources.profileText);
		timeView = findViewById(IdResources.timeView);
		legendView = findViewById(IdResources.textLegend);
		logoContainer = findViewById(IdResources.logoView);
		recordedView = findViewById(IdResources.textLegend2);

		// Tapping the page shows the next one until the records run out.
		setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				if (cardiogram.hasNextPage()) {
					redraw();
				}
			}
		});
	}

	/**
	 * Builds at least three lines: time, duration, heart rate and an optional stress level; then
	 * the subject fields; then an optional comment and the filter state. needComma joins sex, age,
	 * height and weight, so with only sex and height present the line starts with sex and has no
	 * leading comma.
	 */
	private CharSequence buildInfoText() {
		Resources resources = getResources();
		Recording info = this.researchInfo;
		StringBuilder sb = new StringBuilder();
		String duration = research.getFormattedDuration(resources);
		String date = SimpleDateFormat.getDateTimeInstance().format(
				research.getBaseTime());
		boolean needComma = false;

		sb.append(resources.getString(StringResources.pdfResearchTime, date,
				duration));
		sb.append(" ");
		sb.append(resources.getString(StringResources.pdfHeartRate, (int) research.getHeartRate()));

		// Stress is shown only above 30, rounded to an integer and labelled by DistressMessages.
		if (info.getHeartRateVariability() > 30.0d) {
			int distress = (int) Math.round(info.getHeartRateVariability());
			String distressLabel = DistressMessages.distressLabel(distress, getContext());
			sb.append(String.format(getResources().getConfiguration().locale, " %s: %d (%s)", resources.getString(StringResources.pdfStressLevel), distress, distressLabel));
		}
		sb.append("\n");
		sb.append(resources.getString(StringResources.pdfSubject));
		sb.append(" ");
		if (info.getBioType() != null && info.getBioType().length() > 0) {
			sb.append(info.getBioType());
			sb.append(" ");
		}
		if (info.getBreed() != null && info.getBreed().length() > 0) {
			sb.append(info.getBreed());
			sb.append(" ");
		}
		// A name ends the subject fields with a comma and a line break.
		if (info.getName() != null && info.getName().length() > 0) {
			sb.append(info.getName());
			sb.append(",\n");
		}
		if (info.getGender() != null) {
			// sex_array must list its entries in the same order as the constants returned by
			// getGender, because the ordinal is the index.
			String sex = resources.getStringArray(AttrResources.sex_array)[researchInfo
					.getGender().ordinal()].toLowerCase();
			sb.append(resources.getString(StringResources.pdfSex));
			sb.append("\u00a0");
			sb.append(sex);
			needComma = true;
		}
		// Zero is a valid age; a negative age means unknown and is left out.
		if (info.getAge() >= 0) {
			String age = resources.getQuantityString(
					PluralResources.age, info
							.getAge(), info.getAge());
			sb.append(needComma ? ", " : "");
			sb.append(resources.getString(StringResources.pdfAge));
			sb.append("\u00a0");
			sb.append(age);
			needComma = true;
		}
		// Zero height or weight counts as absent.
		if (info.getHeight() > 0) {
			sb.append(needComma ? ", " : "");
			sb.append(resources.getString(StringResources.pdfHeight));
			sb.append("\u00a0");
			sb.append(info.getHeight());
			sb.append("\u00a0");
			sb.append(resources.getString(StringResources.pdfCm));
			needComma = true;
		}
		if (info.getWeight() > 0.0f) {
			sb.append(needComma ? ", " : "");
			sb.append(resources.getString(StringResources.pdfWeight));
			sb.append("\u00a0");
			sb.append(DecimalFormatter.formatDecimal(researchInfo.getWeight(), 3));
			sb.append("\u00a0");
			sb.append(resources.getString(StringResources.pdfKg));
		}

		// Only null is skipped; an empty comment still prints its label.
		if (info.getComment() != null) {
			sb.append("\n");
			sb.append(resources.getString(StringResources.comment));
			sb.append(": ");
			sb.append(info.getComment());
		}
		
		// A null filter is printed as off; otherwise the filter describes itself.
		if (database.getFilter() == null) {
			sb.append("\n");
			sb.append(resources.getString(StringResources.filter));
			sb.append(": ");
			sb.append(resources.getString(StringResources.off));
		}else{
			sb.append("\n");
			sb.append(resources.getString(StringResources.filter));
			sb.append(": ");
			sb.append(database.getFilter().describe(getContext()));
			
		}
		return sb;
	}

	public void closeCardiogram() {
		cardiogram.closePages();
	}

	public int getCurrentPage() {
		return cardiogram.getCurrentPage();
	}

	/**
	 * Total from PageConfig.pageOf on the research duration, which pageOf treats as milliseconds.
	 */
	public int getPages() {
		return pageConfig.pageOf(research.getDuration());
	}

	public boolean hasMorePages() {
		return cardiogram.hasNextPage();
	}

	/**
	 * Loads first, so the legend shows the new page number; the result of loadNextPage is ignored,
	 * so a call with nothing left keeps the old page number.
	 */
	public void updateLegend() {
		cardiogram.loadNextPage();
		int page = cardiogram.getCurrentPage();
		int pages = getPages();

		String legendText = getResources().getString(
				StringResources.cardiogramLegend, page, pages, speed, gain);
		legendView.setText(legendText);
		updateTimeText();
		remeasure();

	}

	/**
	 * Forces an exact measure and layout at the width and height from setPageConfig, so the page
	 * is drawn at its fixed size; a width of 0 means no size yet and is skipped.
	 */
	public void remeasure() {

		ViewGroup.LayoutParams layoutParams = getLayoutParams();
		
		if(layoutParams.width==0)
			return;
		
		int innerw = layoutParams.width;
		int innerh = layoutParams.height;

		measure(MeasureSpec.makeMeasureSpec(innerw, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(innerh, MeasureSpec.EXACTLY));

		layout(0, 0, this.getMeasuredWidth(), this.getMeasuredHeight());
	}

	/**
	 * Picks the logo by resource type: a layout is inflated, a drawable or raw SVG is sized as if
	 * drawn at 600 dpi scaled to the page density, and any other type leaves the container empty.
	 */
	void setLogo() {
		logoContainer.removeAllViews();

		switch (getResources().getResourceTypeName(logoResId)) {
		case "layout":
			View.inflate(getContext(), logoResId, logoContainer);
			break;

		case "drawable":
			final ImageView logoView = new ImageView(getContext());
			logoView.setImageResource(logoResId);
			
			double logoWidth = logoView.getDrawable().getIntrinsicWidth();
			double logoHeight = logoView.getDrawable().getIntrinsicHeight();
			
			int minDpi = 600;
			// A 1200 px wide image at 72 dpi becomes 144 px wide.
			logoWidth = logoWidth / minDpi * density;
			logoHeight = logoHeight / minDpi * density;
			
			// Writes into the container's own LayoutParams and gives the same object to the child,
			// so both take the logo size.
			ViewGroup.LayoutParams layoutParams = logoContainer.getLayoutParams();
			layoutParams.width = (int) logoWidth;
			layoutParams.height = (int) logoHeight;
			logoView.setLayoutParams(layoutParams);
			
			logoContainer.addView(logoView);
			break;

		case "raw":
			SVG svg;
			try {
				svg = SVG.getFromResource(getResources(),
						logoResId);
			} catch (SVGParseException e) {
				throw new RuntimeException(e);
			}
			// Same 600 dpi sizing as for drawables, based on the SVG document size.
			svg.setRenderDPI(300f);
			final SVGImageView imageView = new SVGImageView(getContext());
			imageView.setSVG(svg);

			minDpi = 600;

			layoutParams = logoContainer.getLayoutParams();
			layoutParams.width = (int) (svg.getDocumentWidth() / minDpi * density);
			layoutParams.height = (int) (svg.getDocumentHeight() / minDpi * density);
			imageView.setLayoutParams(layoutParams);
			
			logoContainer.addView(imageView);
			break;
		}

	}

	public void redraw() {
		updateLegend();
		cardiogram.invalidate();
	}

	/**
	 * Under a minute shows seconds only; 75.5 s shows 1 minute and 15.5 seconds.
	 */
	void updateTimeText() {
		float value = cardiogram.getPageStartSec();
		if (value < 60) {
			timeView.setText(getResources().getString(
					StringResources.timeStringSecF, value));
		} else {
			int mins = (int) Math.floor(value / 60);
			float secs = value - mins * 60;
			timeView.setText(getResources().getString(
					StringResources.timeStringMinF, mins, secs));
		}
	}

	/**
	 * Uses the screen density as dpi (density times 160); setPageConfig overwrites it with the
	 * page dpi.
	 */
	public void setDetectSize() {
		density = getResources().getDisplayMetrics().density * 160f;
	}

	/**
	 * density becomes the page's 72 dpi, so scale is 0.45 and a 30 px title becomes 13.5 px.
	 */
	public void setPageConfig(PageConfig config, int logo) {
		pageConfig = config;
		logoResId = logo;

		density = config.getDpi();

		float scale = this.density / 160f;

		legendView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12f * scale);
		recordedView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14f * scale);
		timeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16f * scale);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30f * scale);
		infoView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 22f * scale);

		RelativeLayout.LayoutParams relativeLP = (android.widget.RelativeLayout.LayoutParams) cardiogram.getLayoutParams();
		// Clears BELOW, then Leads1 and Leads3 place the strip under spacerLine and drop ABOVE,
		// while other modes keep no BELOW rule.
		relativeLP.addRule(RelativeLayout.BELOW, 0);
		switch (pageConfig.layoutMode) {
		case Leads1:
		case Leads3:
			relativeLP.addRule(RelativeLayout.BELOW, IdResources.spacerLine);
			relativeLP.addRule(RelativeLayout.ABOVE, 0);
			break;
		default:
			relativeLP.addRule(RelativeLayout.BELOW, 0);
			break;
		}
		
		setLogo();
		// Padding and page size are in points from the millimetre values, 595 x 841 for portrait
		// A4.
		setPadding(config.getLeftPadding(), config.getTopPadding(),
				config.getRightPadding(), config.getBottomPadding());
		setLayoutParams(new ViewGroup.LayoutParams(config.getPageWidth(), config
				.getPageHeight()));
	}

	/**
	 * researchInfo must be set first, since getPdfExporter and isSynced are read from it.
	 * setPageConfig runs before configure because configure uses density, and setResearch,
	 * setLayoutMode, the column gap and the quality must all precede configure too.
	 */
	public void setResearch(Research research, PageConfig config,
			boolean showPatient, int logo, float mvPerMm) {
		
		setPageConfig(config, logo);
		this.research = research;
		database = research.loadConfig(getContext());
		speed = config.speed;
		leadMode = config.layoutMode;

		cardiogram.setResearch(research);
		cardiogram.setLayoutMode(leadMode);
		cardiogram.setCardiogramCollHSpace(config.getCollHSpace());
		cardiogram.setQuality(researchInfo.getPdfExporter());
		cardiogram.configure(config.secondsPerPage, config.widthMm, density, speed,
				mvPerMm);
		titleView.setText(StringResources.researchCardiogram);
		// The reciprocal of the mV per mm value: 0.1 mV per mm gives a gain of 10.
		gain = Math.round(1f / cardiogram.getMvPerMm());

		updateTimeText();

		// Without showPatient the info block is hidden but keeps its space, while the
		// recorded-with line below is removed entirely when the recording is not synced.
		if (showPatient && researchInfo != null) {
			infoView.setText(buildInfoText());
			infoView.bringToFront();
		} else {
			infoView.setVisibility(View.INVISIBLE);
		}
		if(researchInfo.isSynced()){
			String recordedWith = getResources().getString(StringResources.pdfRecofdedWith) ;
			String deviceName = researchInfo.getDevice().getName(); 
			recordedView.setText("\n"+recordedWith+" "+deviceName+".");
			recordedView.setVisibility(View.VISIBLE);
		} else {
			recordedView.setVisibility(View.GONE);
		}
		requestLayout();
	}

	public void setResearchInfo(Recording researchInfo) {
		this.researchInfo = researchInfo;
	}
}
