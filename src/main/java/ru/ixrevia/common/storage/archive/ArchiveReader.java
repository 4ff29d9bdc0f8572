/*
 * Reads a recording archive from a path to either a .hea header file or a .zip package. loadHeader
 * parses the header and opens the zip files its storage type calls for. readAnalysis then turns
 * the stored analysis.json into RunSummary objects. The header, the parent directory and zipFiles
 * are shared state filled by loadHeader, so getHeader or loadHeader must run before readAnalysis,
 * and closeFiles releases the zip files afterwards.
 */
package ru.ixrevia.common.storage.archive;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.zoom.RecursiveDelete;
import ru.ixrevia.common.ecg.wavelet.RunSummary;

public class ArchiveReader {
    final protected String path;

    protected File directory;
    protected RecordHeader header;
    /**
     * Holds one slot for Sequential and Joined, one slot per header block for Parallel, and stays
     * null for Plain.
     */
    protected ZipFile[] zipFiles;

    public ArchiveReader(String path) {
        this.path = path;
    }

    /**
     * Close errors are swallowed so every remaining slot still gets closed and nulled; a nulled
     * Parallel slot is reopened by the next openAnalysisStream call.
     */
    public void closeFiles() {
        if (zipFiles != null) {
            for (int i = 0; i < zipFiles.length; ++i) {
                if (zipFiles[i] != null)
                    try {
                        zipFiles[i].close();
                    } catch (IOException e) { /* ignore */ }
                zipFiles[i] = null;
            }
        }
    }

    /**
     * Finds analysis.json by storage type: a plain file in the header's directory for Plain, an
     * entry of the single package for Joined, or an entry of the first block file for Parallel.
     * Returns null when the entry is missing and for types with no case here, such as Sequential.
     */
    InputStream openAnalysisStream() throws IOException {
        switch (header.storageType) {
            case Plain: {
                File file = new File(directory, "analysis.json");
                return new FileInputStream(file);
            }
            case Joined: {
                ZipEntry analysisEntry = zipFiles[0].getEntry("analysis.json");
                if (analysisEntry != null) {
                    return zipFiles[0].getInputStream(analysisEntry);
                }
                break;
            }
            case Parallel: {
                // Parallel blocks are opened lazily, with the file name taken from the header and
                // resolved against the header's directory.
                if (zipFiles[0] == null) {
                    File file = new File(directory, header.getFileName(0));
                    zipFiles[0] = new ZipFile(file);
                }
                ZipEntry analysisEntry = zipFiles[0].getEntry("analysis.json");
                if (analysisEntry != null)
                    return zipFiles[0].getInputStream(analysisEntry);
                break;
            }
        }
        return null;
    }

    public RecordHeader getHeader() {
        // loadHeader leaves header null when parsing fails, so a later call tries again.
        if (header == null) loadHeader();
        return header;
    }

    public void loadHeader() {
        File file = new File(path);
        directory = file.getParentFile();
        // Without a dot, lastIndexOf gives -1 and the index becomes 0, so the whole path is
        // compared as the extension, neither branch matches, and header stays null.
        int index = path.lastIndexOf(".") + 1;
        String extension = path.substring(index);
        if ("hea".equals(extension)) {
            FileInputStream input = null;
            try {
                input = new FileInputStream(file);
                header = RecordHeader.parse(input, path);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (input != null) try {
                    input.close();
                } catch (IOException e) {
                }
            }
        } else if ("zip".equals(extension)) {
            ZipFile zipPackage = null;
            try {
                zipPackage = new ZipFile(path);
                final Enumeration<? extends ZipEntry> entries = zipPackage.entries();
                // Only the first entry ending in .hea is parsed, because the loop breaks right
                // after it.
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    final String entryName = entry.getName();
                    if (entryName.endsWith(".hea")) {
                        InputStream input = zipPackage.getInputStream(entry);
                        header = RecordHeader.parse(input, path);
                        input.close();
                        break;
                    }
                }
            } catch (IOException e) {
                Log.e("Holter_tag", "open: ", e);
            } finally {
                if (zipPackage != null) try {
                    zipPackage.close();
                } catch (IOException e) {
                }
            }
        }
        // For Sequential and Joined the archive path itself is opened as the package; an open
        // failure only prints a stack trace and leaves the slot null.
        if (header != null) switch (header.storageType) {
            case Plain: break;
            case Sequential:
            case Joined: {
                zipFiles = new ZipFile[1];
                try {
                    zipFiles[0] = new ZipFile(path);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            }

            case Parallel: {
                // блоки открываются по запросу
                zipFiles = new ZipFile[header.blocks.length];
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Parses analysis.json as a JSON array and builds one RunSummary per element, in array order;
     * both a missing analysis and a read or parse error yield null.
     */
    public RunSummary[] readAnalysis() { //  мы считывает данные из файла по его адресу (Получили массив)
        InputStream input = null;
        try {
            input = openAnalysisStream();
            if (input == null) return null;
            String text = RecursiveDelete.readString(input);
            JSONArray array = new JSONArray(text);
            int length = array.length();
            RunSummary[] summaries = new RunSummary[length];
            for (int i = 0; i < length; i++) {
                JSONObject json = array.getJSONObject(i);
                summaries[i] = new RunSummary(json);
            }
            input.close();
            return summaries;
        } catch (JSONException | IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (input != null) try {
                input.close();
            } catch (IOException e) {
            }
        }
    }
}
