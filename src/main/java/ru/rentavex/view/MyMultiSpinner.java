/*
 * Turns a Spinner into a multi-select picker that always displays one title text and, when tapped,
 * opens a dialog with a check box per item instead of the usual dropdown. setItems must run first,
 * since it creates the selection array that every other method reads and writes. Check-box clicks
 * edit that array in place, and closing the dialog reports it to the callback.
 */
package ru.rentavex.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

public class MyMultiSpinner
  extends Spinner
  implements DialogInterface.OnMultiChoiceClickListener, DialogInterface.OnCancelListener
{
  private String[] items;
  private boolean[] selection;
  private String title;
  private SelectionCallback selectionCallback;
  private int alertTheme;
  
  public MyMultiSpinner(Context context)
  {
    super(context);
  }
  
  public MyMultiSpinner(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }
  
  public MyMultiSpinner(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
  }
  
  /**
   * Returns the live array, not a copy, so changes made by the caller change the spinner's state.
   */
  public boolean[] getSelection()
  {
    return selection;
  }
  
  public void onCancel(DialogInterface dialog)
  {
    setAdapter(new ArrayAdapter(getContext(), android.R.layout.simple_spinner_item, new String[] { title }));
    // The callback gets the same array the spinner keeps editing, not a snapshot.
    selectionCallback.onSelectionConfirmed(selection);
  }
  
  public void onClick(DialogInterface dialog, int which, boolean isChecked)
  {
    if (isChecked) {
      selection[which] = true;
    } else {
      selection[which] = false;
    }
  }
  
  public boolean performClick()
  {
    AlertDialog.Builder me = new AlertDialog.Builder(getContext(), alertTheme != 0 ? alertTheme : 3);
    
    me.setMultiChoiceItems(items, selection, this);
    

    me.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which)
      {
        // OK cancels rather than dismisses, so onCancel, the single place that reports the
        // selection, runs both for OK and for a back press.
        dialog.cancel();
      }
    });
    me.setOnCancelListener(this);
    me.show();
    
    return true;
  }
  
  public void setAlertTheme(int theme)
  {
    alertTheme = theme;
  }
  
  public void setAllChecked(boolean checked)
  {
    for (int i = 0; i < selection.length; i++) {
      selection[i] = checked;
    }
  }
  
  public void setItems(String[] items, String allText, SelectionCallback callback)
  {
    this.items = items;
    title = allText;
    selectionCallback = callback;
    

    // A new array sized to the items starts with every item selected, discarding any earlier
    // selection.
    selection = new boolean[items.length];
    for (int i = 0; i < selection.length; i++) {
      selection[i] = true;
    }
    setAdapter(new ArrayAdapter(getContext(), android.R.layout.simple_spinner_item, new String[] { title }));
  }
  
  public void setSelection(boolean[] selection)
  {
    // Arrays of a different length are ignored without error.
    if (selection.length == this.selection.length) {
      System.arraycopy(selection, 0, this.selection, 0, selection.length);
    }
  }
  
  public static abstract interface SelectionCallback
  {
    public abstract void onSelectionConfirmed(boolean[] selection);
  }
}
