/*
 * Keeps a stack of ExportedFileHolder rows in a LinearLayout, with the newest at the top. It
 * routes messages to the holder whose file path matches. It saves and restores the files and their
 * FTP configs in a Bundle as two index-aligned arrays. Its own route endpoint is the parent of
 * every holder's route, so dialog results reach the right row through routeMessage.
 */
package ru.ixrevia.ecgdongle.view.card.exports;

import android.os.Bundle;
import android.os.Parcelable;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import ru.ixrevia.ecgdongle.messagerouter.RouteEndpoint;
import ru.ixrevia.ecgdongle.messagerouter.RouteListener;
import ru.ixrevia.ecgdongle.messagerouter.RoutableMessage;
import ru.ixrevia.ecgdongle.transport.ftp.FtpConfig;
import ru.ixrevia.ecgdongle.view.FragmentManagerProvider;

public class ExportedFileList implements RouteListener {

    private final FragmentManagerProvider host;
    private final LinearLayout container;
    /**
     * Each new holder goes to index 0 of both this list and the container, so the list runs newest
     * first in the same order the rows were added.
     */
    private final List<ExportedFileHolder> holders = new ArrayList<>();
    private final RouteEndpoint router;


    public ExportedFileList(LinearLayout container, List<String> routeTag, FragmentManagerProvider host) {
        super();
        this.container = container;
        // Holders get router.getRoute() as their parent route, so their messages pass through
        // routeMessage.
        router = new RouteEndpoint(routeTag, "EFsVH", this::routeMessage);
        this.host = host;
    }

    private ExportedFileHolder addHolder(DongleExportFile exportFile, FtpConfig ftpConfig) {
        ExportedFileHolder holder = ExportedFileHolder.create(container, exportFile, router.getRoute(), host);
        // A null config leaves the holder with whatever config its file carries.
        if (ftpConfig != null) holder.setFtpConfig(ftpConfig);
        holders.add(0, holder);
        container.addView(holder.root, 0);
        return holder;
    }


    /* RouteEndpoint */
    private void routeMessage(RoutableMessage<? extends Parcelable> message) {
        // Only the first match is served. With two rows for the same path, the newer one gets the
        // message.
        for (ExportedFileHolder holder : holders) {
            if (message.matchesCurrentTag(holder.getRouteTag())) {
                holder.deliver(message);
                break;
            }
        }
    }

    public void addFile(@NonNull DongleExportFile exportFile) {
        ExportedFileHolder exportedFileHolder = addHolder(exportFile, null);
        // An FTP export starts the upload flow at once, asking for a password first if needed. A
        // plain file waits for an upload click.
        if (exportFile instanceof ExportToFtpFile) {
            exportedFileHolder.confirmUpload();
        }
    }

    public void restoreState(@NonNull Bundle savedInstanceState) {
        // Any existing rows are dropped first, so restoring twice does not duplicate them.
        container.removeAllViews();
        holders.clear();
        if (savedInstanceState.containsKey("efvh.files")) {
            Parcelable[] parcels = savedInstanceState.getParcelableArray("efvh.files");
            Parcelable[] fconfigs = savedInstanceState.getParcelableArray("efvh.configs");
            if (parcels != null) {
                // The loop runs backwards because addHolder prepends. Saved [C, B, A] adds A, then
                // B on top, then C on top, which gives back [C, B, A].
                for (int i = parcels.length - 1; i >= 0; i--) {
                    FtpConfig config = null;
                    // A null entry or a non-config entry gives a null config, and the holder keeps
                    // the config inside its file.
                    if (fconfigs[i] instanceof FtpConfig)   config = (FtpConfig) fconfigs[i];
                    if (parcels[i] instanceof DongleExportFile) {
                        addHolder((DongleExportFile) parcels[i], config);
                    }
                }
            }
        }
    }

    public void saveState(@NonNull Bundle outState) {
        // With no holders nothing is written, so restoreState finds no key and leaves the list
        // empty.
        if (holders.size() > 0) {
            DongleExportFile[] filesArray = new DongleExportFile[holders.size()];
            FtpConfig[] configsArray = new FtpConfig[holders.size()];
            for (int i = 0; i < filesArray.length; i++) {
                // takeExportFile merges each holder's config into its file before it is parceled.
                // The configs array keeps the same indices.
                filesArray[i] = holders.get(i).takeExportFile();
                configsArray[i] = holders.get(i).getFtpConfig();
            }
            outState.putParcelableArray("efvh.files", filesArray);
            outState.putParcelableArray("efvh.configs", configsArray);
        }
    }

    /**
     * Matches on the path of the file returned by takeExportFile, which may replace a plain file
     * with its FTP wrapper as a side effect.
     */
    public void removeFile(String filePath) {
        for (ExportedFileHolder holder: holders) {
            DongleExportFile exportFile = holder.takeExportFile();
            if (filePath.equals(exportFile.getPath())) {
                holders.remove(holder);
                container.removeView(holder.root);
                // Leaving the loop right after the removal avoids continuing to iterate over a
                // list that has just changed.
                break;
            }
        }
    }

    @Override
    public String getRouteTag() {
        return router.getRouteTag();
    }

    @Override
    public void deliver(RoutableMessage<? extends Parcelable> message) {
        router.deliver(message);
    }
}
