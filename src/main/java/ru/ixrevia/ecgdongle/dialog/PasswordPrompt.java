package ru.ixrevia.ecgdongle.dialog;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import ru.ixrevia.petnet.R;

/**
 * Dialog parameters for a password prompt with an optional "don't ask again" checkbox.
 */
public class PasswordPrompt extends DialogParams {
	public enum FieldType {Password}
	public final boolean masked;
	public final String label;
	public final FieldType type;

	public PasswordPrompt(final CharSequence message, final String title, final String checkBoxText, final String label, final boolean masked, final FieldType type) {
		super(message, title, checkBoxText);
		this.label = label;
		this.masked = masked;
		this.type = type;
	}

	public static PasswordPrompt createPrompt(Context context, ru.ixrevia.ecgdongle.transport.ftp.FtpConfig config) {
		final String title = context.getString(R.string.askForPasswordTitle);
		final String checkBoxText = context.getString(R.string.dontAskPasswordAgain);
		final String label = context.getString(R.string.password);
		// The URL is built without password and path, so no password appears in the message text.
		final String host = ru.ixrevia.ecgdongle.transport.ftp.FtpConfig.buildUrl(
				config.getProtocol(),
				config.getUser(),
				null,
				config.getHost(),
				config.getPort(),
				null
		);
		final String msgText = context.getString(R.string.askForPasswordMessage, host);
		final SpannableStringBuilder msgSb = new SpannableStringBuilder(msgText);
		// The host is highlighted only when found after the first character. A host at position 0,
		// or not found (-1), stays unstyled.
		final int idx = msgText.indexOf(host);
		final int end = idx + host.length();
		if (idx > 0 && end <= msgSb.length()) {
			msgSb.setSpan(new ForegroundColorSpan(Color.BLACK), idx, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return new PasswordPrompt(
				msgSb,
				title,
				checkBoxText,
				label,
				true,
				FieldType.Password);
	}
}
