package ru.ixrevia.ecgdongle.view.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.widget.Spinner;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import ru.ixrevia.common.model.Payment;
import ru.ixrevia.ecgdongle.model.PatientInfo;
import ru.ixrevia.ecgdongle.model.WeightUnit;
import ru.ixrevia.ecgdongle.view.DateInputView;
import ru.ixrevia.petnet.R;

/** The rules of the pet form before a send: required fields, weight per unit, promocode mask, consent. */
@RunWith(RobolectricTestRunner.class)
public class SendResearchPetNetCardTest {
    private Context context;
    private SendResearchPetNetCard card;
    private int sends;

    @Before
    public void setUp() {
        context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.EcgDongle);
        card = new SendResearchPetNetCard(context);
        card.setSendResearchCardListener(new SendResearchCard.SendResearchCardListener() {
            @Override public void onSendStarted() { sends++; }
            @Override public void onSuccess(Payment payment, PatientInfo profile) { }
            @Override public void onError() { }
            @Override public void onPhotoTaken(File photoPath) { }
        });
    }

    private TextInputLayout layout(int id) {
        return card.findViewById(id);
    }

    private void fill(String weight, WeightUnit unit) {
        layout(R.id.nameView).getEditText().setText("Rex");
        layout(R.id.ownerSurnameView).getEditText().setText("Ivanov");
        ((Spinner) card.findViewById(R.id.weightUnitsSpinner)).setSelection(unit.ordinal());
        layout(R.id.weightView).getEditText().setText(weight);
        ((DateInputView) card.findViewById(R.id.birthDateInput)).onDateSet(null, 2020, 4, 1);
        layout(R.id.emailView).getEditText().setText("owner@mail.test");
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void requiredBirthDateAndWeightAreChecked() {
        assertNull(card.getProfile(true));
        TextInputLayout birthDate = card.findViewById(R.id.birthDateTextInput);
        assertEquals(context.getString(R.string.shouldEnterBirthDatePetNet), String.valueOf(birthDate.getError()));
        assertEquals(context.getString(R.string.shouldEnterWeightPetNet), String.valueOf(layout(R.id.weightView).getError()));

        fill("0.5", WeightUnit.Kg);
        assertNull("under 1 kg", card.getProfile(false));
        fill("4.3", WeightUnit.Kg);
        PatientInfo kilograms = card.getProfile(false);
        assertNotNull("decimal kilograms", kilograms);
        assertEquals(4.3, kilograms.weight, 1e-9);
        fill("500", WeightUnit.G);
        layout(R.id.emailView).getEditText().setText("owner");
        assertNull("bad e-mail", card.getProfile(false));
        layout(R.id.emailView).getEditText().setText("owner@mail.test");
        PatientInfo grams = card.getProfile(false);
        assertNotNull(grams);
        assertEquals(WeightUnit.G, grams.weightUnit);
        assertEquals(500.0, grams.weight, 0);
        assertEquals("Ivanov", grams.ownerSurname);
    }

    @Test
    public void storedDiagnosesAndMedicationsAreReadBack() {
        PatientInfo stored = PatientInfo.load(context);
        stored.prevDiagnoses = "otitis";
        stored.medicationsTaken = "enalapril";
        stored.save(context);
        card.loadProfile();
        fill("12", WeightUnit.Kg);
        PatientInfo read = card.getProfile(false);
        assertEquals("otitis", read.prevDiagnoses);
        assertEquals("enalapril", read.medicationsTaken);
    }

    @Test
    public void promocodeIsMaskedAndCheckedOnlyWhenGiven() {
        fill("12", WeightUnit.Kg);
        assertNull("empty promocode is sent as none", card.getProfile(true).promo);

        TextInputLayout promo = layout(R.id.promocodeView);
        promo.getEditText().setText("1234567812345678");
        assertEquals("1234-5678-1234-5678", promo.getEditText().getText().toString());
        assertEquals("1234-5678-1234-5678", card.getProfile(true).promo);

        promo.getEditText().setText("12345");
        assertNull(card.getProfile(true));
        assertEquals(context.getString(R.string.shouldEnterPromocode), String.valueOf(promo.getError()));
    }

    @Test
    public void nothingIsSentWithoutConsentOrWithAnInvalidForm() {
        card.findViewById(R.id.doSendResearchBtn).performClick();
        assertEquals(0, sends);

        fill("12", WeightUnit.Kg);
        assertFalse(((android.widget.CheckBox) card.findViewById(R.id.agreeToOfferCheckbox)).isChecked());
        card.findViewById(R.id.doSendResearchBtn).performClick();
        assertEquals(0, sends);
        assertTrue(ShadowToast.showedToast(context.getString(R.string.shouldAgreeToContractOffer)));
    }
}
