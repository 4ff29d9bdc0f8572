/*
 * Shows one exported file as a row with a blue underlined path that opens the file, a share
 * button, an upload button, a progress bar and an upload status icon. An upload click either
 * starts an FTP upload at once, for an ExportToFtpFile not yet uploaded, or opens FtpUploadDialog.
 * The dialog's result comes back through the route endpoint to deliver, which saves the config,
 * wraps the file and starts the upload. FtpUploadTask reports back through requestDecision for
 * host key questions and through onSuccess or onFailure, which record the upload state and redraw
 * the icon. A non-null uploadTask marks an upload in progress and blocks a second one.
 */
package ru.ixrevia.ecgdongle.view.card.exports;

import android.graphics.Color;
import android.os.Parcelable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;

import java.util.List;

import ru.ixrevia.ecgdongle.MainActivityEcgStick;
import ru.ixrevia.ecgdongle.dialog.CheckboxQuestion;
import ru.ixrevia.ecgdongle.dialog.FtpUploadDialog;
import ru.ixrevia.ecgdongle.dialog.PasswordPrompt;
import ru.ixrevia.ecgdongle.dialog.TextInputDialogItem;
import ru.ixrevia.ecgdongle.messagerouter.RouteEndpoint;
import ru.ixrevia.ecgdongle.messagerouter.RouteListener;
import ru.ixrevia.ecgdongle.messagerouter.RoutableMessage;
import ru.ixrevia.ecgdongle.messagerouter.RoutableMessageIntentShooter;
import ru.ixrevia.ecgdongle.model.LabelProvider;
import ru.ixrevia.ecgdongle.transport.ftp.FtpConfig;
import ru.ixrevia.ecgdongle.transport.ftp.FtpUploadTask;
import ru.ixrevia.ecgdongle.transport.ftp.HostKeyAnswer;
import ru.ixrevia.ecgdongle.transport.ftp.HostKeyDialog;
import ru.ixrevia.ecgdongle.view.FragmentManagerProvider;
import ru.ixrevia.ecgdongle.view.ViewHelper;
import ru.ixrevia.petnet.R;

public class ExportedFileHolder implements View.OnClickListener, FtpUploadTask.UploadCallback, TextInputDialogItem.ConfirmListener, RouteListener {

    private final FragmentManagerProvider host;
    private DongleExportFile file;
    public final ViewGroup root;
    private final TextView fileNameView;
    private final ImageButton uploadButton;
    private final ProgressBar uploadProgress;
    private final ImageButton shareButton;
    private final AppCompatImageView uploadStatusIcon;
    private FtpConfig ftpConfig;
    private FtpUploadTask uploadTask;
    /**
     * Created lazily in requestDecision; volatile makes a parser created on one thread visible to
     * any other thread that calls requestDecision.
     */
    private volatile FingerprintPromptParser promptParser;
    private final RouteEndpoint router;


    /**
     * file must be assigned before the router is built, because getRouteTag reads the file path.
     * The root and the progress bar also forward clicks to onClick, but their ids match no branch
     * there, so those clicks do nothing.
     */
    private ExportedFileHolder(ViewGroup root, DongleExportFile file, List<String> currentRouteTag, FragmentManagerProvider host) {
        this.root = root;
        this.file = file;
        this.fileNameView = root.findViewById(R.id.exportedFile);
        this.uploadButton = root.findViewById(R.id.uploadButton);
        this.uploadProgress = root.findViewById(R.id.uploadProgress);
        this.shareButton = root.findViewById(R.id.shareButton);
        this.uploadStatusIcon = root.findViewById(R.id.uploadStatusIcon);
        this.host = host;
        // Both start hidden; updateUploadStatus shows the icon again for an FTP file that has
        // already succeeded or failed.
        uploadProgress.setVisibility(View.GONE);
        uploadStatusIcon.setVisibility(View.GONE);
        fileNameView.setOnClickListener(this);
        uploadButton.setOnClickListener(this);
        uploadProgress.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        root.setOnClickListener(this);
        showFileName();
        updateUploadStatus();
        // A file that carries its own FTP config lets an upload start without asking the user for
        // a target.
        if (file instanceof ExportToFtpFile) {
            ExportToFtpFile exportToFtpFile = (ExportToFtpFile) file;
            this.ftpConfig = exportToFtpFile.ftpConfig;
        }
        // The endpoint is keyed by the file path, so a routed message addressed to this path
        // reaches deliver.
        router = new RouteEndpoint(currentRouteTag, this.getRouteTag(), this::deliver);
    }

    public static ExportedFileHolder create(@NonNull ViewGroup parent, @NonNull DongleExportFile file,
                                            @NonNull List<String> currentRouteTag,
                                            @NonNull FragmentManagerProvider host) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false, so the caller decides where the row goes; ExportedFileList
        // inserts it at the top.
        ViewGroup item = (ViewGroup) inflater.inflate(R.layout.v_exported_file, parent,false);
        return new ExportedFileHolder(item, file, currentRouteTag, host);
    }

    /**
     * The blue colour and underline cover the whole path, from index 0 to its end, so the row
     * looks like a link.
     */
    private void showFileName() {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        int start = sb.length();
        sb.append(file.getFile().getPath());
        ForegroundColorSpan textColor = new ForegroundColorSpan(Color.BLUE);
        UnderlineSpan underline = new UnderlineSpan();
        sb.setSpan(textColor, start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.setSpan(underline, start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        fileNameView.setText(sb);
    }

    /**
     * A state not listed in the switch leaves the icon as it is. Any file that is not an
     * ExportToFtpFile always hides the icon.
     */
    private void updateUploadStatus() {
        if (file instanceof ExportToFtpFile) {
            ExportToFtpFile novoFile = (ExportToFtpFile) file;
            switch (novoFile.getUploadState()) {
                case NotUploaded:
                    uploadStatusIcon.setVisibility(View.GONE);
                    break;
                case UploadError:
                    uploadStatusIcon.setVisibility(View.VISIBLE);
                    uploadStatusIcon.setImageResource(R.drawable.ic_error_outline_red_a200_24dp);
                    break;
                case Uploaded:
                    uploadStatusIcon.setVisibility(View.VISIBLE);
                    uploadStatusIcon.setImageResource(R.drawable.ic_check_ok_green_24dp);
                    break;
                default:
                    break;
            }
        } else {
            uploadStatusIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public HostKeyDialog requestDecision(@NonNull String message) {
        if (promptParser == null) {
            promptParser = new FingerprintPromptParser(root.getContext().getResources());
        }
        HostKeyDialog hostKeyDialog = promptParser.parsePrompt(message);
        CheckboxQuestion question = new CheckboxQuestion(root.getContext(), hostKeyDialog);
        HostKeyAnswer answer = question.awaitAnswer();
        hostKeyDialog.setAnswer(answer);
        return hostKeyDialog;
    }

    @Override
    public void onSuccess(FtpUploadTask task) {
        uploadProgress.setVisibility(View.GONE);
        Toast.makeText(root.getContext(), "Uploaded file: " + file.getFile().getName(), Toast.LENGTH_SHORT).show();
        if (file instanceof ExportToFtpFile) {
            ((ExportToFtpFile) file).setUploadState(ExportToFtpFile.UploadState.Uploaded);
        }
        this.uploadTask = null;
        updateUploadStatus();
    }

    @Override
    public void onConfirm(PasswordPrompt prompt, CharSequence text, boolean always) {
        if (prompt.type == PasswordPrompt.FieldType.Password) {
            boolean savePass = this.ftpConfig.savePassword || always;
            this.ftpConfig =
                    new FtpConfig(ftpConfig.getProtocol(), ftpConfig.getUser(),
                            text.toString(), ftpConfig.getHost(), ftpConfig.getPort(),
                            ftpConfig.getPath(false),savePass);
            if (always) ftpConfig.save(root.getContext());
            startUpload();
        }
    }

    @Override
    public void onFailure(FtpUploadTask task, Exception exception) {
        uploadProgress.setVisibility(View.GONE);
        this.uploadTask = null;
        String message;
        if (exception instanceof LabelProvider) {
            message = ((LabelProvider) exception).getLabel(root.getContext());
        } else {
            message = "error uploading to FTP: " + exception.getMessage();
        }
        Toast.makeText(root.getContext(), message, Toast.LENGTH_SHORT).show();
        Log.e("EFVH", exception.getMessage(), exception);
        if (file instanceof ExportToFtpFile) {
            ((ExportToFtpFile) file).setUploadState(ExportToFtpFile.UploadState.UploadError);
        }
        updateUploadStatus();
    }

    @Override
    public void onProgress(long current, long total) {

    }

    /* Implementation of RouteListener */

    @Override
    public String getRouteTag() {
        return file.getPath();
    }

    /* public API */

    public DongleExportFile takeExportFile() {
        if (ftpConfig != null) {
            if (file instanceof ExportToFtpFile) {
                ((ExportToFtpFile)file).setFtpConfig(ftpConfig);
            } else {
                file = new ExportToFtpFile(ftpConfig, file);
            }
        }
        return file;
    }

    public FtpConfig getFtpConfig() {
        return ftpConfig;
    }

    /**
     * Persists the new config to preferences and starts the upload. startUpload does nothing while
     * another upload is still running.
     */
    public void applyFtpConfig(FtpConfig newConfig) {
        this.ftpConfig = newConfig;
        newConfig.save(root.getContext());
        if (file instanceof ExportToFtpFile) {
            ((ExportToFtpFile)file).setFtpConfig(ftpConfig);
        } else {
            file = new ExportToFtpFile(newConfig, file);
        }
        startUpload();
    }

    /**
     * Only stores the config, unlike applyFtpConfig. It neither saves it nor starts an upload.
     */
    public void setFtpConfig(FtpConfig config) {
        this.ftpConfig = config;
    }

    public void confirmUpload() {
        // With no config there is nothing to upload to, so nothing happens.
        if (ftpConfig == null) {
            return;
        } else
        if (this.ftpConfig.isPasswordMissing()) {
            PasswordPrompt prompt = PasswordPrompt.createPrompt(root.getContext(), ftpConfig);
            TextInputDialogItem passwordDialog = new TextInputDialogItem(prompt, this);
            passwordDialog.show(root.getContext());
        } else {
            // With a missing password the upload starts from onConfirm, once it is entered.
            startUpload();
        }
    }

    public void startUpload() {
        // Guards against two uploads at once and against uploading without a target.
        if (uploadTask != null || ftpConfig == null)
            return;
        uploadProgress.setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE keeps the icon's space while the progress bar is shown.
        uploadStatusIcon.setVisibility(View.INVISIBLE);
        // The local file name is reused as the remote name.
        uploadTask = new FtpUploadTask(root.getContext(), ftpConfig, file.getFile(), file.getFile().getName(), this);
        uploadTask.start();
    }

    @Override
    public void onClick(View v) {
        if (v == fileNameView) {
            ViewHelper.openFile(file.getFile(), root.getContext(), null);
        } else {
            int id = v.getId();
            if (id == R.id.uploadButton) {
                if (uploadTask != null) return;
                // Only an FTP file that has never been tried uploads directly. Plain files, failed
                // uploads and finished uploads all go through the dialog, so a retry lets the user
                // change the target first.
                if (file instanceof ExportToFtpFile &&
                        ((ExportToFtpFile) file).getUploadState() == ExportToFtpFile.UploadState.NotUploaded) {
                    startUpload();
                } else {
                    if (ftpConfig == null) {
                        ftpConfig = FtpConfig.fromPreferences(root.getContext());
                    }
                    // The dialog's result is shot back to the main activity tagged with this
                    // holder's route, so it returns to deliver and then applyFtpConfig.
                    RoutableMessageIntentShooter router = new RoutableMessageIntentShooter<>(MainActivityEcgStick.class, this.router.getRoute());
                    FtpUploadDialog.newInstance(host.getFragmentManager(), this.ftpConfig, router);
                }
            } else if (id == R.id.shareButton) {
                ViewHelper.shareFile(file.getFile(), root.getContext(), null);
            }
        }
    }

    /* Implementation of RouteListener */
    @Override
    public void deliver(RoutableMessage<? extends Parcelable> message) {
        // Payloads other than FtpConfig are ignored.
        if (message.getPayload() instanceof FtpConfig) {
            applyFtpConfig((FtpConfig) message.getPayload());
        }
    }
}
