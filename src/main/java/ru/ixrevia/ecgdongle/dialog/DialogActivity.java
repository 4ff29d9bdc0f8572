/*
 * Base screen for simple confirm-or-cancel dialogs shown as an activity. onCreate inflates a
 * layout with a message and two buttons, both hidden, and subclasses reveal the ones they need by
 * setting their text. Clicks route through onClick to onConfirm, which each subclass must supply,
 * or to onCancel, which by default finishes the activity.
 */
package ru.ixrevia.ecgdongle.dialog;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;

import ru.ixrevia.petnet.R;

@SuppressWarnings("FieldCanBeLocal")
public abstract class DialogActivity extends AppCompatActivity implements View.OnClickListener {

    protected abstract void onConfirm();
    protected void onCancel() {
        finish();
    }

    /**
     * Set in onCreate; the setters below fail if called before it.
     */
    TextView messageView;
    Button positiveButton;
    Button negativeButton;

    public void setMessageRes(@StringRes int rId) {
        messageView.setText(rId);
    }
    public void setMessageText(String text) {
        messageView.setText(text);
    }

    public void setNegativeText(@StringRes int rId) {
        negativeButton.setText(rId);
        negativeButton.setVisibility(View.VISIBLE);
    }
    public void setPositiveText(@StringRes int rId) {
        positiveButton.setText(rId);
        positiveButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        // Both buttons share this listener, so the view id picks the action; other ids are
        // ignored.
        switch (view.getId()) {
            case R.id.positiveButton:
                onConfirm();
                break;
            case R.id.negativeButton:
                onCancel();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dialog);
        messageView = findViewById(R.id.message);
        positiveButton = findViewById(R.id.positiveButton);
        negativeButton = findViewById(R.id.negativeButton);

        positiveButton.setOnClickListener(this);
        negativeButton.setOnClickListener(this);

        // Buttons start hidden, so the dialog shows only those given text by setPositiveText or
        // setNegativeText.
        positiveButton.setVisibility(View.GONE);
        negativeButton.setVisibility(View.GONE);
    }
}
