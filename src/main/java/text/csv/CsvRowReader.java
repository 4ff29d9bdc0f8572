package text.csv;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads comma-separated rows. A field may be quoted with double quotes; inside quotes commas and
 * line breaks are kept and a doubled quote stands for one quote. Rows end with LF, CR or CRLF.
 */
public class CsvRowReader {
    private final Reader reader;
    private int pending = -2;

    public CsvRowReader(Reader reader) {
        this.reader = reader;
    }

    private int read() throws IOException {
        if (pending != -2) {
            int c = pending;
            pending = -2;
            return c;
        }
        return reader.read();
    }

    /**
     * Returns the fields of the next row, or null at the end of the input. Empty lines are
     * skipped.
     */
    public String[] readRow() throws IOException {
        int c = read();
        while (c == '\n' || c == '\r')
            c = read();
        if (c == -1)
            return null;

        List<String> fields = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        while (true) {
            if (quoted) {
                if (c == -1) {
                    break;
                } else if (c == '"') {
                    int next = read();
                    if (next == '"') {
                        field.append('"');
                    } else {
                        quoted = false;
                        c = next;
                        continue;
                    }
                } else {
                    field.append((char) c);
                }
            } else if (c == -1 || c == '\n') {
                break;
            } else if (c == '\r') {
                int next = read();
                if (next != '\n' && next != -1)
                    pending = next;
                break;
            } else if (c == ',') {
                fields.add(field.toString());
                field.setLength(0);
            } else if (c == '"' && field.length() == 0) {
                quoted = true;
            } else {
                field.append((char) c);
            }
            c = read();
        }
        fields.add(field.toString());
        return fields.toArray(new String[0]);
    }
}
