/*
 * Card that asks the user to rate the app. Whether it is visible is decided once, in the
 * constructor, from flags in the default shared preferences and from counts in the research
 * database. Each button writes a preference and hides the card, so the choice takes effect the
 * next time a card is built.
 */
package ru.ixrevia.ecgdongle.view.card;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import ru.ixrevia.common.database.ResearchDatabase;
import ru.ixrevia.petnet.R;

public class RateUsCard extends CardView implements View.OnClickListener {
    Button rateNowBtn, rateLaterBtn, downShowAgainBtn;

    public RateUsCard(Context context) {
        this(context, null);
    }

    public RateUsCard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RateUsCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setUseCompatPadding(true);
        FrameLayout.inflate(getContext(), R.layout.c_rate_us_card, this);
        setCardElevation(2);
        setCardBackgroundColor(getResources().getColor(R.color.bgWhite));
        rateNowBtn = findViewById(R.id.rateNowBtn);
        rateLaterBtn = findViewById(R.id.rateLaterBtn);
        downShowAgainBtn = findViewById(R.id.downShowAgainBtn);
        rateNowBtn.setOnClickListener(this);
        rateLaterBtn.setOnClickListener(this);
        downShowAgainBtn.setOnClickListener(this);

        setVisibility(shouldShow() ? VISIBLE : GONE);
    }

    /**
     * "Done" or "Never" hides the card for good. A "Later" timestamp shows it again only after
     * more than 72 hours (71 hours after the tap it stays hidden, 73 hours after it shows), and in
     * that case the database is not consulted. Otherwise the card shows once at least one file or
     * at least ten researches exist.
     */
    private boolean shouldShow() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        if (prefs.getBoolean("rateUs.Done", false)) {
            return false;
        }
        if (prefs.getBoolean("rateUs.Never", false)) {
            return false;
        }
        long rateLaterDone = prefs.getLong("rateUs.Later", 0L);
        if (rateLaterDone > 0) {
            // Holds milliseconds, compared against 72 hours expressed in milliseconds.
            long hrsPassed = System.currentTimeMillis() - rateLaterDone;
            if (hrsPassed > 72 * DateUtils.HOUR_IN_MILLIS) {
                return true;
            }
            return false;
        }
        // The database is closed in every branch before returning.
        ResearchDatabase db = new ResearchDatabase(getContext(), false);
        if (db.countFiles() >= 1) {
            db.close();
            return true;
        } else if (db.countResearches() >= 10) {
            db.close();
            return true;
        } else {
            db.close();
            return false;
        }
    }

    @Override
    public void onClick(View v) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        switch (v.getId()) {
            case R.id.downShowAgainBtn: {
                prefs.edit().putBoolean("rateUs.Never", true).apply();
                setVisibility(GONE);
                break;
            }
            case R.id.rateLaterBtn: {
                prefs.edit().putLong("rateUs.Later", System.currentTimeMillis()).apply();
                setVisibility(GONE);
                break;
            }
            case R.id.rateNowBtn: {
                Context context = getContext();
                // "Done" is recorded only if the store activity actually starts. When no app
                // handles the market URI, a toast is shown and the card is hidden, but nothing is
                // saved, so the card can appear again next time.
                Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    context.startActivity(goToMarket);
                    prefs.edit().putBoolean("rateUs.Done", true).apply();
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(context,
                            "unable to find market app", Toast.LENGTH_LONG).show();
                }
                setVisibility(GONE);
                break;
            }
        }
    }
}
