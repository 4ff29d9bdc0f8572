/*
 * Enumerates export actions. isEdf is true only for ExportToEDF.
 */
package ru.ixrevia.ecgdongle.view.model;

public enum ExportAction {

    SendToDoctor,
    ExportToMitBih,
    ExportToPDF,
    ExportToEDF,
    Design,
    Other,

    ;

    public boolean isEdf() {
        return this == ExportToEDF;
    }
}
