/*
 * Drives the signal filter panel: an on/off switch, a 35/100 Hz upper-frequency radio pair and a
 * quality seek bar. bind supplies the channel state and the current FilterSettings, and bindViews
 * looks up the widgets and attaches listeners. A switch toggle, a radio change or releasing the
 * seek bar all go through applyFilter. applyFilter builds a new FilterSettings from the widgets,
 * hands it to the FilterListener and keeps it as the current filter. updateEnabledState then greys
 * out the controls that do not apply while recording or while filtering is off.
 */
package ru.ixrevia.ecgdongle.view.ftp;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

import app.channel.ChannelState;
import ru.ixrevia.ecgdongle.model.FilterListener;
import ru.ixrevia.petnet.R;
import ru.ixrevia.transport.filter.FilterSettings;

public class FilterSettingsView implements CompoundButton.OnCheckedChangeListener, DiscreteSeekBar.OnProgressChangeListener, RadioGroup.OnCheckedChangeListener {
    
    private ViewGroup container;
    private CompoundButton filterSwitch;
    private TextView upperFrequencyTitle;
    private RadioGroup upperFrequencyGroup;
    private DiscreteSeekBar qualitySeekBar;
    private CompoundButton upperFrequency35;
    private CompoundButton upperFrequency100;
    private View qFactorLabel;
    private View cantSaveMessage;
    private FilterListener model;
    private FilterSettings filter;
    private ChannelState settings;

    /**
     * Needs settings to be bound, since it reads settings.getFilter(). The progress shows the
     * bound filter's quality, mapping 24..100 back onto 1..100 so that applyFilter gives the same
     * quality again; without a filter it is 1.
     */
    private void updateSeekBar(){
        if (qualitySeekBar != null) {
            // Visibility follows the filter inside the channel state, not the local filter field.
            qualitySeekBar.setVisibility(settings.getFilter().isFilteringEnabled() ? View.VISIBLE :
                    View.GONE);
            qualitySeekBar.setMin(1);
            qualitySeekBar.setMax(100);
            // For example, 62 bits gives (62-24)*99/76 = 49.5, which ceils to 50, so the progress
            // is 51. applyFilter turns 51 back into 24 + 50*76/99 = 62.
            qualitySeekBar.setProgress(filter == null ? 1 :
                    1 + (int) Math.ceil((filter.bits - 24) * (100 - 1) / (double) (100 - 24)));
        }
    }
    
    private void updateEnabledState(boolean isWaiting){
        
        // Once views are bound, every widget used below is assumed to have been found.
        if (container != null) {
            boolean isFilterEnabled = !isWaiting && filterSwitch.isChecked();
            // Quality matters only at the 100 Hz upper frequency. With a filter, its sample rate
            // must exceed 50; without one, the 100 Hz radio button decides.
            boolean isQualityEnabled = isFilterEnabled & (filter == null ? upperFrequency100.isChecked() : filter.sampleRate.value > 50);
            upperFrequencyTitle.setEnabled(isFilterEnabled);
            upperFrequency35.setEnabled(isFilterEnabled);
            upperFrequency100.setEnabled(isFilterEnabled);
            qFactorLabel.setEnabled(isQualityEnabled);
            qualitySeekBar.setEnabled(isQualityEnabled);
        }
    }

    @Override
    public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
        applyFilter();
    }

    void applyFilter(){
        // The mains frequency is copied from the previous filter, so nothing is applied until a
        // filter has been bound.
        if (model == null || filter == null || container == null) return;
        // maps the seek bar range 1..100 onto 24..100
        int progress = 24 + (qualitySeekBar.getProgress() - 1) * (100 - 24) / (100 - 1);
        FilterSettings.SampleRate rate = upperFrequency35.isChecked() ? FilterSettings.SampleRate.Hz35 :
                FilterSettings.SampleRate.Hz100;
        FilterSettings filter = new FilterSettings(filterSwitch.isChecked(), progress, rate , this.filter.mainsFrequency );
        model.onFilterChanged(filter);
        // Keeping the new filter lets the following updateEnabledState and the next applyFilter
        // see its sample rate.
        this.filter = filter;
    }
    @Override
    public void onProgressChanged(DiscreteSeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

    }

    public void setModel(FilterListener model) {
        this.model = model;
    }


    /**
     * Only the seek bar is refreshed, and only when views are already bound; the switch and radio
     * buttons keep their state.
     */
    public void bind(ChannelState settings, FilterSettings filter){
        this.settings = settings;
        this.filter = filter;
        updateSeekBar();
    }

    public void bindViews(ViewGroup container){

        this.container = container;
        filterSwitch = container.findViewById(R.id.filterSwitch);
        qualitySeekBar = container.findViewById(R.id.rejectFilterQualitySeekBar);
        upperFrequencyTitle = container.findViewById(R.id.upperFrequencyTitle);
        upperFrequencyGroup = container.findViewById(R.id.upperFrequencyRadioGroup);
        upperFrequency35 = container.findViewById(R.id.upperFrequency35);
        upperFrequency100 = container.findViewById(R.id.upperFrequency100);
        cantSaveMessage = container.findViewById(R.id.cantSaveMessage);
        qFactorLabel = container.findViewById(R.id.qFactorLabel);

        // Set before the listener is attached, so the switch shows the bound filter's state
        // without applying a filter.
        filterSwitch.setChecked(filter == null || filter.enabled);
        filterSwitch.setOnCheckedChangeListener(this);
        qualitySeekBar.setOnProgressChangeListener(this);
        upperFrequencyGroup.setOnCheckedChangeListener(this);

        // If bindViews runs after bind, the seek bar is updated here. Before bind, settings is
        // null, and updateSeekBar reads it, so the update is skipped.
        if (settings != null && filter != null)
            updateSeekBar();
    }

    public void setFilterVisible(boolean isTransportRecording){
        if (container != null) {
            container.setVisibility(View.VISIBLE);
            // While the transport is recording, the message is shown and the switch and its
            // dependent controls are disabled.
            cantSaveMessage.setVisibility(isTransportRecording ? View.VISIBLE : View.GONE);
            filterSwitch.setEnabled(!isTransportRecording);
            updateEnabledState(isTransportRecording);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (model == null) return;

        // Of the switches, only the filter switch has this listener, so no other id is handled.
        switch (buttonView.getId()){

            case R.id.filterSwitch:
                applyFilter();
                updateEnabledState(false);
                break;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Unlike the switch handler, this runs without a model check. applyFilter returns early,
        // but the enabled state is still updated.
        applyFilter();
        updateEnabledState(false);
    }
}
