/*
 * Patient profile that is loaded from and saved to default shared preferences under "ecg_" keys,
 * and converted to a Profile or to JSON. load reads the stored fields, and writeTo stages them in
 * an editor that save then commits. promo is written only by savePromo and clearEmptyFields, and
 * clientId only by clearEmptyFields. code, nickname, posture, country, locale, uploadTargets,
 * sequence, note, patientCode and pushToken are not read or written by these methods. The btp, btc
 * and bioType fields are handled only when the extended profile is enabled.
 */
package ru.ixrevia.ecgdongle.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.threeten.bp.LocalDate;

import ru.ixrevia.common.model.Country;
import ru.ixrevia.common.model.Profile;
import ru.ixrevia.ecgdongle.PetNetConfig;
import ru.ixrevia.ecgdongle.util.DateFormats;

public class PatientInfo implements Serializable {
    public String code;
    public String nickname;
    public String name;
    /**
     * load sets -1 when no age is stored; toMeasurement and writeTo skip negative ages.
     */
    public int age;
    public int birthYear;
    public double weight;
    public int height;
    public Profile.Gender gender;
    public int btp;
    public String btc;
    /**
     * Both unit fields are stored by ordinal, so reordering the constants of either enum changes
     * what saved profiles load as.
     */
    public AgeUnit ageUnit = AgeUnit.Years;
    public WeightUnit weightUnit = WeightUnit.Kg;
    public Posture posture;
    public String ownerSurname;
    public Country country;
    public Locale locale;
    public String email;
    public EnumSet<UploadTarget> uploadTargets;
    public String breed;
    public int sequence;

    public String clientId;
    public String promo;
    public String doctorId;

    public String note;
    public String patientCode;
    public String bioType;

    public String birthDate;
    public String pacemaker;
    public EnumSet<Disease> diseases;
    public String prevDiagnoses;
    public String medicalOrg;
    public String serviceCode;
    public String medicationsTaken;
    /**
     * Push token sent with uploads; set before sending, not stored with the profile.
     */
    public String pushToken;

    public static PatientInfo load(final Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final PatientInfo patient = new PatientInfo();
        patient.age = prefs.getInt("ecg_pr_age", -1);
        // The stored ordinal indexes values() directly; a number outside the constant range throws
        // ArrayIndexOutOfBoundsException.
        patient.ageUnit = AgeUnit.values()[prefs.getInt("ecg_pr_age_units", 0)];
        patient.birthYear = prefs.getInt("ecg_pr_birth_year", 0);
        try {
            // Weight is stored as text, and a missing key parses as 0.
            patient.weight = Double.parseDouble(prefs.getString("ecg_pr_weight", "0"));
        } catch (final ClassCastException cce) {
            try {
                patient.weight = prefs.getInt("ecg_pr_weight", 0);
            } catch (Exception e) {
                // invalid preference type
            }
        }
        patient.weightUnit = WeightUnit.values()[prefs.getInt("ecg_pr_weight_units", 0)];
        patient.height = prefs.getInt("ecg_pr_height", 0);
        patient.email = prefs.getString("ecg_pr_email", null);
        patient.promo = prefs.getString("ecg_pr_promo", null);
        patient.clientId = prefs.getString("ecg_pr_clientId", null);
        patient.doctorId = prefs.getString("ecg_pr_doctorId", null);
        patient.birthDate = prefs.getString("ecg_pr_birth_date", null);
        patient.pacemaker = prefs.getString("ecg_pacemaker", null);
        patient.serviceCode = prefs.getString("ecg_serviceCode", null);
        patient.medicalOrg = prefs.getString("ecg_medicalOrg", null);
        patient.prevDiagnoses = prefs.getString("ecg_icd", null);
        patient.name = prefs.getString("ecg_name", null);
        patient.ownerSurname = prefs.getString("ecg_owner_surname", null);
        patient.breed = prefs.getString("ecg_breed", null);
        patient.medicationsTaken = prefs.getString("ecg_medications_taken", null);
        try {
            // A missing key reads as false and gives Female, so gender stays null only when the
            // stored value is not a boolean.
            patient.gender = prefs.getBoolean("ecg_pr_sex", false) ?
                    Profile.Gender.Male
                    : Profile.Gender.Female;
        } catch (final ClassCastException cce) {
            // invalid preference type
        }
        // With no stored key, diseases stays null; text that is not valid JSON is logged and also
        // leaves it null.
        if (prefs.getString("ecg_borne_diseases", null) != null) {
            final String diseasesString = prefs.getString("ecg_borne_diseases", null);
            try {
                patient.diseases = Disease.parseDiseases(new JSONArray(diseasesString));
            } catch (JSONException e) {
                Log.e("EcgDongle", "loadFromPreferences: ", e);
            }
        }
        // Without the extended profile, btp stays 0 and btc and bioType stay null.
        if (PetNetConfig.instance.isExtendedProfileEnabled()) {
            patient.btp = prefs.getInt("ecg_btp", 0);
            patient.btc = prefs.getString("ecg_btc", null);
            patient.bioType = prefs.getString("ecg_bio_type", null);
        }
        return patient;
    }

    /**
     * commit() writes synchronously; a null promo removes the key, since Android treats putString
     * with null as remove.
     */
    public static void savePromo(final Context context, String promo) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString("ecg_pr_promo", promo)
        .commit();
    }

    public LocalDate getBirthDate() {
        return DateFormats.parseDate(birthDate);
    }

    public boolean isChild() {
        // For example, age 0 with weight 20 counts as a child; load's default age of -1 never
        // does.
        return age == 0 && weight > 15;
    }

    /**
     * Two separate steps. The stored promo is removed when it equals this non-empty promo.
     * clientId is written when it is non-null and differs from the stored value. Nothing is
     * committed unless one of these steps changed something.
     */
    public void clearEmptyFields(final Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = prefs.edit();
        boolean modified = false;
        if (promo != null && promo.length() > 0
                && promo.equals(prefs.getString("ecg_pr_promo", null))) {
            editor.remove("ecg_pr_promo");
            modified = true;
        }
        if (clientId != null && !clientId.equals(prefs.getString("ecg_pr_clientId", null))) {
            editor.putString("ecg_pr_clientId", clientId);
            modified = true;
        }
        if (modified) {
            editor.commit();
        }
    }

    public void save(final Context context) {
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        writeTo(editor);
        // Committed synchronously; promo and clientId are not part of writeTo, so save leaves
        // their stored values unchanged.
        editor.commit();
    }

    public Profile toMeasurement() {
        final Profile m = new Profile();
        // A negative age, such as load's -1, is left unset on the Profile.
        if (age >= 0) {
            m.setAge(age);
        }
        m.setGender(gender);
        m.setBmi(weight);
        m.setHeight(height);
        // The id -1 marks a profile built from these fields rather than one read from the
        // database.
        m.setId(-1);
        m.setName(name);
        m.setNickname(nickname);
        return m;
    }

    /**
     * The profile as a JSON text for error reports; null values are left out.
     */
    public String toJson() {
        final JSONObject json = new JSONObject();
        try {
            json.put("age", age);
            json.put("ageUnit", ageUnit);
            json.put("birthDate", birthDate);
            // put throws JSONException for a NaN or infinite weight; the exception is logged and
            // the keys added before it are still returned.
            json.put("weight", weight);
            json.put("weightUnit", weightUnit);
            json.put("height", height);
            json.put("sex", gender);
            json.put("posture", posture);
            json.put("name", name);
            json.put("owner", ownerSurname);
            json.put("breed", breed);
            json.put("bioType", bioType);
            json.put("email", email);
            json.put("doctorId", doctorId);
            json.put("pacemaker", pacemaker);
            json.put("prevDiagnoses", prevDiagnoses);
            json.put("medicationsTaken", medicationsTaken);
            json.put("diseases", diseases == null ? null : Disease.toJsonArray(diseases));
            json.put("clientId", clientId);
        } catch (JSONException e) {
            Log.e("EcgDongle", "toJson: ", e);
        }
        return json.toString();
    }

    public void writeTo(final SharedPreferences.Editor out) {
        // Android treats putString with null as remove, so a null string field here deletes its
        // stored key. The caller must commit or apply the editor.
        out.putInt("ecg_pr_age_units", ageUnit.ordinal())
                .putInt("ecg_pr_birth_year", birthYear)
                .putString("ecg_pr_weight", Double.toString(weight))
                .putInt("ecg_pr_weight_units", weightUnit.ordinal())
                .putInt("ecg_pr_height", height)
                .putString("ecg_pr_email", email)
                .putString("ecg_pr_doctorId", doctorId)
                .putString("ecg_medicalOrg", medicalOrg)
                .putString("ecg_icd", prevDiagnoses)
                .putString("ecg_serviceCode", serviceCode)
                .putString("ecg_name", name)
                .putString("ecg_owner_surname", ownerSurname)
                .putString("ecg_breed", breed)
                .putString("ecg_medications_taken", medicationsTaken);
        // A negative age, a null gender or a null birthDate keeps whatever value is already stored
        // for it; a null diseases set instead removes its key.
        if (age >= 0) {
            out.putInt("ecg_pr_age", age);
        }
        if (gender != null) {
            out.putBoolean("ecg_pr_sex", gender == Profile.Gender.Male);
        }
        if (diseases != null) {
            out.putString("ecg_borne_diseases", Disease.toJsonArray(diseases).toString());
        } else {
            // Removing the key makes the next load leave diseases null.
            out.putString("ecg_borne_diseases", null);
        }
        if (birthDate != null) {
            out.putString("ecg_pr_birth_date", birthDate);
        }
        out.putString("ecg_pacemaker", pacemaker);
        // With the extended profile disabled, the stored btp, btc and bioType values are left
        // untouched.
        if (PetNetConfig.instance.isExtendedProfileEnabled()) {
            out.putInt("ecg_btp", btp);
            out.putString("ecg_btc", btc);
            out.putString("ecg_bio_type", bioType);
        }
    }
}
