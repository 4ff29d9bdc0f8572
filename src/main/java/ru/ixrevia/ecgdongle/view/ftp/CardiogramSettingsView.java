/*
 * Keeps the cardiogram display settings (speed, voltage scale, scrolling, labels and auto speed)
 * in a CardiogramPrefs model and mirrors them onto a panel of two check groups and two switches.
 * Programmatic setters such as onSpeedChanged write the model first and then tick the matching
 * control. User input arrives through onButtonChecked and onCheckedChanged, which write the model
 * and pass the value on to the CardiogramListener. Until bindViews has run, the setters skip the
 * controls because the groups are empty and the switches are null. refresh pushes the whole model
 * onto the controls after binding, and again after setCardiogramSettings copies another settings
 * source.
 */
package ru.ixrevia.ecgdongle.view.ftp;

import android.content.res.Resources;
import android.os.Build;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import app.channel.ChannelState;
import app.dongle.signal.Lead;

import ru.ixrevia.common.ChartDefaults;
import ru.ixrevia.common.cardiogram.CardiogramListener;
import ru.ixrevia.common.cardiogram.CardiogramSettings;
import ru.ixrevia.ecgdongle.model.CardiogramPrefs;
import ru.ixrevia.ecgdongle.view.CheckBoxGroup;
import ru.ixrevia.petnet.R;

public class CardiogramSettingsView implements CheckBoxGroup.OnCheckedGroupListener, CompoundButton.OnCheckedChangeListener, CardiogramSettings {

    /**
     * Every getter of this class reads from the model, so the controls are only a reflection of it
     * and never the source of a value.
     */
    private final CardiogramPrefs model;


    public CardiogramSettingsView(CardiogramPrefs model){

        this.model = model;
    }


    /**
     * This listener is separate from CardiogramListener. It hears about user toggles of the
     * features switch, and from updateSettings when no switch is bound and auto speed is off.
     */
    public interface Listener{

        void onFeaturesChanged(boolean checked);
    }

    private ViewGroup container;
    private final CheckBoxGroup speedGroup = new CheckBoxGroup();
    private final CheckBoxGroup voltageGroup = new CheckBoxGroup();
    CompoundButton showFeaturesSwitch;
    CompoundButton inMotionSwitch;
    CardiogramListener listener;
    CardiogramSettingsView.Listener featuresListener;
    /**
     * The value is remembered so that a switch bound later, through refresh, gets the enabled
     * state that was set before it existed.
     */
    private boolean controlsEnabled = true;

    private void refresh() {

        // These calls write the model's own values back into it. Here that only serves to tick the
        // matching speed and voltage buttons.
        onSpeedChanged(model.getSpeed());
        onVoltageScaleChanged(model.getVoltageScale());
        // the features listener is detached so that restoring the switch state does not notify it
        Listener listener = this.featuresListener;
        this.featuresListener = null;
        if (showFeaturesSwitch != null)
            showFeaturesSwitch.setChecked(model.isAutoSpeed());
        this.featuresListener = listener;
        // If the scrolling state differs, setChecked on the bound switch can reach
        // onCheckedChanged. That handler forwards the value to the CardiogramListener when one is
        // set.
        onScrollingChanged(model.isScrolling());
        if(showFeaturesSwitch != null)
            showFeaturesSwitch.setEnabled(controlsEnabled);
    }

    @Override
    public boolean isScrolling() {

        return model.isScrolling();
    }

    @Override
    public void onSpeedChanged(int speed) {

        model.onSpeedChanged(speed);

        // The loop is skipped until bindViews fills the group. Buttons are added in option order,
        // so option i maps to button i; a speed that is not among the options leaves the checks
        // unchanged.
        if (speedGroup.getButtons().size() > 0) {
            int[] speeds = ChartDefaults.speedOptions;
            for (int i = 0; i < speeds.length; i++) {
                // For example, a speed equal to speedOptions[2] checks speedCheck3.
                if (speed == speeds[i]) speedGroup.getButtons().get(i).setChecked(true);
            }
        }
    }

    @Override
    public boolean isShowingLabels() {
        return model.isShowingLabels();
    }

    @Override
    public void onVoltageScaleChanged(float scale) {

        model.onVoltageScaleChanged(scale);

        if (voltageGroup.getButtons().size() > 0) {
            float[] voltageScales = ChartDefaults.voltageScales;
            for (int i = 0; i < voltageScales.length; i++) {
                // The comparison is exact float equality, so a button is checked only when the
                // scale is one of the voltageScales values itself.
                if (scale == voltageScales[i]) voltageGroup.getButtons().get(i).setChecked(true);
            }
        }
    }

    @Override
    public boolean isAutoSpeed() {
        return model.isAutoSpeed();
    }

    @Override
    public void onScrollingChanged(boolean scrolling) {

        model.onScrollingChanged(scrolling);
        if (inMotionSwitch != null) inMotionSwitch.setChecked(scrolling);
    }

    @Override
    public void onButtonChecked(CheckBoxGroup view, CompoundButton button) {
        // With no listener set, user clicks in the groups change neither the model nor anything
        // else.
        if (listener == null) return;
        if (view == speedGroup) {
            // The casts match the tags set in bindViews: Integer for speed and Float for voltage.
            // The listener then receives the value read back from the model after the write.
            model.onSpeedChanged((Integer) button.getTag());
            listener.onSpeedChanged(model.getSpeed());
        } else if (view == voltageGroup) {
            model.onVoltageScaleChanged((Float) button.getTag());
            listener.onVoltageScaleChanged(model.getVoltageScale());
        }
    }

    @Override
    public Lead[] getAllLeads() {
        return model.getAllLeads();
    }

    @Override
    public boolean[] getSelectedLeads() {
        return model.getSelectedLeads();
    }

    @Override
    public int getSpeed() {
        return model.getSpeed();
    }

    @Override
    public float getVoltageScale() {
        return model.getVoltageScale();
    }

    @Override
    public void onLabelsChanged(boolean showLabels) {
        model.onLabelsChanged(showLabels);

        // If the state changes, the switch's listener runs onCheckedChanged, which writes the same
        // value again and notifies both listeners.
        if (showFeaturesSwitch != null) showFeaturesSwitch.setChecked(showLabels);
    }

    public void setControlsEnabled(boolean isEnabled){
        controlsEnabled = isEnabled;
        if(showFeaturesSwitch != null)
            showFeaturesSwitch.setEnabled(controlsEnabled);
    }

    public void updateSettings(ChannelState settings) {

        // Channel values are loaded into the model. With a bound switch, featuresListener hears of
        // a change only through onCheckedChanged, and only when a CardiogramListener is set.
        model.bindCardiogram(settings);
        if (showFeaturesSwitch != null) {
            showFeaturesSwitch.setChecked(model.isAutoSpeed());
        }else if(featuresListener != null && !model.isAutoSpeed()){
            featuresListener.onFeaturesChanged(false);
        }


    }

    /**
     * The layout must contain every id looked up here; the switches and check buttons are used
     * without null checks.
     */
    public void bindViews(ViewGroup container) {
        this.container = container;
        showFeaturesSwitch = container.findViewById(R.id.showFeaturesSwitch);
        inMotionSwitch = container.findViewById(R.id.inMotionSwitch);

        Resources res = container.getResources();

        CompoundButton button1 = container.findViewById(R.id.speedCheck1);
        button1.setText(res.getString(R.string.speed_, ChartDefaults.speedOptions[0]));
        // The tag carries the option value that onButtonChecked reads back.
        button1.setTag(ChartDefaults.speedOptions[0]);
        speedGroup.addButton(button1);
        CompoundButton button2 = container.findViewById(R.id.speedCheck2);
        button2.setText(res.getString(R.string.speed_, ChartDefaults.speedOptions[1]));
        button2.setTag(ChartDefaults.speedOptions[1]);
        speedGroup.addButton(button2);
        CompoundButton button3 = container.findViewById(R.id.speedCheck3);
        button3.setText(res.getString(R.string.speed_, ChartDefaults.speedOptions[2]));
        button3.setTag(ChartDefaults.speedOptions[2]);
        speedGroup.addButton(button3);
        CompoundButton button4 = container.findViewById(R.id.speedCheck4);
        button4.setText(res.getString(R.string.speed_, ChartDefaults.speedOptions[3]));
        button4.setTag(ChartDefaults.speedOptions[3]);
        speedGroup.addButton(button4);
        CompoundButton button5 = container.findViewById(R.id.voltageCheck1);
        // The label shows the reciprocal of the scale, so a scale of 0.5 would be labelled 2.
        button5.setText(res.getString(R.string.voltageScale, 1 / ChartDefaults.voltageScales[0]));
        button5.setTag(ChartDefaults.voltageScales[0]);
        voltageGroup.addButton(button5);
        CompoundButton button6 = container.findViewById(R.id.voltageCheck2);
        button6.setText(res.getString(R.string.voltageScale, 1 / ChartDefaults.voltageScales[1]));
        button6.setTag(ChartDefaults.voltageScales[1]);
        voltageGroup.addButton(button6);
        CompoundButton button7 = container.findViewById(R.id.voltageCheck3);
        button7.setText(res.getString(R.string.voltageScale, 1 / ChartDefaults.voltageScales[2]));
        button7.setTag(ChartDefaults.voltageScales[2]);
        voltageGroup.addButton(button7);

        speedGroup.setListener(this);
        voltageGroup.setListener(this);

        // Listeners are attached before refresh, so refresh's setChecked calls can reach
        // onCheckedChanged. refresh silences only featuresListener, and only around the features
        // switch.
        showFeaturesSwitch.setOnCheckedChangeListener(this);
        inMotionSwitch.setOnCheckedChangeListener(this);

        // Older platform switches show on/off text, which is replaced here with the app's yes and
        // no strings.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            for (CompoundButton button : new CompoundButton[]{showFeaturesSwitch, inMotionSwitch}) {
            if (button instanceof Switch) {
                    Switch switcher = (Switch) button;
                    String yesString = res.getString(R.string.yes);
                    switcher.setTextOn(yesString);
                    String noString = res.getString(R.string.no);
                    switcher.setTextOff(noString);
                }
            }
        }

        refresh();
    }

    public void setFeaturesListener(Listener featuresListener) {
        this.featuresListener = featuresListener;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (listener == null) return;

        switch (buttonView.getId()) {

            case R.id.inMotionSwitch:
                model.onScrollingChanged(isChecked);
                listener.onScrollingChanged(isChecked);
                break;
            case R.id.showFeaturesSwitch:
                model.onLabelsChanged(isChecked);
                listener.onLabelsChanged(isChecked);
                // featuresListener hears only from the features switch, and only after the model
                // and the CardiogramListener have the new value.
                if( featuresListener != null)
                    featuresListener.onFeaturesChanged(isChecked);
                break;
        }
    }

    @Override
    public void setCardiogramSettings(CardiogramSettings other) {

        model.setCardiogramSettings(other);
        // After the model copies the other settings, refresh shows the copied values in any bound
        // controls.
        refresh();
    }

    @Override
    public void setListener(CardiogramListener listener) {
        this.listener = listener;
    }
}
