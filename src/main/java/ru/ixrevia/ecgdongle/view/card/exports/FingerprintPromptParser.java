/*
 * Turns a host key prompt text from the upload transport into a HostKeyDialog with styled,
 * localized text and button labels. parsePrompt first tries the unknown-host fingerprint form,
 * then the host-key-changed warning. If neither matches, it returns the raw message with status
 * Unknown. Both known forms build their text line by line with appendLine, which colours the
 * values taken from the prompt black and adds top padding to every line after the first.
 */
package ru.ixrevia.ecgdongle.view.card.exports;

import android.content.res.Resources;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import androidx.annotation.StringRes;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.rentavex.view.span.LineExtraPaddingSpan;
import ru.ixrevia.ecgdongle.transport.ftp.HostKeyDialog;
import ru.ixrevia.petnet.R;

public class FingerprintPromptParser {

    final Resources resources;

    public FingerprintPromptParser(Resources resources) {
        this.resources = resources;
    }

    /**
     * With boldString set, the resource is a format string, and only the first occurrence of the
     * value in the result is coloured black. With a null boldString, the whole line is coloured
     * only when isBold is true.
     */
    private void appendLine(SpannableStringBuilder sb, @StringRes int resource, String boldString, boolean isBold) {
        int start = sb.length();
        if (boldString == null) {
            sb.append(resources.getString(resource)).append('\n');
            if (isBold) {
                sb.setSpan(new ForegroundColorSpan(Color.BLACK), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        } else {
            String text1 = resources.getString(resource, boldString);
            int bstart = text1.indexOf(boldString) + start;
            int bend = bstart + boldString.length();
            sb.append(text1).append('\n');
            sb.setSpan(new ForegroundColorSpan(Color.BLACK), bstart, bend, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // Every line except the first gets extra top padding on its first character. At a display
        // density of 2.0, 8 × 2 gives 16 px.
        if (start > 0) {
            float density = resources.getDisplayMetrics().density;
            sb.setSpan(new LineExtraPaddingSpan((int) (8*density),0), start, start+1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    private HostKeyDialog parseFingerprintPrompt(String message) {
        // matches() needs the whole message, and the last .* does not cross a newline. So the text
        // must be the authenticity sentence, the key type and fingerprint, a period, a newline and
        // then exactly one more line.
        Pattern pattern = Pattern.compile("The authenticity of host '(.*)' can't be established\\.\\s(.*) key fingerprint is (.*)\\.\\n.*");
        Matcher matcher = pattern.matcher(message);
        if (!matcher.matches() || matcher.groupCount() < 3) return null;
        String host = matcher.group(1);
        String keyType = matcher.group(2);
        String fingerprint = matcher.group(3);

        SpannableStringBuilder sb = new SpannableStringBuilder();
        appendLine(sb, R.string.ftpConfirmFingerprint_1, host, false);
        appendLine(sb, R.string.ftpConfirmFingerprint_2, keyType, false);
        appendLine(sb, R.string.ftpConfirmFingerprint_3, fingerprint, false);
        appendLine(sb, R.string.ftpConfirmFingerprint_4, null, true);
        // Drops the newline appendLine left after the last line, so the dialog text has no empty
        // line at the bottom.
        if (sb.charAt(sb.length()-1) == '\n') {
            sb.replace(sb.length()-1, sb.length(), "");
        }

        String yesText = resources.getString(R.string.ftpConfirmFingerprintTitle);
        String alwaysText = resources.getString(R.string.ftpConfirmFingerprintDontAskAgain);
        return new HostKeyDialog(HostKeyDialog.HostKeyStatus.ConfirmFingerprint, sb, yesText, alwaysText);
    }

    private HostKeyDialog parseHostKeyChanged(String message) {
        // The warning header must start the message; otherwise this form is not tried.
        if (!message.startsWith("WARNING: REMOTE HOST IDENTIFICATION HAS CHANGED!\n")) {
            return null;
        }

        // find searches anywhere after the header. The host is taken from inside the brackets, and
        // the port may be empty, since it is matched as zero or more digits.
        Pattern pattern = Pattern.compile("The fingerprint for the (.*) key sent by the remote host \\[(.*)\\]:(\\d*) is\\s(.*).");
        Matcher matcher = pattern.matcher(message);
        if (!matcher.find(0) || matcher.groupCount() < 4) return null;
        String keyType = matcher.group(1);
        String host = matcher.group(2);
        String port = matcher.group(3);
        String hostport = host + ":" + port;
        String fingerprint = matcher.group(4);

        SpannableStringBuilder sb = new SpannableStringBuilder();
        appendLine(sb, R.string.sftpKeyChanged_1, null, false);
        appendLine(sb, R.string.sftpKeyChanged_2, null, false);
        appendLine(sb, R.string.sftpKeyChanged_3, hostport, false);
        appendLine(sb, R.string.ftpConfirmFingerprint_2, keyType, false);
        appendLine(sb, R.string.ftpConfirmFingerprint_3, fingerprint, false);
        appendLine(sb, R.string.sftpKeyChanged_4, null, true);
        if (sb.charAt(sb.length()-1) == '\n') {
            sb.replace(sb.length()-1, sb.length(), "");
        }

        String yesText = resources.getString(R.string.sftpKeyChangedTitle);
        String alwaysText = resources.getString(R.string.sftpKeyChangedTitleDontAskAgain);
        return new HostKeyDialog(HostKeyDialog.HostKeyStatus.HostKeyChanged, sb, yesText, alwaysText);
    }

    /* public API */

    public HostKeyDialog parsePrompt(String message) {
        // The fingerprint form is tried before the warning form. Only when both return null does
        // the fallback apply.
        HostKeyDialog result;
        result = parseFingerprintPrompt(message);
        if (result != null) return result;
        result = parseHostKeyChanged(message);
        if (result != null) return result;
        // The fallback has no "don't ask again" text and shows the prompt unchanged under a
        // generic label.
        return new HostKeyDialog(HostKeyDialog.HostKeyStatus.Unknown, message, "Question", null);
    }

}
