/*
 * Dialog listing a connected device's identity fields, the stored client id, a fixed app version
 * line and author text, with tap-to-copy on some rows. newInstance stores the DeviceParams in the
 * fragment arguments, onCreate reads them back, and onCreateView fills each TextView from them
 * through formatLabel. onClick copies the serial number, client id or token to the clipboard and
 * shows a toast, or closes the dialog for the OK button.
 */
package ru.ixrevia.ecgdongle.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.ui.dialog.BaseDialogFragment;

import java.util.Locale;

import org.apache.http.util.Args;

import ru.ixrevia.ecgdongle.PetNetConfig;
import ru.ixrevia.ecgdongle.onboarding.AppConfig;
import ru.ixrevia.ecgdongle.fcm.FcmTokenManager;
import ru.ixrevia.petnet.R;
import ru.ixrevia.transport.device.DeviceParams;

public class DeviceInfoDialog extends BaseDialogFragment implements View.OnClickListener {
    /**
     * Restored from arguments in onCreate and dereferenced in onCreateView, so the dialog must be
     * created through newInstance.
     */
    DeviceParams identity;

    TextView serialNumberView;
    TextView clientIdView;
    TextView partIdView;

    TextView bootVersionView;
    TextView firmwareVersionView;
    TextView appVersionView;
    TextView gcmTokenView;

    TextView authorInfoView;
    View okButton;
    ViewGroup rootView;

    public static DeviceInfoDialog newInstance(DeviceParams identity) {
        // Args.notNull throws IllegalArgumentException for a null identity, so no dialog is built
        // without one.
        Args.notNull(identity, "research");
        DeviceInfoDialog device = new DeviceInfoDialog();
        Bundle args = new Bundle();
        // Kept as a Serializable in the arguments so onCreate can restore it when the fragment is
        // recreated.
        args.putSerializable("infoFragment.identity", identity);
        device.setArguments(args);

        return device;
    }

    public static DeviceInfoDialog show(FragmentManager fragmentManager,
                                         DeviceParams identity){
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // A fragment already shown under the "dialog" tag, including a GcmMessageDialog, is
        // removed in the same transaction; addToBackStack lets Back undo the whole transaction.
        Fragment prev = fragmentManager.findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Any exception while creating or showing is swallowed, and the caller gets null instead
        // of a dialog.
        try{
            DeviceInfoDialog dialog = newInstance(identity);
            dialog.show(ft, "dialog");

            return dialog;
        }catch(Exception ex){
            //ignored;
        }

        return null;
    }

    /**
     * Colours only the label and appends the value uncoloured; highlight puts the value on its own
     * line, otherwise one space separates them, e.g. label L and value 3 give "L 3", or "L\n3"
     * with highlight.
     */
    CharSequence formatLabel(Resources resources, int stringId, String value, boolean highlight){
        SpannableStringBuilder sb = new SpannableStringBuilder();
        sb.append(resources.getText(stringId));
        // The span covers only the label and is exclusive at both ends, so text appended
        // afterwards does not take the colour.
        sb.setSpan(new ForegroundColorSpan(resources.getColor(R.color.secondaryText)),
                0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if(highlight){
            sb.append("\n");
        }else{
            sb.append(" ");
        }

        sb.append(value);

        return sb;
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();

        switch (id){
            case R.id.serialNumberView:{
                final Context context = v.getContext();
                // Copies the same uuid string that onCreateView displays; the ClipData label and
                // text are both that value.
                final String moduleId = identity.uuid.toString();
                ClipboardManager ClipMan = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText(moduleId, moduleId);
                ClipMan.setPrimaryClip(clip);
                Toast.makeText(context, R.string.serialNumberCopiedClipboard, Toast.LENGTH_SHORT).show();
                break;
            }
            case R.id.clientIdView:{
                // The tag is set only when a client id was found, and only then is this listener
                // attached, so null here means there is nothing to copy.
                String clientId = (String) clientIdView.getTag();
                if (clientId == null) {
                    break;
                }
                final Context context = v.getContext();
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = android.content.ClipData.newPlainText(clientId, clientId);
                clipboard.setPrimaryClip(clip);

                Toast.makeText(context, R.string.clientIdCopiedClipboard, Toast.LENGTH_SHORT).show();
                break;
            }
            case R.id.gcmTokenView:{
                final Context context = v.getContext();
                // The token is fetched again at click time rather than read from the view, whose
                // text carries a "Token: " prefix.
                final String gcmToken = FcmTokenManager.getInstance().getToken(context);
                ClipboardManager ClipMan = (ClipboardManager) v.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText(gcmToken, gcmToken);
                ClipMan.setPrimaryClip(clip);

                Toast.makeText(v.getContext(), "GCM token id is copied to clipboard", Toast.LENGTH_SHORT).show();
                break;
            }
            case R.id.okButton:{
                dismiss();
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments identity stays null, and onCreateView cannot fill the rows.
        if(getArguments() != null){
            identity = (DeviceParams) getArguments().getSerializable("infoFragment.identity");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Context context = inflater.getContext();
        final Resources resources = context.getResources();
        String title = context.getString(R.string.connectedDongle);
        // The "_DEVICE_" placeholder in the string resource is replaced by the configured device
        // name; replaceAll takes a regex, which this literal matches as plain text.
        title = title.replaceAll("_DEVICE_", PetNetConfig.instance.getDeviceName(context));
        getDialog().setTitle(title);

        rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_ecg_dongle_device_info_dialog, container, false);

        serialNumberView = rootView.findViewById(R.id.serialNumberView);
        partIdView = rootView.findViewById(R.id.partIdView);
        bootVersionView = rootView.findViewById(R.id.bootVersionView);
        firmwareVersionView = rootView.findViewById(R.id.firmwareVersionView);
        appVersionView = rootView.findViewById(R.id.appVersionView);

        authorInfoView = rootView.findViewById(R.id.authorInfo);

        okButton = rootView.findViewById(R.id.okButton);
        clientIdView = rootView.findViewById(R.id.clientIdView);
        gcmTokenView = rootView.findViewById(R.id.gcmTokenView);

        // Null when the preference was never written, which selects the absent branch below.
        final String clientIdString = PreferenceManager
                .getDefaultSharedPreferences(context)
                .getString("ecg_pr_clientId", null);

        final Resources res = rootView.getResources();
        serialNumberView.setText(formatLabel(res, R.string.serialNumber, identity.uuid.toString(), true));
        serialNumberView.setTag(identity.uuid.toString());
        partIdView.setText(formatLabel(res, R.string.partId, Integer.toString(identity.channel), false));
        bootVersionView.setText(formatLabel(res, R.string.bootVersion, Integer.toString(identity.baudRate), false));
        // Shown in hexadecimal, e.g. 255 becomes "ff", while the other numeric fields are decimal.
        firmwareVersionView.setText(formatLabel(res, R.string.firmwareVersion, Integer.toHexString(identity.frameSize), false));
        // Locale.US keeps the number in ASCII digits whatever the device locale.
        appVersionView.setText(formatLabel(res, R.string.appVersion, String.format(Locale.US, "%s (%d)", "1.36.2-pn", 85), false));

        AppConfig config = PetNetConfig.instance;

        if(config.isClientIdEnabled()) {
            // With client ids enabled but none stored, the row shows the absent text, drops its
            // compound drawables and is not clickable; no tag or listener is set.
            if (clientIdString == null) {
                clientIdView.setText(resources.getString(R.string.clientID) + " " + resources.getString(R.string.absent));
                clientIdView.setCompoundDrawables(null, null, null, null);
                clientIdView.setClickable(false);
            } else {
                clientIdView.setTag(clientIdString);
                clientIdView.setText(formatLabel(res, R.string.clientID, clientIdString, false));
                clientIdView.setOnClickListener(this);
            }
        }else{
            // GONE also removes the row's space from the layout.
            clientIdView.setVisibility(View.GONE);
        }

        serialNumberView.setOnClickListener(this);
        okButton.setOnClickListener(this);

        // The token row appears only when AppConfig.simulate is true and a non-null token exists;
        // otherwise it keeps its layout visibility and has no listener.
        if(ru.ixrevia.ecgdongle.AppConfig.simulate){
            final String gcmToken = FcmTokenManager.getInstance().getToken(context);
            if(gcmToken != null){
                gcmTokenView.setText("Token: "+gcmToken);
                gcmTokenView.setVisibility(View.VISIBLE);
                gcmTokenView.setOnClickListener(this);
            }
        }

        String authorInfo = rootView.getResources().getString(R.string.authorInfo);
        authorInfo = authorInfo.replaceAll("_DEVICE_",  config.getDeviceName(rootView.getContext()));

        authorInfoView.setText(authorInfo);

        return rootView;
    }
}
