package ru.ixrevia.ecgdongle.view.card.exports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import ru.ixrevia.common.storage.pdfexport.ShadowPdfDocument;
import ru.ixrevia.ecgdongle.FileProviderRoots;
import ru.ixrevia.ecgdongle.MainActivityEcgStick;
import ru.ixrevia.ecgdongle.StoredResearch;
import ru.ixrevia.ecgdongle.model.settings.ResearchStorage;
import ru.ixrevia.petnet.R;

/**
 * J10: from the results page (research-complete notification intent) the bottom navigation opens
 * the export card, which writes EDF, PDF and MIT-BIH files, shows progress, can cancel, asks
 * before overwriting, and lists the exported files (open, share).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowPdfDocument.class)
public class ExportCardTest {

    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Runs the main looper until the condition holds (background tasks post their results). */
    static void idleUntil(java.util.function.BooleanSupplier condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; last toast: "
                        + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    static ExportCard openExportCard(MainActivityEcgStick activity) {
        BottomNavigationView nav = activity.findViewById(R.id.bottomNavView);
        assertNotNull("results page with bottom navigation", nav);
        nav.setSelectedItemId(R.id.menuExportTo);
        shadowOf(Looper.getMainLooper()).idle();
        ExportCard card = find(activity.getWindow().getDecorView(), ExportCard.class);
        assertNotNull("export card", card);
        return card;
    }

    /** Starts the app on the results page of a stored research and opens the export card. */
    private ExportCard startOnExportCard(ResearchStorage research) {
        Context context = RuntimeEnvironment.getApplication();
        MainActivityEcgStick activity = Robolectric.buildActivity(MainActivityEcgStick.class,
                StoredResearch.resultsIntent(context, research)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return openExportCard(activity);
    }

    /** Chooses the format, presses export and returns the file the exported-file list shows. */
    static File export(ExportCard card, int formatRadio) throws Exception {
        LinearLayout results = card.findViewById(R.id.exportResults);
        int before = results.getChildCount();
        card.findViewById(formatRadio).performClick();
        card.findViewById(R.id.doExportButton).performClick();
        idleUntil(() -> results.getChildCount() > before, 20_000);
        TextView fileName = results.getChildAt(0).findViewById(R.id.exportedFile);
        return new File(fileName.getText().toString());
    }

    static String ascii(byte[] data, int from, int length) {
        return new String(data, from, length, java.nio.charset.StandardCharsets.US_ASCII);
    }

    @Before
    public void forgetFileRoots() throws Exception {
        FileProviderRoots.forget();
    }

    @Test
    public void exportsEdfFromResultsPage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ResearchStorage research = StoredResearch.record(context, 12_000);
        // the pet's weight, as the profile form saved it
        ru.ixrevia.ecgdongle.model.PatientInfo pet = ru.ixrevia.ecgdongle.model.PatientInfo.load(context);
        pet.weight = 7.5;
        android.content.SharedPreferences.Editor editor =
                android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit();
        pet.writeTo(editor);
        editor.commit();
        ExportCard card = startOnExportCard(research);

        File edf = export(card, R.id.edfRadio);

        assertTrue(edf.getName(), edf.getName().endsWith(".edf"));
        byte[] data = java.nio.file.Files.readAllBytes(edf.toPath());
        // general header: version, header size, EDF+C, records, record duration, signal count
        assertEquals("0       ", ascii(data, 0, 8));
        assertTrue(ascii(data, 88, 80).startsWith("Startdate "));
        int signals = Integer.parseInt(ascii(data, 252, 4).trim());
        assertEquals(7, signals);
        assertEquals(256 + signals * 256, Integer.parseInt(ascii(data, 184, 8).trim()));
        assertEquals("EDF+C", ascii(data, 192, 44).trim());
        int records = Integer.parseInt(ascii(data, 236, 8).trim());
        double recordSeconds = Double.parseDouble(ascii(data, 244, 8).trim());
        // labels follow the Lead order: the two recorded leads' limb set, then the annotations
        String[] labels = {"ECG_I", "ECG_II", "ECG_III", "ECG_aVR", "ECG_aVL", "ECG_aVF", "EDF Annotations"};
        int[] samples = new int[signals];
        int samplesPerRecord = 0;
        for (int i = 0; i < signals; i++) {
            assertEquals(labels[i], ascii(data, 256 + i * 16, 16).trim());
            samples[i] = Integer.parseInt(ascii(data, 256 + signals * 216 + i * 8, 8).trim());
            samplesPerRecord += samples[i];
        }
        assertEquals("mV", ascii(data, 256 + signals * 96, 8).trim());
        // 12 s of signal in records of recordSeconds, each record holding every signal's samples
        assertEquals((int) Math.ceil(research.getDuration() / 1000.0 / recordSeconds), records);
        assertEquals(256 + signals * 256 + (long) records * samplesPerRecord * 2, data.length);
        // the annotation signal closes the first record: onset +0, then the description
        int annotations = 256 + signals * 256 + (samplesPerRecord - samples[signals - 1]) * 2;
        assertTrue(ascii(data, annotations, 40), ascii(data, annotations, 40).startsWith("+0\u0014\u0014T:ECG;W:7.5;H:"));

        // read back with each signal's own scaling, the derived leads agree in mV with II and III
        java.nio.ByteBuffer record = java.nio.ByteBuffer.wrap(data, 256 + signals * 256, samplesPerRecord * 2)
                .order(java.nio.ByteOrder.LITTLE_ENDIAN);
        double[][] mv = new double[signals - 1][];
        for (int i = 0; i < signals - 1; i++) {
            double[] range = new double[4];
            for (int f = 0; f < 4; f++) {
                range[f] = Double.parseDouble(ascii(data, 256 + signals * (104 + 8 * f) + i * 8, 8).trim());
            }
            mv[i] = new double[samples[i]];
            for (int k = 0; k < samples[i]; k++) {
                mv[i][k] = range[0] + (record.getShort() - range[2]) * (range[1] - range[0]) / (range[3] - range[2]);
            }
        }
        for (int k = 0; k < samples[0]; k++) {
            assertEquals("I at " + k, mv[1][k] - mv[2][k], mv[0][k], 0.02);
            assertEquals("aVR at " + k, -(mv[0][k] + mv[1][k]) / 2, mv[3][k], 0.02);
            assertEquals("aVL at " + k, (mv[0][k] - mv[2][k]) / 2, mv[4][k], 0.02);
            assertEquals("aVF at " + k, (mv[1][k] + mv[2][k]) / 2, mv[5][k], 0.02);
        }
    }

    @Test
    public void exportsPdfAndMitBihZip() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ResearchStorage research = StoredResearch.record(context, 12_000);
        ExportCard card = startOnExportCard(research);

        // a started export shows its progress and can be cancelled: nothing is written or listed
        card.findViewById(R.id.pdfRadio).performClick();
        card.findViewById(R.id.doExportButton).performClick();
        assertEquals(View.VISIBLE, card.findViewById(R.id.statusExporting).getVisibility());
        assertEquals(View.VISIBLE, card.findViewById(R.id.cancelButton).getVisibility());
        card.findViewById(R.id.cancelButton).performClick();
        idleUntil(() -> card.findViewById(R.id.doExportButton).getVisibility() == View.VISIBLE, 20_000);
        LinearLayout results = card.findViewById(R.id.exportResults);
        assertEquals(0, results.getChildCount());
        assertEquals(View.VISIBLE, card.findViewById(R.id.formView).getVisibility());

        // PDF: the drawn pages written as a PDF document
        File pdf = export(card, R.id.pdfRadio);
        assertTrue(pdf.getName(), pdf.getName().endsWith(".pdf"));
        byte[] data = java.nio.file.Files.readAllBytes(pdf.toPath());
        assertEquals("%PDF-", ascii(data, 0, 5));
        String text = ascii(data, 0, data.length);
        assertTrue(text.contains("/Count ") && !text.contains("/Count 0 "));
        assertTrue(text.trim().endsWith("%%EOF"));

        // the listed file opens in a viewer and is shared through the app's file provider
        android.content.ComponentName viewer = new android.content.ComponentName("org.example.viewer", "org.example.viewer.Main");
        org.robolectric.shadows.ShadowPackageManager packages = shadowOf(context.getPackageManager());
        packages.addActivityIfNotPresent(viewer);
        for (String action : new String[] {android.content.Intent.ACTION_VIEW, android.content.Intent.ACTION_SEND}) {
            android.content.IntentFilter filter = new android.content.IntentFilter(action);
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            filter.addDataType("application/pdf");
            packages.addIntentFilterForActivity(viewer, filter);
        }
        View row = ((LinearLayout) card.findViewById(R.id.exportResults)).getChildAt(0);
        org.robolectric.shadows.ShadowActivity activity = shadowOf((android.app.Activity) card.getContext());
        row.findViewById(R.id.exportedFile).performClick();
        android.content.Intent open = activity.getNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
        assertEquals(pdf.length(), streamLength(context, open.getData()));
        row.findViewById(R.id.shareButton).performClick();
        android.content.Intent share = activity.getNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_SEND, share.getAction());
        assertEquals(pdf.length(), streamLength(context, (android.net.Uri) share.getParcelableExtra(android.content.Intent.EXTRA_STREAM)));

        // MIT-BIH: the record's .hea and .dat entries as stored, plus research.ixf
        card.findViewById(R.id.doExportButton).performClick(); // back to the form
        File zip = export(card, R.id.mitBihRadio);
        assertTrue(zip.getName(), zip.getName().endsWith(".zip"));
        java.util.Map<String, byte[]> exported = entries(zip);
        java.util.Map<String, byte[]> stored = entries(new File(research.getEvents().get(0).getFilePath()));
        assertEquals(java.util.Arrays.asList("research.hea", "research.dat", "research.ixf"),
                new java.util.ArrayList<>(exported.keySet()));
        assertTrue(java.util.Arrays.equals(stored.get("research.hea"), exported.get("research.hea")));
        assertTrue(java.util.Arrays.equals(stored.get("research.dat"), exported.get("research.dat")));
        String header = new String(exported.get("research.hea"), "UTF-8");
        String[] record = header.split("\n")[0].split(" ");
        int signals = Integer.parseInt(record[1]);
        int frames = Integer.parseInt(record[3]);
        // format 16: two bytes per sample of every signal in every frame, then the end marker
        byte[] dat = exported.get("research.dat");
        assertEquals((long) signals * frames * 2 + 4, dat.length);
        assertEquals(0x80, dat[dat.length - 3] & 0xFF);
        assertTrue(new String(exported.get("research.ixf"), "UTF-8").startsWith("[CardFile]\nSource=ECGDongle\n"));
    }

    static java.util.Map<String, byte[]> entries(File zip) throws Exception {
        java.util.Map<String, byte[]> result = new java.util.LinkedHashMap<>();
        try (java.util.zip.ZipInputStream in = new java.util.zip.ZipInputStream(new FileInputStream(zip))) {
            for (java.util.zip.ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                result.put(e.getName(), in.readAllBytes());
            }
        }
        return result;
    }

    /** Presses export again for the same research and answers the "already exists" question. */
    private static void exportAgain(ExportCard card, int button) {
        card.findViewById(R.id.doExportButton).performClick(); // back to the form
        card.findViewById(R.id.doExportButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void namesFilesAndAsksBeforeOverwriting() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ResearchStorage research = StoredResearch.record(context, 3_000);
        ExportCard card = startOnExportCard(research);
        // the zip option packs the file into baseName.zip with one entry baseName.edf
        ((android.widget.CheckBox) card.findViewById(R.id.zipItCheckbox)).setChecked(true);
        File first = export(card, R.id.edfRadio);
        String base = new java.text.SimpleDateFormat("yyyy-MM-dd_HH.mm.ss", java.util.Locale.US)
                .format(research.getBaseTime());
        assertEquals(base + ".zip", first.getName());
        assertEquals(java.util.Collections.singletonList(base + ".edf"),
                new java.util.ArrayList<>(entries(first).keySet()));
        LinearLayout results = card.findViewById(R.id.exportResults);
        long firstModified = first.lastModified();

        // cancel: nothing is written, the form stays
        exportAgain(card, android.content.DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, results.getChildCount());
        assertEquals(View.VISIBLE, card.findViewById(R.id.doExportButton).getVisibility());

        // rename: a numbered file beside the first one
        card.findViewById(R.id.doExportButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick();
        idleUntil(() -> results.getChildCount() == 2, 20_000);
        File renamed = new File(((TextView) results.getChildAt(0).findViewById(R.id.exportedFile)).getText().toString());
        assertEquals(base + "_1.zip", renamed.getName());
        assertTrue(first.exists() && renamed.exists());

        // overwrite: the same path again, listed once
        Thread.sleep(1100);
        exportAgain(card, android.content.DialogInterface.BUTTON_POSITIVE);
        idleUntil(() -> first.lastModified() != firstModified
                && ((TextView) results.getChildAt(0).findViewById(R.id.exportedFile)).getText().toString()
                        .equals(first.getPath()), 20_000);
        assertEquals(2, results.getChildCount());
    }

    static long streamLength(Context context, android.net.Uri uri) throws Exception {
        assertEquals("content", uri.getScheme());
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes().length;
        }
    }
}
