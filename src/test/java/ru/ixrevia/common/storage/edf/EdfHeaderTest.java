package ru.ixrevia.common.storage.edf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.threeten.bp.LocalDate;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import ru.ixrevia.common.model.Profile;
import ru.ixrevia.common.model.Recording;
import ru.ixrevia.common.storage.pdfexport.ExportSettings;
import ru.ixrevia.transport.device.DeviceInfo;

/** EDF(+) header layout: fixed field widths, their order, padding and the EDF+ subfields. */
public class EdfHeaderTest {

    private static Recording patient(Profile.Gender gender, LocalDate born, String owner, String breed, String name) {
        return new Recording() {
            public float getWeight() { return 12.5f; }
            public String getComment() { return null; }
            public ExportSettings getPdfExporter() { return null; }
            public boolean isSynced() { return false; }
            public DeviceInfo getDevice() { return null; }
            public int getAge() { return 0; }
            public int getHeight() { return 40; }
            public LocalDate getBirthDate() { return born; }
            public String getBioType() { return owner; }
            public String getName() { return name; }
            public String getBreed() { return breed; }
            public double getHeartRateVariability() { return 0; }
            public Profile.Gender getGender() { return gender; }
        };
    }

    private static SignalHeader ecg(String label, int samples) {
        SignalHeader signal = new SignalHeader();
        signal.setSignalType(SignalType.ECG);
        signal.setLabel(label);
        signal.setPhysicalDimension("mV");
        signal.setPhysicalMin(-10.24);
        signal.setPhysicalMax(10.235);
        signal.setDigitalMin(-2048);
        signal.setDigitalMax(2047);
        signal.setSamplesPerRecord(samples);
        return signal;
    }

    private static String field(String header, int from, int width) {
        return header.substring(from, from + width);
    }

    @Test
    public void writesFixedWidthFieldsInEdfOrder() throws Exception {
        Calendar start = Calendar.getInstance();
        start.set(2019, Calendar.MARCH, 5, 14, 7, 9);
        RecordingInfo recording = new RecordingInfo();
        recording.setStartDate(start.getTimeInMillis());
        recording.setEquipment("Demo dongle");

        EdfHeader header = new EdfHeader();
        header.setPatient(new ChannelLabel(null, patient(Profile.Gender.Female, LocalDate.of(2016, 1, 2),
                "Ann Lee", "Cocker", "Rex")));
        header.setRecording(recording);
        SignalHeader filtered = ecg("II", 1000);
        filtered.setPrefilter("HP:0.5Hz LP:40Hz N:50Hz " + new String(new char[80]).replace('\0', 'x'));
        String description = "T:ECG;W:12.5;H:40";
        header.setSignals(new SignalHeader[] {ecg("I", 1000), filtered, new AnnotationHeader(description, 2000)});
        header.setNumberOfRecords(6);
        header.setDuration(2000);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        header.write(out);
        String h = new String(out.toByteArray(), StandardCharsets.US_ASCII);

        assertEquals(256 + 3 * 256, h.length());
        assertEquals("0       ", field(h, 0, 8));
        assertEquals(pad("X F 02-JAN-2016 Ann_Lee_Cocker_Rex", 80), field(h, 8, 80));
        assertEquals(pad("Startdate 05-MAR-2019 X X Demo_dongle", 80), field(h, 88, 80));
        assertEquals("05.03.19", field(h, 168, 8));
        assertEquals("14.07.09", field(h, 176, 8));
        assertEquals(pad("1024", 8), field(h, 184, 8));
        assertEquals(pad("EDF+C", 44), field(h, 192, 44));
        assertEquals(pad("6", 8), field(h, 236, 8));
        assertEquals(pad("2.000", 8), field(h, 244, 8));
        assertEquals(pad("3", 4), field(h, 252, 4));

        // per-signal fields, each written for all signals before the next one
        int at = 256;
        assertEquals(pad("ECG_I", 16) + pad("ECG_II", 16) + pad("EDF Annotations", 16), field(h, at, 48));
        at += 3 * 16 + 3 * 80; // labels, transducers
        assertEquals(pad("mV", 8) + pad("mV", 8) + pad(" ", 8), field(h, at, 24));
        at += 24;
        assertEquals(pad("-10.2", 8) + pad("-10.2", 8) + pad("-1.0", 8), field(h, at, 24));
        at += 24;
        assertEquals(pad("10.2", 8) + pad("10.2", 8) + pad("1.0", 8), field(h, at, 24));
        at += 24;
        assertEquals(pad("-2048", 8) + pad("-2048", 8) + pad("-32768", 8), field(h, at, 24));
        at += 24;
        assertEquals(pad("2047", 8) + pad("2047", 8) + pad("32767", 8), field(h, at, 24));
        at += 24;
        // the filter description goes to the 80-character prefiltering field, cut at its width
        assertEquals(pad(" ", 80), field(h, at, 80));
        assertEquals(("HP:0.5Hz LP:40Hz N:50Hz " + new String(new char[80]).replace('\0', 'x')).substring(0, 80),
                field(h, at + 80, 80));
        at += 3 * 80;
        // the annotation signal holds the onset and the description in 2-byte samples
        int annotationSamples = (10 + 1 + description.length() + 3) / 2;
        assertEquals(pad("1000", 8) + pad("1000", 8) + pad(Integer.toString(annotationSamples), 8), field(h, at, 24));
        at += 24;
        assertEquals(pad("", 96), field(h, at, 96));
    }

    @Test
    public void unknownPatientFieldsAreX() {
        ChannelLabel label = new ChannelLabel("Vet clinic", patient(null, null, null, null, null));
        assertEquals("Vet_clinic X X X", label.toString());
        assertEquals("Startdate X X X X", new RecordingInfo().toString());
    }

    @Test
    public void annotationRecordsAreTimeStampedAnnotationLists() {
        AnnotationBuffer first = new AnnotationBuffer(16, 0);
        first.addAnnotation("T:ECG", 0, 0);
        byte[] expected = new byte[32];
        byte[] text = "+0\u0014\u0014T:ECG\u0014\u0000".getBytes(StandardCharsets.UTF_8);
        System.arraycopy(text, 0, expected, 0, text.length);
        assertArrayEquals(expected, first.toBytes());

        // a later record: the onset in seconds with milliseconds, nothing else
        byte[] later = new AnnotationBuffer(8, 1500).toBytes();
        assertEquals("+1.500\u0014\u0014", new String(later, 0, 8, StandardCharsets.UTF_8));
        // text that does not fit leaves the record as it was
        AnnotationBuffer small = new AnnotationBuffer(8, 4000);
        assertFalse(small.addAnnotation("far too long for the record", 0, 0));
        assertEquals("+4\u0014\u0014\u0000", new String(small.toBytes(), 0, 5, StandardCharsets.UTF_8));
    }

    @Test
    public void lateRecordOnsetKeepsItsMilliseconds() {
        // record 80001 of 1.024 s records starts 22 h 45 min into the recording
        byte[] late = new AnnotationBuffer(8, 80_001L * 1024).toBytes();
        assertEquals("+81921.024\u0014\u0014", new String(late, 0, 12, StandardCharsets.UTF_8));
    }

    private static String pad(String text, int width) {
        StringBuilder sb = new StringBuilder(text);
        while (sb.length() < width) {
            sb.append(' ');
        }
        return sb.toString();
    }
}
