/*
 * Asks a question in an alert dialog with an optional checkbox and lets a background thread block
 * until the user answers. awaitAnswer posts this object to the main looper, where run shows the
 * dialog through AlertDialogBuilder with this object as its content. The positive and negative
 * callbacks set result to Yes, YesAndRemember or No. onDismiss fills in Cancelled when nothing was
 * chosen, then notifies the lock so the waiting thread returns.
 */
package ru.ixrevia.ecgdongle.dialog;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import ru.ixrevia.ecgdongle.transport.ftp.HostKeyAnswer;
import ru.ixrevia.petnet.R;

public class CheckboxQuestion implements Runnable, AlertDialogBuilder.DialogContent {

	private final Context context;
	private final CharSequence message;
	private final String title;
	private final String checkboxLabel;

	@Nullable
	private CheckBox rememberBox;
	@SuppressWarnings("FieldCanBeLocal")
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final Object lock = new Object();
	/**
	 * Shared between the main thread, which sets it in the dialog callbacks, and the thread in
	 * awaitAnswer; null means no answer yet.
	 */
	private HostKeyAnswer result;

	public CheckboxQuestion(Context context, DialogParams dp) {
		this.context = context;
		this.message = dp.message;
		this.title =  dp.title;
		this.checkboxLabel =  dp.checkBoxText;
	}


	@Override
	public String getTitle(Context ctx) {
		return title;
	}

	@Override
	public void onCreated(AlertDialog dialog) {
	}

	@Override
	public View createView(Context ctx) {
		ViewGroup layout =
				(ViewGroup) LayoutInflater.from(ctx).inflate(R.layout.v_question_with_checkbox, null);
		TextView messageView = layout.findViewById(android.R.id.message);
		rememberBox = layout.findViewById(android.R.id.checkbox);
		messageView.setText(message);
		// A null label hides the checkbox, leaving a plain question.
		if (checkboxLabel == null) {
			rememberBox.setVisibility(View.GONE);
		} else {
			rememberBox.setText(checkboxLabel);
		}
		return layout;
	}


	@Override
	public void onNegative() {
		result = HostKeyAnswer.No;
	}
	@Override
	public void onPositive() {
		// A checked box turns a yes into YesAndRemember; this relies on createView having found
		// the box.
		result = rememberBox.isChecked() ? HostKeyAnswer.YesAndRemember : HostKeyAnswer.Yes;
	}
	/**
	 * Must be called off the main thread: the dialog is shown through the main looper, so waiting
	 * there would block the very thread that delivers the answer. The loop re-checks result after
	 * each wake-up and keeps waiting when interrupted.
	 */
	public HostKeyAnswer awaitAnswer() {
		mainHandler.post(this);
		synchronized (lock) {
			while (result == null) {
				try {
					lock.wait();
				} catch (InterruptedException ex) {
				}
			}
			return result;
		}
	}

	@Override
	public void onDismiss() {

		// Dismissal also follows a button press, so only a dismissal with no earlier answer counts
		// as Cancelled.
		if (result == null) {
			result = HostKeyAnswer.Cancelled;
		}
		synchronized (lock) {
			lock.notify();
		}
	}

	@Override
	public void run() {
		new AlertDialogBuilder(context, this).show();
	}
}
