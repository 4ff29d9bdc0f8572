/*
 * Spinner adapter that shows bio type names in the device language, while getBioType maps a
 * selected position to the US-English string from the same array, so the returned value does not
 * depend on the UI language. The last entry of the array maps to null. On API 17 and up, the
 * English strings come from a context with a US-locale configuration. On older versions they come
 * from briefly switching the shared Resources configuration to US.
 */
package ru.ixrevia.ecgdongle.view;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.widget.ArrayAdapter;

import java.util.Locale;

import ru.ixrevia.petnet.R;

public class BioTypeAdapter extends ArrayAdapter<String> {

    public BioTypeAdapter(Context context) {
        // Display entries come from the current locale, and their positions line up with the
        // English array loaded in getBioType.
        super(context, android.R.layout.simple_spinner_item, context.getResources().getStringArray(R.array.bioTypes));
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    private String[] getEnglishBioTypes(int res){
        return createLocalizedResources(getContext(), Locale.US).getStringArray(res);
    }

    private String[] getForcedUsBioTypes(int res){
        // for old api set Locale primary locale to US, remember old one, load resources and return
        Resources r = getContext().getResources();
        Configuration cfg = r.getConfiguration();
        Locale oldLocale = cfg.locale;
        cfg.locale = Locale.US;
        // This changes the configuration of the shared Resources, so the old locale is restored
        // below before returning; until then, other lookups on these Resources also get US
        // strings.
        r.updateConfiguration(cfg, null);
        String[] values = r.getStringArray(res);
        cfg.locale = oldLocale;
        r.updateConfiguration(cfg, null);
        return values;
    }

    public String getBioType(int selectedBioTypeIndex) {
        String[] bioTypes;
        if(Build.VERSION.SDK_INT >= 17){
            bioTypes = getEnglishBioTypes(R.array.bioTypes);
        } else {
            bioTypes = getForcedUsBioTypes(R.array.bioTypes);
        }
        // The last array entry counts as no choice: with four entries, index 3 returns null and
        // indexes 0 to 2 return the English names.
        if (selectedBioTypeIndex == bioTypes.length - 1)
            return null;
        return bioTypes[selectedBioTypeIndex];
    }

    Resources createLocalizedResources(Context c, Locale desiredLocale) {
        Configuration conf = c.getResources().getConfiguration();
        // The configuration is copied so that setLocale does not modify the app's live
        // configuration.
        conf = new Configuration(conf);
        conf.setLocale(desiredLocale);
        Context localizedContext = c.createConfigurationContext(conf);
        return localizedContext.getResources();
    }
}
