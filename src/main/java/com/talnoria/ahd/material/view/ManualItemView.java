/*
 * A row with a hinted numeric text entry and a trailing label, inflated from a layout into this
 * LinearLayout. setLabelTexts or setLabelResources fills the hint and label, clears the entry and
 * makes the row visible, while clearEntry blanks everything and hides it. getScaledValue,
 * validateRange and describe read the entered text, so a caller usually validates before reading
 * scaled values. The layout editor preview shows sample texts.
 */
package com.talnoria.ahd.material.view;

import android.content.Context;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnoria.devicefire.R;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * A labelled row for manual numeric entry.
 */

public class ManualItemView extends LinearLayout {
    /**
     * Kept so setLabelResources can resolve string resource ids.
     */
    private Context context;
    private TextInputLayout entryLayout;
    private TextInputEditText entryValue;
    private TextView labelView;
    /**
     * When true, an empty entry fails validateRange; otherwise an empty entry passes.
     */
    boolean required = false;

    public ManualItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View v = layoutInflater.inflate(R.layout.manual_item_view, this, true);
        entryLayout = v.findViewById(R.id.manual_entry_layout);
        entryValue = v.findViewById(R.id.manual_entry_value);
        labelView = v.findViewById(R.id.manual_entry_label);

        // Sample texts only appear in the layout editor preview, never at runtime.
        if (isInEditMode()) {
            entryLayout.setHint("Lunar Mass");
            entryValue.setText("123.45");
            labelView.setText("MunPa");
            invalidate();
        }
    }

    // Entry value times 10^-exp10, truncated; 0 if the entry is not a number
    public int getScaledValue(int exp10) {
        // Example: text "12.5" with exp10 -1 gives 125; intValue truncates toward zero, so "-1.9"
        // with exp10 0 gives -1.
        if (NumberUtils.isCreatable(entryValue.getText().toString())) {
            Double val = Double.valueOf(entryValue.getText().toString()) * Math.pow(10, -exp10);
            return val.intValue();
        } else  {
            return 0;
        }
    }

    public void clearEntry() {
        // GONE removes the row from layout, not just from sight.
        setVisibility(View.GONE);
        entryLayout.setHint("");
        entryValue.setText("");
        labelView.setText("");
    }

    public void setLabelResources(int entryHintRes, int labelTextRes) {
        setLabelTexts(context.getString(entryHintRes), context.getString(labelTextRes));
    }

    public void setLabelTexts(CharSequence entryHint, CharSequence labelText) {
        // An empty hint leaves visibility unchanged, so a row hidden by clearEntry stays hidden.
        if (!"".equals(entryHint)) {
            setVisibility(View.VISIBLE);
        }
        entryLayout.setHint(entryHint);
        entryValue.setText("");
        labelView.setText(labelText);
    }

    // Returns 1 if the entry is valid (or empty and not required), else 0 and marks the error
    public int validateRange(int min, int max) {
        boolean ok = true;
        // Example with min 0 and max 10: "11" and "abc" fail, "" passes unless required.
        if (required || !this.entryValue.getText().toString().isEmpty()) {
            if (!NumberUtils.isCreatable(this.entryValue.getText().toString())) {
                ok = false;
            } else {
                Double value = Double.valueOf(this.entryValue.getText().toString());
                // Both bounds are inclusive.
                if (!(value >= min && value <= max)) {
                    ok = false;
                }
            }
        }
        if (!ok) {
            // The error is only set here, never cleared on a later valid result.
            this.entryValue.setError("out of range");
        }
        return ok ? 1 : 0;
    }

    public String describe() {
        // Hint, entry and label with no space before the label, e.g. "Lunar Mass: 123.45MunPa" for
        // the preview texts.
        return String.format("%s: %s%s",
                entryLayout.getHint(),
                entryValue.getText(),
                labelView.getText());
    }

    public String getText() {
        return entryValue.getText().toString();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only the text entry changes; the row itself keeps its own enabled state, since the
        // superclass method is not called.
        entryValue.setEnabled(enabled);
    }

    public void setText(String s) {
        entryValue.setText(s);
    }
}
