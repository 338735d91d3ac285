/*
 * Shows Observation2 rows from a Realm collection as cards, each with a device-type icon, the
 * first line of its text, and its taken and received times. Tapping a card opens a dialog with the
 * full text. onCreateViewHolder and onBindViewHolder delegate to inflateViewHolder and
 * populateViewHolder. Binding also compares the item count with lastItemCount and scrolls when the
 * list has grown. The inflater and context fields used here come from RealmRecyclerViewAdapter.
 */
package com.talnoria.ahd.material.controller;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnoria.ahd.hdpadapter.btle.BtleConnectionManager;
import com.talnoria.ahd.material.model.Observation2;
import com.talnoria.devicefire.R;

import io.realm.OrderedRealmCollection;
import io.realm.RealmRecyclerViewAdapter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

class MeasurementsAdapter extends RealmRecyclerViewAdapter<Observation2, MeasurementsAdapter.MeasurementViewHolder> {
    /**
     * Static formats shared by every instance. Times today show as hour, minute and AM/PM marker
     * with no space, such as "2:05PM", and other days show the full month name and the day number.
     */
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("h:mma", Locale.getDefault());
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM d", Locale.getDefault());
    /**
     * The item count seen at the last bind. populateViewHolder updates it on every bind, so it
     * scrolls only when the count grows between binds.
     */
    int lastItemCount = 0;
    RecyclerView recyclerView;

    class MeasurementViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener, View.OnLongClickListener {

        public Observation2 measurement;
        public ImageView icon;
        public TextView valueText;
        public TextView takenText;
        public TextView receivedText;

        public MeasurementViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.card_icon);
            valueText = (TextView) itemView.findViewById(R.id.measurement_value);
            takenText = (TextView) itemView.findViewById(R.id.measurement_taken_date);
            receivedText = (TextView) itemView.findViewById(R.id.measurement_received_date);
            itemView.setOnLongClickListener(this);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Inflates a second copy of the card layout, not attached to any parent, for the zoom
            // dialog. The dialog gets the full toString() text at 16dip with extra line spacing.
            LinearLayout myLayout = (LinearLayout) inflater.inflate(R.layout.mat_measurement_item, null,false);

            ImageView magIcon = (ImageView) myLayout.findViewById(R.id.card_icon);
            TextView magValue = (TextView) myLayout.findViewById(R.id.measurement_value);
            TextView magTakenTime = (TextView) myLayout.findViewById(R.id.measurement_taken_date);
            TextView magReceivedTime = (TextView) myLayout.findViewById(R.id.measurement_received_date);

            // Unknown types fall back to R.drawable.unknown through the two-argument get.
            int resourceId = BtleConnectionManager.deviceTypes.get(measurement.getType(), R.drawable.unknown);
            magIcon.setImageDrawable(context.getDrawable(resourceId));
            magValue.setText(measurement.toString());
            magValue.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
            magValue.setLineSpacing(4.0f,1.0f);
            String receivedTime = formatTimestampMarked(measurement.getTimeReceived(), measurement.isManualEntry());
            String takenTime = formatTimestamp(measurement.getTimeTaken());

            magReceivedTime.setText(receivedTime);
            magTakenTime.setText(takenTime);

            final AlertDialog dialog = new AlertDialog.Builder(context, R.style.AppTheme_MeasurementZoomView)
                    .setView(myLayout).create();

            // Tapping the zoomed card closes the dialog.
            myLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            // The transparent window background leaves only the card itself visible.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.show();

        }

        @Override
        public boolean onLongClick(View v) {
            return false;
        }
    }

    MeasurementsAdapter(Context context, @Nullable OrderedRealmCollection<Observation2> data, RecyclerView recyclerView) {
        super(context, data, true);
        this.recyclerView = recyclerView;
    }

    /**
     * Shows the time for today and the date otherwise. A zero timestamp is shown as "-" instead of
     * the formatted epoch.
     */
    private String formatTimestamp(long timeInMillis) {
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(timeInMillis);
        String result = isToday(now) ? timeFormat.format(now.getTime()) : dateFormat.format(now.getTime());
        if (timeInMillis == 0) result = "-";
        return result;
    }

    /**
     * Has no zero check, unlike formatTimestamp. A manual entry received today reads like
     * "2:05PM*".
     */
    private String formatTimestampMarked(long timeInMillis, boolean isManual) {
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(timeInMillis);

        String result = isToday(now) ? timeFormat.format(now.getTime()) : dateFormat.format(now.getTime());

        // manual entries are marked with an asterisk
        return result + (isManual ? "*" : "");
    }

    /**
     * Compares year and day-of-year in the given calendar's time zone, so the same clock time on
     * another day or year is not today.
     */
    private boolean isToday(Calendar date) {
        Calendar today = Calendar.getInstance(date.getTimeZone());
        return today.get(Calendar.YEAR) == date.get(Calendar.YEAR) &&
                today.get(Calendar.DAY_OF_YEAR) == date.get(Calendar.DAY_OF_YEAR);
    }

    public MeasurementViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.mat_measurement_item, parent, false);
        return new MeasurementViewHolder(v);
    }

    public void populateViewHolder(MeasurementViewHolder holder, int position) {
        // With no data the holder is left showing whatever it was last bound to.
        if (getData() == null) {
            Log.w("MeasurementsAdapter", "onBindViewHolder: getData() == null");
        } else {
            int newItemCount = getItemCount();
            if (newItemCount > lastItemCount) {
                // The target is the new count, one past the last index.
                recyclerView.smoothScrollToPosition(newItemCount);
            }
            lastItemCount = newItemCount;

            Observation2 thisMeasurement = getData().get(position);
            holder.measurement = thisMeasurement;

            int resourceId = BtleConnectionManager.deviceTypes.get(thisMeasurement.getType(), R.drawable.unknown);
            holder.icon.setImageDrawable(context.getDrawable(resourceId));

            String valueText;
            // Cuts toString() at the index of the first newline in getString(), or at
            // getString()'s full length when it has none. "120/80\nPulse 70" shows as "120/80".
            int charLimit = thisMeasurement.getString().contains("\n") ? thisMeasurement.getString().indexOf("\n") : thisMeasurement.getString().length();
            valueText = thisMeasurement.toString().substring(0, charLimit);
            holder.valueText.setText(valueText);

            String receivedTime = formatTimestampMarked(thisMeasurement.getTimeReceived(), thisMeasurement.isManualEntry());
            String takenTime = formatTimestamp(thisMeasurement.getTimeTaken());

            holder.receivedText.setText(receivedTime);
            holder.takenText.setText(takenTime);
        }
    }
    @Override
    public void onBindViewHolder(MeasurementViewHolder holder, int position) {
        populateViewHolder(holder, position);
    }
    @Override
    public MeasurementViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }
}
