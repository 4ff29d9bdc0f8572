/*
 * Static helpers for the screens: opening or sharing a file through another app, hiding the soft
 * keyboard, turning one marked span of a string resource into a link, and showing an info dialog.
 * openFile and shareFile build the file URI the same way, work out a MIME type, grant read access
 * to each app that can receive the intent, and then either start it or show a toast.
 * showInfoDialog relies on linkedText when its target carries a URL.
 */
package ru.ixrevia.ecgdongle.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.List;

import ru.rentavex.view.MessageTouchListener;
import ru.ixrevia.ecgdongle.model.ShareTarget;
import ru.ixrevia.petnet.R;

public class ViewHelper {
    public static void openFile(File file, Context context, String type) {
        Intent target = new Intent();
        target.setAction(Intent.ACTION_VIEW);
        Uri uri = Build.VERSION.SDK_INT < Build.VERSION_CODES.N
                ? Uri.fromFile(file) : FileProvider.getUriForFile(context,
                context.getApplicationContext().getPackageName() + ".provider", file);

        target.setData(uri);
        if (type == null) {
            type = context.getContentResolver().getType(uri);
            if (type == null || "application/octet-stream".equals(type)) {
                String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
                type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                if (type == null || "application/octet-stream".equals(type)) {
                    type = "*/*";
                }
            }
        }
        // setDataAndType keeps the URI; setType alone would clear the data set above.
        target.setDataAndType(uri, type);
        // MATCH_DEFAULT_ONLY returns only activities that accept CATEGORY_DEFAULT, the same set
        // startActivity resolves against. An empty list therefore means startActivity would fail,
        // and the toast is shown instead.
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(target, PackageManager.MATCH_DEFAULT_ONLY);
        // The content URI is unreadable to other apps without a grant, and the intent carries no
        // grant flags. So every app that can handle it gets read access here.
        for (ResolveInfo info : list) {
            context.grantUriPermission(info.activityInfo.packageName, uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        // The same toast string is used whatever the MIME type is.
        if (list.size() == 0) {
            Toast.makeText(context, R.string.cantFindPdfApp, Toast.LENGTH_SHORT).show();
        } else {
            context.startActivity(target);
        }
    }

    /**
     * Works like openFile, but with ACTION_SEND and the URI passed in EXTRA_STREAM.
     */
    public static void shareFile(File file, Context context, String type) {
        Intent target = new Intent();
        target.setAction(Intent.ACTION_SEND);
        Uri uri = Build.VERSION.SDK_INT < Build.VERSION_CODES.N
                ? Uri.fromFile(file) : FileProvider.getUriForFile(context,
                context.getApplicationContext().getPackageName() + ".provider", file);

        target.setData(uri);
        if (type == null) {
            type = context.getContentResolver().getType(uri);
            if (type == null || "application/octet-stream".equals(type)) {
                String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
                type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                if (type == null || "application/octet-stream".equals(type)) {
                    type = "*/*";
                }
            }
        }
        target.putExtra(Intent.EXTRA_STREAM, uri);
        // setType clears the intent's data, so the URI reaches the receiver only through
        // EXTRA_STREAM, and the query below matches on action and type.
        target.setType(type);
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(target, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo info : list) {
            context.grantUriPermission(info.activityInfo.packageName, uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        if (list.size() == 0) {
            Toast.makeText(context, R.string.cantFindPdfApp, Toast.LENGTH_SHORT).show();
        } else {
            context.startActivity(target);
        }
    }

    public static void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Only the view's window token is used, so the view must be attached to a window. Flags 0
        // hides the keyboard however it was shown.
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }


    /**
     * Builds text from a string resource where the part between the first two '_' marks becomes a link.
     */
    public static SpannableStringBuilder linkedText(Context context, int textId, ClickableSpan clickableSpan) {
        // The resource must hold at least two '_' marks. For "Tap _here_ now": start = 4; after
        // the first mark is removed, end = 8; after all marks are removed, the text is "Tap here
        // now" and [4, 8) covers "here". Marks after the second are also stripped, but they lie
        // past the span, so the range stays valid.
        String unsafeText = context.getString(textId);
        int start = unsafeText.indexOf("_");
        unsafeText = unsafeText.replaceFirst("_", "");
        int end = unsafeText.indexOf("_");
        unsafeText = unsafeText.replace("_", "");

        SpannableStringBuilder contentText = new SpannableStringBuilder(unsafeText);
        UnderlineSpan un = new UnderlineSpan();
        ForegroundColorSpan bf = new ForegroundColorSpan(Color.BLUE);
        contentText.setSpan(clickableSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        contentText.setSpan(un, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        contentText.setSpan(bf, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return contentText;
    }


    /**
     * Without a URL the message is the plain info resource. With one, the marked part of that
     * resource becomes a link that opens the URL with ACTION_VIEW through the given context.
     */
    public static void showInfoDialog(final ShareTarget target, final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.EcgDongle_AlertDialog);
        builder.setTitle(R.string.info);
        if (target.getUrl() == null) {
            builder.setMessage(target.getInfoResId());
        } else {
            ClickableSpan suicideSpan = new ClickableSpan() {

                @Override
                public void onClick(View view) {
                    Uri uri = Uri.parse(target.getUrl());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    context.startActivity(intent);
                }
            };
            builder.setMessage(ViewHelper.linkedText(context, target.getInfoResId(), suicideSpan));
        }
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.show();
        // The dialog window and its message view exist only once the dialog is built, so this must
        // follow builder.show(). The null check covers a layout without the standard message id.
        View textView = dialog.getWindow().findViewById(android.R.id.message);
        if (null != textView) {
            textView.setOnTouchListener(new MessageTouchListener());
        }
    }
}
