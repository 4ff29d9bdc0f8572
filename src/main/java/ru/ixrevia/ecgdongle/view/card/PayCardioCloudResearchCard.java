/*
 * Card that shows the payment state of one research. bindResearch stores the Payment and rebuilds
 * the title, the info text (with sized lines and links), the error text and the button visibility
 * from its status. Clicks are forwarded to an optional PayListener, copy the research id to the
 * clipboard, or consume the in-app purchase. When a payment has an in-app purchase but billing is
 * not ready yet, the card registers itself with PurchaseManager, and onBillingStatus reveals the
 * in-app button later. The research field set by bindResearch is read by onClick, onBillingStatus
 * and the append helpers.
 */
package ru.ixrevia.ecgdongle.view.card;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.TintContextWrapper;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;
import androidx.cardview.widget.CardView;

import app.span.LineSpacingSpan;
import ru.ixrevia.common.model.Payment;
import ru.ixrevia.ecgdongle.TheApplicationEcgDongle;
import ru.ixrevia.ecgdongle.iap.PurchaseManager;
import ru.ixrevia.ecgdongle.iap.util.BillingUtils;
import ru.ixrevia.ecgdongle.model.PatientInfo;
import ru.ixrevia.petnet.R;

public class PayCardioCloudResearchCard extends CardView implements View.OnClickListener, PurchaseManager.BillingStatusListener {
    ViewGroup buttonsContainer;
    TextView infoView;
    TextView errorView;
    TextView titleView;

    View payBtn, resendBtn;
    View payInAppBtn;
    View consumeBtn;

    /**
     * Null until bindResearch runs. The append helpers dereference it without checks because only
     * bindResearch calls them.
     */
    Payment research;

    /**
     * Optional; with no listener, the pay, in-app and resend clicks do nothing beyond refresh().
     */
    private PayListener listener;
    private TextView researchIdView;
    private View researchIdRow;

    public interface PayListener {
        void onPayClick();

        void onResendClick();

        void onPayInAppClick();
    }

    public PayCardioCloudResearchCard(Context context) {
        this(context, null);
    }

    public PayCardioCloudResearchCard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PayCardioCloudResearchCard(Context context, AttributeSet attrs, int defStyle) {
        // Wrapping the context lets AppCompat tinting apply to the views inflated into this card.
        super(TintContextWrapper.wrap(context), attrs, defStyle);
        setUseCompatPadding(true);
        initViews();

        setFocusable(true);
        setFocusableInTouchMode(true);
    }


    void initViews() {
        FrameLayout.inflate(getContext(), R.layout.c_pay_cardio_cloud_research_card, this);
        infoView = findViewById(R.id.infoView);
        errorView = findViewById(R.id.errorView);
        titleView = findViewById(R.id.titleView);
        buttonsContainer = findViewById(R.id.buttonsContainer);
        payBtn = findViewById(R.id.payBtn);
        resendBtn = findViewById(R.id.resendBtn);
        payInAppBtn = findViewById(R.id.payInApp);
        consumeBtn = findViewById(R.id.consumeBtn);
        researchIdView = findViewById(R.id.researchIdView);
        researchIdRow = findViewById(R.id.researchIdRow);
        payBtn.setOnClickListener(this);
        payInAppBtn.setOnClickListener(this);
        resendBtn.setOnClickListener(this);
        researchIdView.setOnClickListener(this);
        setCardBackgroundColor(getResources().getColor(R.color.bgWhite));
        Drawable warning = VectorDrawableCompat.create(getResources(), R.drawable.ic_warning_red_500_24dp, null);
        // setCompoundDrawables uses the drawable's existing bounds, so without setBounds the
        // warning icon would be drawn with zero size.
        warning.setBounds(0, 0, warning.getIntrinsicWidth(), warning.getIntrinsicHeight());
        errorView.setCompoundDrawables(warning, null, null, null);
    }

    @Override
    public void onBillingStatus(BillingUtils.SetupState status) {
        if (research != null && research.getInAppPurchase() != null) {
            if (PurchaseManager.getInstance(getContext()).isBillingReady()) {
                payInAppBtn.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // refresh() has an empty body in this class, so here and at the end of bindResearch it
        // does nothing unless a subclass overrides it.
        refresh();
        switch (v.getId()) {
            case R.id.payBtn: {
                if (listener != null)
                    listener.onPayClick();
                break;
            }
            case R.id.payInApp: {
                if (listener != null)
                    listener.onPayInAppClick();
                break;
            }
            case R.id.resendBtn: {
                if (listener != null)
                    listener.onResendClick();
                break;
            }
            // Hides the button, then consumes the in-app purchase of the bound payment, if one is
            // bound.
            case R.id.consumeBtn: {
                consumeBtn.setVisibility(View.GONE);
                if (research != null) {
                    PurchaseManager.getInstance(getContext()).consumePurchase(research.getInAppPurchase());
                }
                break;
            }
            case R.id.researchIdView: {
                Context context = getContext();
                // The id text shown in the card serves as both the clip label and the clip text.
                String id = researchIdView.getText().toString();
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText(id, id);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(context, R.string.researchIdCopiedClipboard, Toast.LENGTH_SHORT).show();
                break;
            }
        }
    }

    /**
     * A newline goes in only when the builder already has text, and only those later lines get a
     * LineSpacingSpan built from size. For example, with "Abc" in the builder, adding "Hello"
     * gives start = 4 and a span over [4, 9); the first line of a builder gets no span.
     */
    void appendSizedLine(SpannableStringBuilder builder, String text, float size) {
        int start = 0;
        if (builder.length() > 0) {
            start = builder.append("\n").length();
        }
        builder.append(text);
        if (start > 0) {
            LineSpacingSpan lineSpacingSpan = new LineSpacingSpan(size, 1f);
            builder.setSpan(lineSpacingSpan, start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    public void setPayCardiogramListener(PayListener listener) {
        this.listener = listener;
    }

    protected void appendPaidInfo(SpannableStringBuilder sb) {
        Resources resources = getResources();
        // The amount is cast to int, so 99.9 is shown as 99, next to the payment's currency.
        appendSizedLine(sb, resources.getString(R.string.dataSent3, (int) research.getAmount(), research.getCurrency()), 1.5f);
    }

    protected void appendDataSentInfo(SpannableStringBuilder sb) {
        Resources resources = getResources();
        appendSizedLine(sb, resources.getString(R.string.dataSent1), 1.5f);
        // The second sentence and its link are added only when an analysis URL exists. The closing
        // period is appended after the link, outside its spans.
        if (research.getAnalyzeUrl() != null) {
            appendSizedLine(sb, resources.getString(R.string.dataSent2), 1.5f);
            appendLink(sb, research.getAnalyzeUrl(), resources.getString(R.string.here));
            sb.append(".");
        }
    }

    /**
     * A space is added first, then the three spans share [s, end) over the link text. The URLSpan
     * responds to taps only because bindResearch sets LinkMovementMethod on infoView.
     */
    void appendLink(SpannableStringBuilder sb, String link, String text) {
        sb.append(" ");
        int s = sb.length();
        sb.append(text);
        URLSpan urlSpan = new URLSpan(link);
        sb.setSpan(urlSpan, s, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ForegroundColorSpan bg = new ForegroundColorSpan(Color.BLUE);
        sb.setSpan(bg, s, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        UnderlineSpan un = new UnderlineSpan();
        sb.setSpan(un, s, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * The processing-centre text goes first, so any status text that follows starts on a new line
     * through appendSizedLine. eb collects the error lines shown in errorView.
     */
    public void bindResearch(Payment research, PatientInfo patientInfo) {
        this.research = research;
        SpannableStringBuilder sb = new SpannableStringBuilder();
        SpannableStringBuilder eb = new SpannableStringBuilder(); // error info
        Resources res = getResources();
        if (research.isInvalidPromocode()) {
            eb.append(res.getString(R.string.invalidPromocode));
        }
        if (research.getProcessingCenter() != null) {
            String center = research.getProcessingCenter().getName(res);
            // A doctor id of "-1", any other non-null id, and a null id each choose a different
            // message. patientInfo is read only in the null branch, where its doctorId, if set, is
            // reported as unknown.
            if (research.getDoctorId() != null && research.getDoctorId().equals("-1")) {
                sb.append(res.getString(R.string.doctorIsBusy, center)).append("\n");
                sb.append(res.getString(R.string.reserchSentToProcessing, center));
            } else if (research.getDoctorId() != null && !research.getDoctorId().equals("-1")) {
                sb.append(res.getString(R.string.reserchSentToDoctorOfProcessing, research.getDoctorId(), center));
            } else {
                sb.append(res.getString(R.string.reserchSentToProcessing, center));
                String doctorId = patientInfo.doctorId;
                if (doctorId != null) {
                    appendSizedLine(eb, res.getString(R.string.unknownDoctorId, doctorId), 1.5f);
                }
            }
        }
        // NotPayed and RedirectedToSite show the buttons and the price; the paid and completed
        // states hide the buttons. Denied adds no info text. For a status not listed, the title,
        // buttons and in-app button keep whatever an earlier bind set.
        switch (research.getStatus()) {
            case NotPayed: {
                buttonsContainer.setVisibility(VISIBLE);
                titleView.setText(R.string.payForResearch);
                appendDataSentInfo(sb);
                appendPaidInfo(sb);
                // If only billing readiness is missing, the card registers as listener so that
                // onBillingStatus can show the in-app button once billing is ready.
                if (research.getInAppPurchase() != null && (TheApplicationEcgDongle.isBillingEnabled()) && PurchaseManager.getInstance(getContext()).isBillingReady()) {
                    payInAppBtn.setVisibility(View.VISIBLE);
                } else {
                    if (research.getInAppPurchase() != null && (TheApplicationEcgDongle.isBillingEnabled())) {
                        PurchaseManager.getInstance(getContext()).setListener(this);
                    }
                    payInAppBtn.setVisibility(View.GONE);
                }
                break;
            }
            case CloudConfirmedPayedGPlay: {
                titleView.setText(R.string.researchPayed);
                appendDataSentInfo(sb);
                buttonsContainer.setVisibility(GONE);
                break;
            }
            case PayedGplay: {
                titleView.setText(R.string.researchPayed);
                appendDataSentInfo(sb);
                buttonsContainer.setVisibility(GONE);
                break;
            }
            case Denied: {
                titleView.setText(R.string.researchRejectedTitle);
                buttonsContainer.setVisibility(GONE);
                break;
            }
            case RedirectedToSite: {
                buttonsContainer.setVisibility(VISIBLE);
                titleView.setText(R.string.payForResearch);
                appendDataSentInfo(sb);
                appendPaidInfo(sb);
                if (research.getInAppPurchase() != null && (TheApplicationEcgDongle.isBillingEnabled()) && PurchaseManager.getInstance(getContext()).isBillingReady()) {
                    payInAppBtn.setVisibility(View.VISIBLE);
                } else {
                    if (research.getInAppPurchase() != null && (TheApplicationEcgDongle.isBillingEnabled())) {
                        PurchaseManager.getInstance(getContext()).setListener(this);
                    }
                    payInAppBtn.setVisibility(View.GONE);
                }
                break;
            }
            case Completed: {
                appendDataSentInfo(sb);
                titleView.setText(R.string.researchAnalysisComplete);
                buttonsContainer.setVisibility(GONE);
                break;
            }
            case DoNotNeedToPay: {
                titleView.setText(R.string.researchPayed);
                appendDataSentInfo(sb);
                buttonsContainer.setVisibility(GONE);
                break;
            }
            default: {
                break;
            }
        }
        infoView.setText(sb);
        // Needed for the URLSpan links from appendLink to respond to taps.
        infoView.setMovementMethod(LinkMovementMethod.getInstance());
        if (eb.length() > 0) {
            errorView.setText(eb);
            errorView.setVisibility(View.VISIBLE);
        } else {
            errorView.setVisibility(View.GONE);
        }
        researchIdView.setText(research.getRequestId());
        refresh();
    }


    void refresh() {
    }
}
