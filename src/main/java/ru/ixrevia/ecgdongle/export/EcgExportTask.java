/*
 * Builds a new zip from the archive of the research's first event: it copies all .hea entries,
 * then all .dat entries, then adds a generated research.ixf entry with patient and recording
 * fields. The result object drives the callback: the ExportFile on success, the caught exception
 * on failure, or null when the cancelled flag stopped the copy, in which case the partial output
 * is deleted. After cancel(), AsyncTask calls onCancelled instead, which also reports onEmpty.
 */
package ru.ixrevia.ecgdongle.export;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import app.util.DecimalFormatter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import ru.ixrevia.common.CrashReporter;
import ru.ixrevia.common.model.RecordFile;
import ru.ixrevia.common.model.Recording;
import ru.ixrevia.common.model.Research;
import ru.ixrevia.common.storage.ExportFile;
import ru.ixrevia.ecgdongle.model.ReportData;

public class EcgExportTask extends AsyncTask<Object, Integer, Object>
{   
    /**
     * One of these is called on the main thread per task: success with the written file, an error
     * with the caught exception, or empty for a stopped export.
     */
    public static interface ExportCallback
    {
        public void onSuccess(ExportFile result);
        
        public void onError(Exception e);
        
        public void onEmpty();
    }
    
    final Context context;
    final Research research;
    final ReportData reportData;
    final ExportCallback callback;
    ExportFile exportFile;
    /**
     * Checked only after the header phase and after the data phase, never inside a copy; volatile
     * because another thread may set it.
     */
    volatile boolean cancelled = false;
    
    
    public EcgExportTask(Context context, Research research, ExportFile file, ReportData reportData, ExportCallback callback)
    {
        // Stores the application context, which does not tie the task to the lifetime of a
        // caller's Activity.
        this.context = context.getApplicationContext();
        this.research = research;
        this.reportData = reportData;
        this.callback = callback;
        exportFile = file;
    }
    
    /**
     * Copies in 1 KB chunks until read returns -1 at end of stream; neither stream is closed here.
     */
    void copyStream(InputStream ai, OutputStream os) throws IOException
    {
        byte[] buf = new byte[1024];
        int n;
        while ((n = ai.read(buf)) > 0)
        {
            os.write(buf, 0, n);
        }
        
    }
    
    /**
     * Writes each listed entry under its original name with a new ZipEntry, so only the name
     * carries over and the data is compressed again; each input stream is closed even if writing
     * fails. ZipOutputStream rejects a repeated name with a ZipException.
     */
    void copyEntries(ZipFile f, ZipOutputStream zout, List<ZipEntry> filter) throws IOException
    {
        for (ZipEntry e : filter)
        {
            InputStream ai = f.getInputStream(e);
            try
            {
                zout.putNextEntry(new ZipEntry(e.getName()));
                
                copyStream(ai, zout);
                
                zout.closeEntry();
            }
            finally
            {
                ai.close();
            }
        }
    }
    
    /**
     * Closes the output before deleting it so the file handle is released; the result of delete is
     * not checked.
     */
    void abort(ZipOutputStream out, File dest) throws IOException
    {
        out.close();
        dest.delete();
    }
    
    /**
     * Returns non-directory entries whose names end with the given text, case-sensitive, in
     * archive order; the list is empty when nothing matches.
     */
    List<ZipEntry> findEntries(ZipFile f, String extension)
    {
        Enumeration<? extends ZipEntry> e = f.entries();
        List<ZipEntry> filtered = new ArrayList<ZipEntry>();
        while (e.hasMoreElements())
        {
            ZipEntry z = e.nextElement();
            if (!z.isDirectory() && z.getName().endsWith(extension))
            {
                filtered.add(z);
            }
        }
        return filtered;
    }
    
    @Override
    protected Object doInBackground(Object... params)
    {
        // Ignores params; the source archive is the file path of the research's first event, which
        // must be a RecordFile.
        File tmp = new File(((RecordFile)research.getEvents().get(0)).getFilePath());
        /*
         * get zip-archive which contains headers and data
         */
        ZipFile f = null;
        ZipOutputStream zout = null;
        try
        {
            f = new ZipFile(tmp);
            zout = new ZipOutputStream(new FileOutputStream(exportFile.getFile()));
            
            /*
             * copy headers
             */
            List<ZipEntry> filtered = findEntries(f, ".hea");
            copyEntries(f, zout, filtered);           
            // On cancellation the output so far is closed and deleted and null is returned, which
            // onPostExecute reports as empty.
            if (cancelled)
            {
                abort(zout, exportFile.getFile());
                f.close();
                return null;
            }
                   
            /*
             * copy data
             */
            filtered = findEntries(f, ".dat");            
            copyEntries(f, zout, filtered);
            if (cancelled)
            {
                abort(zout, exportFile.getFile());
                f.close();
                return null;
            }
            
            /*
             * write ixf header
             */
            writeIxfHeader(zout, reportData, research);
            // Closing the zip output writes its central directory; the archive is complete only
            // after this call.
            zout.close();
            f.close();
        }
        catch (Exception e)
        {
            Log.e(EcgExportTask.class.getSimpleName(), e.getMessage(), e);
            CrashReporter.report(e);
            // The output file is deleted only when the zip stream was opened; close failures are
            // ignored so that the original exception is the one returned.
            if (zout != null)
            {
                try
                {
                    zout.close();
                }
                catch (IOException ignored)
                {
                }
                exportFile.getFile().delete();
            }
            if (f != null)
            {
                try
                {
                    f.close();
                }
                catch (IOException ignored)
                {
                }
            }
            /*
             * the exception is returned and recognized by the caller as an error
             */
            return e;
        }
        /*
         * on success a ExportFile is returned.
         */
        return exportFile;
    }
    
    /**
     * Writes research.ixf as key=value lines in the platform default charset. Locale.US keeps
     * numbers in ASCII digits. Sex holds getGender().ordinal(), so reordering that enum changes
     * the written values.
     */
    void writeIxfHeader(ZipOutputStream zout, Recording recInfo, Research recording) throws IOException
    {
        ZipEntry ixf = new ZipEntry("research.ixf");
        zout.putNextEntry(ixf);
        
        // An INI-style section line, followed by key=value lines.
        zout.write("[CardFile]\n".getBytes());
        zout.write("Source=ECGDongle\n".getBytes());
        zout.write(String.format(Locale.US, "Sex=%d\n", recInfo.getGender().ordinal()).getBytes());
        long date = recording.getBaseTime();
        // Date is written as day.month.two-digit-year and Time as 24-hour hours:minutes, both from
        // the base time in the default time zone.
        zout.write(String.format(Locale.US, "Date=%td.%tm.%ty\n", date, date, date).getBytes());
        zout.write(String.format(Locale.US, "Time=%tH:%tM\n", date, date).getBytes());
        zout.write("DateFormat=0\n".getBytes());
        // BornYear, BioType and Breed are written only when set.
        if (recInfo.getBirthDate() != null)
        {
            zout.write(String.format(Locale.US, "BornYear=%d\n", recInfo.getBirthDate().getYear()).getBytes()); 
        }
        zout.write(String.format(Locale.US, "Height=%d\n", recInfo.getHeight()).getBytes());
        zout.write(String.format(Locale.US, "Weight=%s\n", DecimalFormatter.formatDecimal(recInfo.getWeight(), 3)).getBytes());
        // A null name is written as the text null by String.format.
        zout.write(String.format(Locale.US, "Name=%s\n", recInfo.getName()).getBytes());
        if (recInfo.getBioType() != null)
        {
            zout.write(String.format(Locale.US, "BioType=%s\n", recInfo.getBioType()).getBytes());
        }
        if (recInfo.getBreed() != null)
        {
            zout.write(String.format(Locale.US, "Breed=%s\n", recInfo.getBreed()).getBytes());
        }
        // Comments is always written, empty when there is no comment.
        if (recInfo.getComment() == null)
        {
            zout.write("Comments=\n".getBytes());
        }
        else
        {
            zout.write(String.format("Comments=%s\n", recInfo.getComment()).getBytes());
        }
        
        zout.closeEntry();
    }
    
    /**
     * AsyncTask calls this on the main thread instead of onPostExecute after cancel(), so a
     * cancelled task reports empty.
     */
    @Override
    protected void onCancelled()
    {
        callback.onEmpty();
    }
    
    /**
     * Dispatches on the result type: ExportFile goes to onSuccess, Exception to onError, and the
     * null from the cancelled-flag path to onEmpty.
     */
    @Override
    protected void onPostExecute(Object o)
    {
        if (o instanceof ExportFile)
        {
            callback.onSuccess((ExportFile)o);
        }
        else if (o instanceof Exception)
        {
            callback.onError((Exception)o);
        }
        else
        {
            callback.onEmpty();
        }
    }
}
