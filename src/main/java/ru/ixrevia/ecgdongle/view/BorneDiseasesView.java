/*
 * Shows a foldable checklist with one check box per Disease constant, and a folded header that
 * lists the checked ones in bold. The adapter creates each check box when its row is built and
 * stores it in an array indexed by ordinal. The summary and the getter and setter read that array,
 * and slots stay null until their row is built. setSelectedDiseases updates the boxes already
 * built and also remembers the set, so boxes built later start checked. Folding and unfolding both
 * hide the soft keyboard first.
 */
package ru.ixrevia.ecgdongle.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import java.util.EnumSet;

import ru.rentavex.view.LinearLayoutList;
import ru.ixrevia.ecgdongle.model.Disease;
import ru.ixrevia.petnet.R;

public class BorneDiseasesView extends FoldableLinearListView {
    /**
     * Field initialisers run before the constructor body, so setAdapter and onUnfolded below can
     * already use this adapter.
     */
    final DiseaseAdapter diseaseAdapter = new DiseaseAdapter();

    public BorneDiseasesView(Context context) {
        this(context, null);
    }

    public BorneDiseasesView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BorneDiseasesView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setAdapter(diseaseAdapter);
        // Fills the folded summary straight away. Unbuilt boxes are skipped, so with nothing
        // checked the press-to-select prompt appears.
        onUnfolded();
        unfoldedText.setText(R.string.borneDeseases);
        setBackgroundColor(getResources().getColor(R.color.bgWhite));
    }

    @Override
    protected void unfold() {
        ViewHelper.hideKeyboard(this);
        super.unfold();
    }

    private class DiseaseAdapter extends LinearLayoutList.SpacingAdapter {
        /**
         * Holds one slot per Disease ordinal. getView overwrites a slot each time it builds that
         * row, so each slot holds the most recently built box for that disease.
         */
        CheckBox[] checkBoxes = new CheckBox[Disease.values().length];

        @Override
        public Disease getItem(int i) {
            return Disease.values()[i];
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            Disease disease = getItem(i);
            // A new CheckBox is created on every call; the view passed in is not reused.
            CheckBox checkBox = new CheckBox(BorneDiseasesView.this.getContext());
            checkBox.setTag(disease);
            checkBox.setText(disease.getNameRes());
            // Converts 16dp to pixels. At density 2.0 this gives 32px, so the minimum height is
            // 96px, which is 48dp.
            int dpPadding = (int) (BorneDiseasesView.this.getContext().getResources().getDisplayMetrics().density * 16);
            checkBox.setMinHeight(dpPadding * 3);
            checkBox.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            checkBoxes[disease.ordinal()] = checkBox;
            // Applies a set given through setSelectedDiseases before this row existed.
            if (selectedDiseases != null && selectedDiseases.contains(disease)) {
                checkBox.setChecked(true);
            }
            checkBox.setBackgroundColor(Color.TRANSPARENT);
            return checkBox;
        }

        @Override
        public int getCount() {
            return Disease.values().length;
        }

        @Override
        public boolean isSpacerAfter(int i) {
            // Places a spacer after every row.
            return true;
        }
    }


    @Override
    protected void fold() {
        ViewHelper.hideKeyboard(this);
        super.fold();
    }

    @Override
    protected void onUnfolded() {
        // Appends the bold names of checked diseases right after the header text, in ordinal
        // order, with ", " between names. Two checked diseases give the header, then name1, then
        // ", ", then name2.
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(getResources().getString(R.string.borneDeseases));
        int count = 0;
        for (int i = 0; i < Disease.values().length; ++i) {
            if (diseaseAdapter.checkBoxes[i] == null) {
                continue;
            }
            if (diseaseAdapter.checkBoxes[i].isChecked()) {
                if (count > 0) {
                    builder.append(", ");
                }
                StyleSpan mBoldSpan = new StyleSpan(Typeface.BOLD);
                String name = getResources().getString(Disease.values()[i].getNameRes());
                int start = builder.length();
                builder.append(name);
                builder.setSpan(mBoldSpan, start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ++count;
            }
        }
        // When no built box is checked, a tinted, bold prompt is appended instead of names.
        if (count == 0) {
            StyleSpan mBoldSpan = new StyleSpan(Typeface.BOLD);
            ForegroundColorSpan greySpan = new ForegroundColorSpan(Integer.MIN_VALUE);
            int start = builder.length();
            builder.append(getContext().getString(R.string.pressToSelect));
            builder.setSpan(greySpan, start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(mBoldSpan, start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        foldedText.setText(builder);
    }

    /**
     * Reads the live box states by ordinal, so it reflects user edits rather than the stored
     * selectedDiseases.
     */
    public EnumSet<Disease> getSelectedDiseases() {
        EnumSet<Disease> diseases = EnumSet.noneOf(Disease.class);
        CheckBox[] checkBoxes = diseaseAdapter.checkBoxes;
        for (int i = 0; i < checkBoxes.length; ++i) {
            if (checkBoxes[i].isChecked())
                diseases.add(Disease.values()[i]);
        }
        return diseases;
    }

    /**
     * Holds the set passed to setSelectedDiseases, which getView checks when it builds later rows.
     */
    private EnumSet<Disease> selectedDiseases;

    public void setSelectedDiseases(EnumSet<Disease> diseases) {
        final CheckBox[] checkBoxes = diseaseAdapter.checkBoxes;
        for (int i = 0; i < checkBoxes.length; ++i) {
            // Rows not built yet are skipped; they pick up the set from selectedDiseases when they
            // are built.
            if (checkBoxes[i] == null) {
                continue;
            }
            boolean checked = diseases.contains(Disease.values()[i]);
            checkBoxes[i].setChecked(checked);
        }
        selectedDiseases = diseases;
        // Refreshes the folded summary to match the new states.
        onUnfolded();
    }
}
