/*
 * Binds an FTP settings form: six text inputs, a protocol spinner and a save-password check. All
 * six inputs report edits to validate through one TextInputBinder. validate raises the updating
 * flag so that the text it writes into the other inputs does not re-enter it, then tells the
 * Listener whether a usable host resulted. The spinner adjusts the port and rebuilds the url
 * through onItemSelected. setConfig fills every input from an FtpConfig with the flag raised and
 * the spinner listener detached.
 */
package ru.ixrevia.ecgdongle.view.ftp;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.google.android.material.textfield.TextInputLayout;

import java.util.Locale;

import ru.ixrevia.ecgdongle.transport.ftp.FtpConfig;
import ru.ixrevia.ecgdongle.transport.ftp.FtpProtocol;
import ru.ixrevia.ecgdongle.view.widget.EnumAdapter;
import ru.ixrevia.ecgdongle.view.widget.TextInputBinder;
import ru.ixrevia.petnet.R;

/**
 * FTP settings form.
 *
 * <p>Editing the "server", "port", "login", "password" or "folder" field rebuilds the
 * "url" field from the fields and the selected protocol.<p/>
 * Editing the "url" field fills the "server", "port", "login", "password" and "folder"
 * fields from the url.
 */
public class FtpSettingsView implements TextInputBinder.Validator, AdapterView.OnItemSelectedListener {

    /**
     * Interface for view and possible event listener to validator results.
     */
    public interface Listener{

        /**
         * Called after the entered data has been checked.
         *
         * @param valid true if entered data is correct
         */
        void onConfigValidated(boolean valid);
    }

    /**
     * The handler is created on the constructing thread, which must have a Looper. It is used only
     * to reattach the spinner listener after a delay.
     */
    private final Handler handler = new Handler();
    private final ViewGroup root;
    private final TextInputLayout urlLayout;
    private final TextInputLayout serverLayout;
    private final TextInputLayout portLayout;
    private final TextInputLayout loginLayout;
    private final TextInputLayout passwordLayout;
    private final TextInputLayout folderLayout;
    private final Spinner protoSpinner;
    private final CheckBox savePasswordCheck;
    private final EnumAdapter<FtpProtocol> protoAdapter;
    private final Listener listener;
    /**
     * The flag is raised while this class writes text itself, so validate ignores the change
     * events that writing causes.
     */
    private boolean updating;

    TextInputBinder textWatcher = new TextInputBinder(this);

    /**
     * This is the protocol in effect before the latest spinner change. onItemSelected compares the
     * port against its default.
     */
    private FtpProtocol protocol;

    public FtpSettingsView(ViewGroup root, Listener listener){

        this.root = root;
        urlLayout = root.findViewById(R.id.ftpUrl);
        serverLayout = root.findViewById(R.id.ftpServer);
        portLayout = root.findViewById(R.id.ftpPort);
        loginLayout = root.findViewById(R.id.ftpLogin);
        passwordLayout = root.findViewById(R.id.ftpPassword);
        folderLayout = root.findViewById(R.id.ftpFolder);
        protoSpinner = root.findViewById(R.id.protoSpinner);
        savePasswordCheck = root.findViewById(R.id.savePasswordCheck);
        this.listener = listener;

        // The layout must contain every id looked up above; none of the results is checked for
        // null.
        textWatcher.bind(urlLayout).bind(serverLayout).bind(portLayout).bind(loginLayout).
                bind(passwordLayout).bind(folderLayout);

        protoAdapter = new EnumAdapter<>(root.getContext(),
                android.R.layout.simple_spinner_item, FtpProtocol.values());
        protoAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        protoSpinner.setAdapter(protoAdapter);
        // The protocol is set before the listener is attached, so the first onItemSelected has a
        // previous protocol to compare with.
        protocol = selectedProtocol();
        protoSpinner.setOnItemSelectedListener(this);
        // The masker changes only how the url is displayed; the text read from the field is
        // unchanged.
        urlLayout.getEditText().setTransformationMethod(new UrlPasswordMasker());
    }

    /**
     * Creates new instance of FtpSettingsView
     *
     * @param context context of created view
     * @param listener listener notified of validation results
     * @return created instance of FtpSettingsView
     */
    public static FtpSettingsView create(Context context, Listener listener){

        // The view is inflated without a parent, so the caller must add getRoot() to a container.
        ViewGroup root = (ViewGroup)LayoutInflater.from(context).inflate(
                R.layout.v_ftp_settings, null);
        return new FtpSettingsView(root,listener);
    }

    private int readPort(){

        String portStr = portLayout.getEditText().getText().toString();
        try{
            // Empty or non-numeric text such as "21a" yields 0.
            return Integer.parseInt(portStr);
        }catch (Exception exc){
            return 0;
        }
    }

    private FtpProtocol selectedProtocol(){

        // Spinner positions equal FtpProtocol ordinals because the adapter is built from
        // FtpProtocol.values().
        return FtpProtocol.values()[protoSpinner.getSelectedItemPosition()];
    }

    private void attachSpinnerListener(){

        protoSpinner.setOnItemSelectedListener(this);
    }

    private boolean fillFromUrl(String urlStr){

        FtpProtocol protocol = selectedProtocol();
        FtpConfig url = new FtpConfig(Uri.parse(urlStr), protocol, false);
        serverLayout.getEditText().setText(url.getHost());
        portLayout.getEditText().setText(String.format(Locale.getDefault(), "%d", url.getPort()));
        loginLayout.getEditText().setText(url.getUser());
        passwordLayout.getEditText().setText(url.getPassword());
        folderLayout.getEditText().setText(url.getPath(true));
        String host = url.uri.getHost();
        // The result tells validate whether the url held a non-empty host.
        return host != null && host.length() > 0;
    }

    private boolean updateUrlFromFields(){

        FtpProtocol protocol = selectedProtocol();
        String username = loginLayout.getEditText().getText().toString();
        String password = passwordLayout.getEditText().getText().toString();
        String server = serverLayout.getEditText().getText().toString();
        String path = folderLayout.getEditText().getText().toString();
        String uri = FtpConfig.buildUrl(protocol, username, password, server, readPort(), path);
        urlLayout.getEditText().setText(uri);
        // The result is true only if the built url parses back to the typed server as its host.
        return server.equals(Uri.parse(uri).getHost());
    }

    @Override
    public void validate(TextInputLayout input, Editable s) {

        if (updating) return;

        updating = true;
        // Editing the url refills the fields, and editing any other input rebuilds the url. The
        // setText calls inside re-enter validate, which returns at once because updating is
        // raised.
        boolean changed = input == urlLayout
                          ? fillFromUrl(s.toString()) : updateUrlFromFields();
        updating = false;
        // The Listener is notified once for each user edit; nested edits return before reaching
        // this line.
        listener.onConfigValidated(changed);
    }

    /**
     * @return ftp config related to the view
     */
    public FtpConfig getConfig(){

        // The config is built from the separate fields and the checkbox; the url field's text is
        // not read.
        FtpProtocol protocol = selectedProtocol();
        String login = loginLayout.getEditText().getText().toString();
        String password = passwordLayout.getEditText().getText().toString();
        String server = serverLayout.getEditText().getText().toString();
        String path = folderLayout.getEditText().getText().toString();
        int port = readPort();
        boolean savePassword = savePasswordCheck.isChecked();
        return new FtpConfig(protocol, login, password, server, port, path, savePassword);
    }

    public ViewGroup getRoot(){

        return root;
    }

    /**
     * Set ftp config value related the view
     * @param config for setting.
     */
    public void setConfig(FtpConfig config) {

        updating = true;
        // With no config, only the default port and the save-password check are set, and the other
        // inputs keep their text.
        if (config == null){
            portLayout.getEditText().setText(
                    String.format(Locale.getDefault(),"%d", selectedProtocol().getDefaultPort()));
            savePasswordCheck.setChecked(true);

        }else {
            // A protocol beyond the adapter's count leaves both the spinner and the protocol field
            // unchanged.
            if (config.protocol.ordinal() < protoSpinner.getAdapter().getCount()) {
                /*
                 * Changing the selected value of the spinner triggers onItemSelected, which may
                 * reset the port to the default value of the selected protocol. To avoid this,
                 * the listener is detached and attached again a bit later.
                 */
                protoSpinner.setOnItemSelectedListener(null); // disconnect listener
                protoSpinner.setSelection(config.protocol.ordinal(), false);
                protocol = config.protocol;
                // The listener is reattached 100 ms later, so a selection event delivered within
                // that time finds no listener and leaves the port alone.
                handler.postDelayed(this::attachSpinnerListener, 100);
            }
            // All of these writes happen with updating raised, so none of them rebuild the url or
            // notify the Listener.
            urlLayout.getEditText().setText(config.uri.toString());
            serverLayout.getEditText().setText(config.getHost());
            portLayout.getEditText().setText(String.format(Locale.getDefault(),
                                                           "%d", config.getPort()));
            loginLayout.getEditText().setText(config.getUser());
            passwordLayout.getEditText().setText(config.getPassword());
            folderLayout.getEditText().setText(config.getPath(true));
            savePasswordCheck.setChecked(config.savePassword);
        }
        updating = false;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

        FtpProtocol protocol = selectedProtocol();
        // The port follows the protocol only while it still equals the old protocol's default. If
        // that default were 21 and the field showed 21, it would become the new default; a custom
        // port stays.
        if (this.protocol != null && readPort() == this.protocol.getDefaultPort())
            portLayout.getEditText().setText(String.format(Locale.getDefault(),"%d", protocol.getDefaultPort()));
        this.protocol = protocol;
        // updating is not raised here, so writing the url re-enters validate. validate refills the
        // fields from the url and notifies the Listener.
        updateUrlFromFields();
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

        // nothing to do
    }
}
