package ru.ixrevia.transport.manager.location;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.FileReader;
import java.io.Reader;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import text.csv.CsvRowReader;

/**
 * The asset frequency.csv as DefaultWindow reads it: "Hz,country name" rows without a header, each
 * name one that LocationInfo.getCountryName gives (else the country never matches).
 */
public class FrequencyTableTest {

    @Test
    public void everyRowIsAFrequencyAndACountryNameTheLookupGives() throws Exception {
        Set<String> names = new HashSet<>();
        for (String code : Locale.getISOCountries()) {
            names.add(new LocationInfo(code, LocationHolder.CountrySource.Sim, true).getCountryName());
        }
        int rows = 0;
        try (Reader in = new FileReader("src/main/assets/frequency.csv")) {
            CsvRowReader reader = new CsvRowReader(in);
            for (String[] row = reader.readRow(); row != null; row = reader.readRow()) {
                int hertz = Integer.parseInt(row[0]);
                assertTrue(row[0], hertz == 50 || hertz == 60);
                assertTrue(row[1], names.contains(row[1]));
                rows++;
            }
        }
        assertTrue(rows > 0);
    }
}
