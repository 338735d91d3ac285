/*
 * A text field that works as a picker: setLabels stores the items, builds their toString labels
 * and installs a click listener that opens a dialog listing those labels. Choosing an entry writes
 * its label into the field and passes the matching item and index to the selection listener, if
 * one is set. Until setLabels is called, clicking opens nothing. onDraw keeps the field
 * non-focusable, so taps reach the dialog and do not bring up the keyboard.
 */
package com.talnoria.ahd.material.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import java.util.List;

public class ClickToSelectEditText<T> extends EditText {
    List<T> items;
    /**
     * Runs after the superclass constructor, so it captures the hint given in the XML attributes;
     * a later setHint does not change the dialog title.
     */
    CharSequence title = getHint();
    String[] labels;
    OnItemSelectedListener<T> itemSelectedListener;

    public ClickToSelectEditText(Context context) {
        super(context);
    }

    public ClickToSelectEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClickToSelectEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public ClickToSelectEditText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    private void setUpClickListener() {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(v.getContext()).
                        setTitle(title).
                        setItems(labels, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which indexes both arrays, which stay aligned because setLabels
                                // fills labels in the list's iteration order.
                                setText(labels[which]);
                                if (itemSelectedListener != null) {
                                    itemSelectedListener.onItemSelected(items.get(which), which);
                                }
                            }
                        }).
                        setPositiveButton(android.R.string.ok,null).
                        create().
                        show();
            }
        });
    }

    /**
     * Any long-click listener passed in is ignored.
     */
    @Override
    public void setOnLongClickListener(OnLongClickListener l) {
        // Intentionally no delegation
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Set again on every draw, so the field stays non-focusable even if focusability is
        // changed elsewhere.
        setFocusable(false);
        setClickable(true);
    }

    /**
     * Keeps the list reference and rebuilds labels each call, e.g. items [A, B] give labels "A",
     * "B"; a null list throws on size().
     */
    public void setLabels(List<T> items) {
        this.items = items;
        labels = new String[items.size()];
        int i = 0;
        for (T item : this.items) {
            labels[i++] = item.toString();
        }

        setUpClickListener();
    }

    public void setOnItemSelectedListener(OnItemSelectedListener<T> listener) {
        this.itemSelectedListener = listener;
    }

    public interface OnItemSelectedListener<T> {
        void onItemSelected(T item, int index);
    }
}
