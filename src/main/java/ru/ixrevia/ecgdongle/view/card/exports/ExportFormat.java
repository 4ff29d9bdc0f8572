/*
 * Names the three export formats, gives each its file extension, and builds export file names from
 * a recording's base time and the patient profile.
 */
package ru.ixrevia.ecgdongle.view.card.exports;

import java.text.SimpleDateFormat;
import java.util.Locale;

import ru.ixrevia.common.model.Research;
import ru.ixrevia.ecgdongle.model.PatientInfo;
import ru.ixrevia.ecgdongle.util.TextNormalizer;

enum ExportFormat {
    Pdf, Edf, MitBih;

    /**
     * Formats the time as "yyyy-MM-dd_HH.mm.ss" in Locale.US so digits stay ASCII, then appends
     * "_" plus the normalized surname when non-empty and "_" plus the sequence when positive; no
     * extension is added.
     */
    private String buildFileName(final Research research, final PatientInfo profile)
    {
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss", Locale.US);
        final String timeStr = sdf.format(research.getBaseTime());
        final String surname = TextNormalizer.normalize(profile.ownerSurname);
        final StringBuilder builder = new StringBuilder(timeStr);
        if (surname.length() > 0) {
            builder.append('_');
            builder.append(surname);
        }
        if (profile.sequence > 0) {
            builder.append('_');
            builder.append(profile.sequence);
        }
        return builder.toString();
    }

    public String getExtension() {
        switch (this) {
            case Edf:
                return "edf";
            case Pdf:
                return "pdf";
            case MitBih:
                // MIT-BIH output is packed into a single zip archive name.
                return "zip";
            default:
                return "";
        }
    }

    public String fileName(final Research research, final PatientInfo profile) {
        return buildFileName(research, profile);
    }
}
