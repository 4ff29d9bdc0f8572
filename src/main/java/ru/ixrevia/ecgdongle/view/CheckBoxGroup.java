package ru.ixrevia.ecgdongle.view;

import android.widget.CompoundButton;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes a set of compound buttons behave like radio buttons: checking one unchecks every other
 * registered button and then notifies the listener. Buttons join through addButton, which also
 * routes their check changes here.
 */
public class CheckBoxGroup implements CompoundButton.OnCheckedChangeListener {
    private List<CompoundButton> buttons = new ArrayList<>();
    OnCheckedGroupListener listener;

    public void addButton(CompoundButton button){
        buttons.add(button);
        // The button is unchecked before the listener is attached, so adding an already checked
        // button fires no callback.
        button.setChecked(false);
        button.setOnCheckedChangeListener(this);
    }

    public List<CompoundButton> getButtons() {
        return buttons;
    }

    public void setListener(OnCheckedGroupListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Unchecks are ignored, including those caused by the loop below. Nothing stops the user
        // from unchecking the current button, so the group can end with no button checked.
        if(isChecked){
            // remove check from all others and call listener
            for(CompoundButton b : buttons){
                if(b == buttonView) continue;
                b.setChecked(false);
            }
            if(listener != null)
                listener.onButtonChecked(this, buttonView);
        }
    }

    /**
     * Notified when a button of the group becomes checked.
     */
    public interface OnCheckedGroupListener {
        void onButtonChecked(CheckBoxGroup checkBoxGroup, CompoundButton button);
    }
}
