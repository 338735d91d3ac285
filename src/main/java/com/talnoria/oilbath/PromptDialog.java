/*
 * Builds an alert dialog with one text field, prefilled either with a single integer or with one
 * integer per line, and hands the edited text back to abstract callbacks. Each constructor fixes
 * the mode and registers this object as the listener for every button whose label is non-empty.
 * onClick then parses the text by mode and calls onValueEntered or onValuesEntered. In list mode,
 * the callback's boolean result decides whether the dialog is dismissed.
 */
package com.talnoria.oilbath;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public abstract class PromptDialog extends AlertDialog.Builder implements DialogInterface.OnClickListener {
    private final EditText input;
    private final int MODE_INT = 1;
    private final int MODE_LIST = 2;
    /**
     * Both constructors overwrite this, so a built dialog never has mode 0.
     */
    private int mode = 0;

    public PromptDialog(Context ctx, String title, String message, String positiveButton,
                        String negativeButton, String neutralButton, int intValue) {
        super(ctx);

        setTitle(title);
        setMessage(message);
        mode = MODE_INT;
        input = new EditText(ctx);
        input.append(Integer.toString(intValue));
        setView(input);
        // A null or empty label leaves that button out entirely.
        if (positiveButton != null && !positiveButton.isEmpty()) setPositiveButton(positiveButton, this);
        if (negativeButton != null && !negativeButton.isEmpty()) setNegativeButton(negativeButton, this);
        if (neutralButton != null && !neutralButton.isEmpty()) setNeutralButton(neutralButton, this);
    }

    public PromptDialog(Context ctx, String title, String message, String positiveButton,
                        String negativeButton, String neutralButton, List<Integer> values) {
        super(ctx);
        setTitle(title);
        setMessage(message);
        mode = MODE_LIST;
        input = new EditText(ctx);
        for (int val : values)
            input.append(Integer.toString(val) + "\n");
        setView(input);
        if (positiveButton != null && !positiveButton.isEmpty()) setPositiveButton(positiveButton, this);
        if (negativeButton != null && !negativeButton.isEmpty()) setNegativeButton(negativeButton, this);
        if (neutralButton != null && !neutralButton.isEmpty()) setNeutralButton(neutralButton, this);
    }

    public void dismissDialog(DialogInterface dialog) {
        dialog.dismiss();
    }

    public abstract boolean onValueEntered(final int value);

    public abstract boolean onValuesEntered(final List<Integer> values);

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            if (mode == MODE_INT) {
                try {
                    // In single-value mode the dialog closes whatever the callback returns. A
                    // non-number shows a toast first, and the callback is skipped.
                    if (onValueEntered(Integer.parseInt(input.getText().toString()))) {
                        dialog.dismiss();
                        return;
                    }
                } catch (NumberFormatException e) {
                    Toast.makeText(this.getContext(), "Entered value " + input.getText().toString() + " is not a number", Toast.LENGTH_LONG).show();
                }
                dialog.dismiss();
            } else {
                List<Integer> integerList = new ArrayList<>();
                // Skips, without any message, lines that fail to parse, are zero or negative,
                // exceed 65535, or carry more than four hex digits after "0x". Example:
                // "0x1A\n70000\n-3\n12" gives [26, 12].
                for (String line : input.getText().toString().split("\n")) {
                    long value;
                    try {
                        if (line.contains("0x")) {
                            line = line.substring(2);
                            if (line.length() > 4) continue;
                            value = Integer.parseInt(line, 16);
                        } else {
                            value = Long.parseLong(line);
                            if (value > 65535) continue;
                        }
                        if (value <= 0) continue;
                    } catch (NumberFormatException e) {
                        continue;
                    }
                    integerList.add((int) value);
                }
                // The dialog stays open when the callback returns false, so the callback can
                // reject the list.
                if (onValuesEntered(integerList)) dialog.dismiss();
            }

        } else if (which == DialogInterface.BUTTON_NEGATIVE)
            dismissDialog(dialog);
        else if (which == DialogInterface.BUTTON_NEUTRAL)
            Log.d("PromptDialog", "onClick() called with: dialog = [" + dialog + "], which = [" + which + "]");
    }
}
