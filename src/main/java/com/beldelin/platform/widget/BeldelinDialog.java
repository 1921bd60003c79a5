/*
 * Builds a plain dialog entirely in code. The title, the message text and two buttons are held in
 * fields and become views only in onCreate. The buttons start hidden and become visible once a
 * setter binds them, so the dialog shows only the buttons it was given. Each click may dismiss the
 * dialog, then reports the button's DialogInterface constant to the listener.
 */
package com.beldelin.platform.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The SDK's plain dialog: a title, a message and up to two buttons; null listeners are allowed. */
public class BeldelinDialog extends Dialog {
    private CharSequence title;
    private CharSequence message;
    private Button negativeButton;
    private Button positiveButton;

    public BeldelinDialog(Context context) {
        super(context);
        // The window's own title bar is dropped; onCreate adds its own title view instead.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        negativeButton = makeButton(DialogInterface.BUTTON_NEGATIVE);
        // Made in the constructor, not in onCreate, so the setters can bind them before the dialog
        // is shown.
        positiveButton = makeButton(DialogInterface.BUTTON_POSITIVE);
    }

    private Button makeButton(int which) {
        Button button = new Button(getContext());
        button.setVisibility(View.GONE);
        // The tag holds BUTTON_NEGATIVE or BUTTON_POSITIVE, which the click handler passes to the
        // listener as which.
        button.setTag(which);
        // Width 0 with weight 1 splits the row evenly between visible buttons; a GONE button takes
        // no space, so a single visible button fills the row.
        button.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return button;
    }

    @Override
    public void setTitle(CharSequence text) {
        // Only stored here; a title set after onCreate has run does not change the shown text, and
        // the same holds for the message.
        title = text;
    }

    public void setMessage(CharSequence text) {
        message = text;
    }

    public void setNegativeButton(String text, DialogInterface.OnClickListener listener) {
        setNegativeButton(text, true, listener);
    }

    /** With dismiss false the dialog stays open after the click. */
    public void setNegativeButton(String text, boolean dismiss, DialogInterface.OnClickListener listener) {
        bind(negativeButton, text, dismiss, listener);
    }

    public void setPositiveButton(String text, DialogInterface.OnClickListener listener) {
        bind(positiveButton, text, true, listener);
    }

    private void bind(final Button button, String text, final boolean dismiss, final DialogInterface.OnClickListener listener) {
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the listener runs, so the listener sees it
                // already closed and may open another dialog.
                if (dismiss) dismiss();
                if (listener != null) listener.onClick(BeldelinDialog.this, (Integer) button.getTag());
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 16dp converted to pixels for this screen, used for the outer padding and for the space
        // above and below the message.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getContext().getResources().getDisplayMetrics());
        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padding, padding, padding, padding);
        content.setBackgroundColor(Color.WHITE);
        TextView titleView = new TextView(getContext());
        titleView.setText(title);
        titleView.setTextColor(Color.BLACK);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setGravity(Gravity.CENTER);
        content.addView(titleView);
        TextView messageView = new TextView(getContext());
        messageView.setText(message);
        messageView.setTextColor(Color.DKGRAY);
        messageView.setPadding(0, padding, 0, padding);
        content.addView(messageView);
        LinearLayout buttons = new LinearLayout(getContext());
        // The negative button is added first, so it sits to the left of the positive one.
        buttons.addView(negativeButton);
        buttons.addView(positiveButton);
        content.addView(buttons);
        setContentView(content);
    }
}
