/*
 * Drives the "upload new exports" option: a checkbox plus a link-styled view showing the FTP
 * target. The target starts from the config stored in preferences. Clicking it, or ticking the box
 * with no target set, opens FtpUploadDialog, whose result returns through the route endpoint to
 * showTarget. getActiveConfig gives callers the target only while the box is ticked. The ticked
 * state goes to preferences through savePreference, and the config goes into a Bundle under the
 * same key as the route tag.
 */
package ru.ixrevia.ecgdongle.view.card.exports;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.List;

import ru.ixrevia.common.CrashReporter;
import ru.ixrevia.ecgdongle.MainActivityEcgStick;
import ru.ixrevia.ecgdongle.dialog.FtpUploadDialog;
import ru.ixrevia.ecgdongle.messagerouter.RouteEndpoint;
import ru.ixrevia.ecgdongle.messagerouter.RouteListener;
import ru.ixrevia.ecgdongle.messagerouter.RoutableMessage;
import ru.ixrevia.ecgdongle.messagerouter.RoutableMessageIntentShooter;
import ru.ixrevia.ecgdongle.transport.ftp.FtpConfig;
import ru.ixrevia.ecgdongle.view.FragmentManagerProvider;
import ru.ixrevia.petnet.R;

public class FtpUploadPanel implements CompoundButton.OnCheckedChangeListener, View.OnClickListener, RouteListener {

    private final FragmentManagerProvider host;
    private final ViewGroup root;

    private final CheckBox uploadCheckbox;
    private final TextView targetView;

    private FtpConfig ftpConfig;
    private final RouteEndpoint router;


    /**
     * The listener is attached before setChecked, so a stored true redraws the target and, when
     * there is no config, opens the dialog at once. A stored false changes nothing on an unchecked
     * box, and CompoundButton only notifies on a change, so the target text stays unset until
     * something calls showTarget.
     */
    public FtpUploadPanel(ViewGroup parentHandleChild, List<String> routeTag, FragmentManagerProvider host) {
        super();
        this.root = parentHandleChild;
        this.router = new RouteEndpoint(routeTag, "FUSVH", this::handleRouteMessage);
        this.uploadCheckbox = root.findViewById(R.id.uploadCheckbox);
        this.targetView = root.findViewById(R.id.uploadTarget);
        this.host = host;
        this.uploadCheckbox.setOnCheckedChangeListener(this);
        this.ftpConfig = FtpConfig.fromPreferences(root.getContext());
        this.targetView.setOnClickListener(this);
        boolean isChecked = PreferenceManager.getDefaultSharedPreferences(root.getContext()).getBoolean("ftp.doUpload", false);
        uploadCheckbox.setChecked(isChecked);
    }

    private void handleRouteMessage(RoutableMessage<? extends Parcelable> message) {
        Parcelable payload = message.getPayload();
        if (payload instanceof FtpConfig) {
            this.showTarget((FtpConfig) payload);
        }
    }

    /**
     * Also becomes the current config. The colour shows whether uploading is on: blue when ticked,
     * grey when not. A null config shows a placeholder text.
     */
    private void showTarget(FtpConfig config) {
        this.ftpConfig = config;
        SpannableStringBuilder sb = new SpannableStringBuilder();
        ForegroundColorSpan textColor = new ForegroundColorSpan(this.uploadCheckbox.isChecked() ? Color.BLUE : Color.GRAY);
        UnderlineSpan underline = new UnderlineSpan();
        if (config == null) {
            sb.append("ftp://...");
        } else {
            sb.append(config.toUrlString(false));
        }
        sb.setSpan(textColor, 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.setSpan(underline, 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        targetView.setText(sb);
    }

    /**
     * The dialog result is sent to the main activity with this panel's route, so it comes back
     * through deliver to showTarget.
     */
    private void openConfigDialog() {
        RoutableMessageIntentShooter router = new RoutableMessageIntentShooter<>(MainActivityEcgStick.class, this.router.getRoute());
        FtpUploadDialog.newInstance(host.getFragmentManager(), this.ftpConfig, router);
    }

    /* PUBLIC API */

    public FtpConfig getActiveConfig() {
        // A null result means no upload, either because the box is unticked or because no target
        // is set.
        return uploadCheckbox.isChecked()?ftpConfig:null;
    }

    public void restoreState(@NonNull Bundle savedInstanceState) {
        // A parceling failure is reported instead of crashing, and the panel keeps the target it
        // had.
        if (savedInstanceState.containsKey("FUSVH")) {
            try {
                FtpConfig config = savedInstanceState.getParcelable("FUSVH");
                this.showTarget(config);
            } catch (Exception e) {
                CrashReporter.report(e);
            }
        }
    }

    public void saveState(@NonNull Bundle outState) {
        // A null config is not written, so a later restore keeps the config loaded from
        // preferences.
        if (ftpConfig != null) {
            outState.putParcelable("FUSVH", ftpConfig);
        }
    }

    /** Сохранить состояние флажка в настройках ("ftp.doUpload") */
    public void savePreference() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(root.getContext());
        preferences.edit().putBoolean("ftp.doUpload",uploadCheckbox.isChecked()).apply();
    }

    public void setVisibility(int visibility) {
        root.setVisibility(visibility);
    }

    public void resetTarget() {
        // Drops any unsaved target and shows the one stored in preferences again.
        this.showTarget(FtpConfig.fromPreferences(root.getContext()));
    }

    /* Implementation CompoundButton.OnCheckedChangeListener */

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Unticking keeps the config and only greys it out, so ticking again restores the same
        // target without a dialog.
        showTarget(ftpConfig);
        if (isChecked && ftpConfig == null) {
            openConfigDialog();
        }
    }

    /* Implementation OnClickListener */

    @Override
    public void onClick(View v) {
        // The listener is detached while ticking, so onCheckedChanged does not open a second
        // dialog when there is no config.
        if (!uploadCheckbox.isChecked()) {
            uploadCheckbox.setOnCheckedChangeListener(null);
            uploadCheckbox.setChecked(true);
            uploadCheckbox.setOnCheckedChangeListener(this);
        }
        openConfigDialog();
    }

    /* Implementation of RouteListener */

    @Override
    public void deliver(RoutableMessage<? extends Parcelable> message) {
        handleRouteMessage(message);
    }

    @Override
    public String getRouteTag() {
        // Also used as the Bundle key in saveState and restoreState.
        return "FUSVH";
    }
}
