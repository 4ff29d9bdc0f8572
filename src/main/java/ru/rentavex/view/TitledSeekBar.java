/*
 * Combines a title, a seek bar and a value label from the v_titled_seekbar layout into one view.
 * init inflates that layout into this view through setContent, looks up the three children and
 * registers itself on the seek bar, which every later method relies on. Progress changes are
 * forwarded to the OnSeekListener, while the value label changes only when setValue(String) is
 * called.
 */
package ru.rentavex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;
import android.widget.TextView;

import ru.ixrevia.petnet.R;

public class TitledSeekBar
  extends LinearLayoutFromResource
  implements SeekBar.OnSeekBarChangeListener
{
  TextView titleView;
  SeekBar seekBar;
  TextView valueView;
  OnSeekListener seekListener;
  
  public TitledSeekBar(Context context)
  {
    super(context);
    init(null);
  }
  
  protected void init(AttributeSet attrs)
  {
    setContent(R.layout.v_titled_seekbar);
    
    // These lookups must come after setContent, because the ids only exist here once the inflated
    // children have been moved into this view.
    titleView = findViewById(R.id.title);
    seekBar = findViewById(R.id.seekbar);
    valueView = findViewById(R.id.value);
    seekBar.setOnSeekBarChangeListener(this);
  }
  
  public TitledSeekBar(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    init(attrs);
  }
  
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
  {
    if (seekListener != null) {
      seekListener.onSeekChanged(this, progress, fromUser);
    }
  }
  
  public void onStartTrackingTouch(SeekBar seekBar) {}
  
  public void onStopTrackingTouch(SeekBar seekBar) {}
  
  public void setEnabled(boolean enabled)
  {
    titleView.setEnabled(enabled);
    seekBar.setEnabled(enabled);
    valueView.setEnabled(enabled);
    super.setEnabled(enabled);
  }
  
  public void setMax(int max)
  {
    seekBar.setMax(max);
  }
  
  public void setSeekListener(OnSeekListener seekListener)
  {
    this.seekListener = seekListener;
  }
  
  public void setTitle(String value)
  {
    titleView.setText(value);
  }
  
  public void setValue(String value)
  {
    valueView.setText(value);
  }
  
  public void setValue(int value)
  {
    // Sets the bar's position, not the label; SeekBar reports a changed progress to
    // onProgressChanged with fromUser false.
    seekBar.setProgress(value);
  }
  
  public static abstract interface OnSeekListener
  {
    public abstract void onSeekChanged(TitledSeekBar seekBar, int progress, boolean fromUser);
  }
}
