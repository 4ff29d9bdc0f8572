/*
 * Activity that hosts a serializable DialogContent. createIntent puts the content in the intent
 * under "content", and onCreate reads it back and lets it configure the screen through show.
 * Confirm and cancel finish the activity and then call the matching callback if one was set.
 */
package ru.ixrevia.ecgdongle.dialog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.Serializable;

public class DialogActivityWithContent extends DialogActivity {

	public static Intent createIntent(Context ctx, DialogContent content) {
		Intent intent = new Intent(ctx, DialogActivityWithContent.class);
		intent.putExtra("content", content);
		return intent;
	}

	public interface Callback {
		void call(DialogActivityWithContent ctx);
	}

	private DialogActivityWithContent.Callback positiveCallback;
	private Callback negativeCallback;
	private DialogContent content;

	@Override
	protected void onCancel() {
		super.onCancel();
		if (negativeCallback != null)
			negativeCallback.call(this);
	}

	@Override
	protected void onConfirm() {
		// finish only schedules the close, so the callback still receives a live activity.
		finish();
		if (positiveCallback != null)
			positiveCallback.call(this);
	}

	public void setPositiveCallback(Callback callback) {
		positiveCallback = callback;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = this.getIntent();
		// A missing extra or an object of another type closes the activity without showing
		// anything.
		if (intent.hasExtra("content")) {
			Serializable content = intent.getSerializableExtra("content");
			if (content instanceof DialogContent) {
				this.content = (DialogContent) content;
				this.content.show(this);
				return;
			}
		}

		// got garbage, finish
		finish();
	}
}
