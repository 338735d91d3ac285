/*
 * A fragment for typing in a measurement by hand for one of three device kinds (blood pressure,
 * pulse oximetry, thermometer), setting when it was taken, and submitting it. The device spinner
 * sets deviceType through setDeviceType, which relabels or clears the four ManualItemView entries.
 * The date and time pickers write into the shared calendar field, and each submit method reads it.
 * On submit, the button checks the entries for the current type and calls the matching submit
 * method, which builds measurement sets, stores an observation through RealmHelper and returns
 * message strings. Non-empty results are broadcast locally, and the fragment then backs out.
 */
package com.talnoria.ahd.material.controller;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.talnoria.ahd.material.model.AppPreferences;
import com.talnoria.ahd.material.model.RealmHelper;
import com.talnoria.ahd.observation.IeeeFloat;
import com.talnoria.ahd.observation.PcdMessageGenerator;
import com.talnoria.ahd.observation.PersonResolver;
import com.talnoria.ahd.observation.RecordRegistrar;
import com.talnoria.ahd.observation.SecureEnvelope;
import com.talnoria.ahd.observation.SystemIdRecordBuilder;
import com.talnoria.ahd.observation.MeasurementSet;
import com.talnoria.ahd.material.HealthAtHomeApplication;
import com.talnoria.ahd.material.view.ManualItemView;
import com.talnoria.devicefire.R;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;

public class ManualEntryFragment extends Fragment {

    /**
     * Set by injection in onCreate. Only submitTemperature uses it, calling initEncryption with
     * the device's ANDROID_ID.
     */
    @Inject AppPreferences sessionStore;
    /**
     * Injected with sessionStore. Only the temperature path passes it to generateMessages; the
     * other two submit methods pass a new RealmHelper.PatientInfoProvider instead.
     */
    @Inject
    PersonResolver pcdSender;
    // 0=BP, 1=Pulse ox, 2=Temp
    private int deviceType;

    /**
     * One Calendar shared by the picker listeners and all submit methods. It is final so every
     * closure sees the same object, and onCreateView resets it to now.
     */
    private final Calendar calendar = Calendar.getInstance();

    /**
     * The four entry views are assigned in onCreateView and are null before that. setDeviceType,
     * the submit methods and onSaveInstanceState all dereference them.
     */
    private ManualItemView measurementOne;
    private ManualItemView measurementTwo;
    private ManualItemView measurementThree;
    private ManualItemView measurementFour;
    /**
     * Read in onCreate from default shared preferences and left as "" when no current patient is
     * stored. It is passed unchanged to every stored observation.
     */
    String patientUid;

    /**
     * Builds one record from measurementOne alone, passing getScaledValue(-3) alongside the same
     * -3 as an SFLOAT. It stores the observation under 4104 and returns the messages generated
     * from pcdSender.
     */
    private List<String> submitTemperature() {
        PcdMessageGenerator pcdGen = new PcdMessageGenerator(1);


        SecureEnvelope envelope = new SecureEnvelope();
        MeasurementSet set = new MeasurementSet();
        List<String> messages = Collections.emptyList();

        // The ANDROID_ID string is handed to initEncryption before any envelope or record is
        // built. No other submit path makes this call.
        String imei = Settings.Secure.getString(getActivity().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        sessionStore.initEncryption(imei);

        envelope.setIds(Collections.singletonList(4104));
        SystemIdRecordBuilder siRB = new SystemIdRecordBuilder(envelope,
                Calendar.getInstance());

        // create the measurement packet
        set.setTimestamp(calendar);

        // Range, value and sequence number are all set before set is handed to RecordRegistrar
        // below.
        set.setRange(2, 19292);
        set.addValue(-3, measurementOne.getScaledValue(-3),
                IeeeFloat.Format.SFLOAT);
        set.setSequenceNumber(4416);

        RecordRegistrar rec = new RecordRegistrar(set);

        // The stored observation is stamped with the picked time. patientUid comes from onCreate
        // and is empty when no patient is selected.
        RealmHelper.addObservation(4104,
                calendar,
                Collections.singletonList(measurementOne.describe()),
                patientUid, true);

        // The returned list goes back to the click handler, which broadcasts it only when it is
        // non-null and non-empty.
        messages = pcdGen.generateMessages(pcdSender, 0L, true);
        return messages;
    }

    /**
     * Records the type and relabels the entries for it. Pulse oximetry clears entries three and
     * four, and temperature clears entries two to four, so the submit path reads only the entries
     * still labelled. Type 3, or any other value, is stored without touching the views, and submit
     * then treats it as invalid.
     */
    private void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
        switch (deviceType) {
            case 0:
                measurementOne.setLabelResources(R.string.systolic_bp, R.string.dim_mm_hg);
                measurementTwo.setLabelResources(R.string.diastolic_bp, R.string.dim_mm_hg);
                measurementThree.setLabelResources(R.string.mean_bp, R.string.dim_mm_hg);
                measurementFour.setLabelResources(R.string.pulse_rate, R.string.dim_bpm);
                break;
            case 1:
                measurementOne.setLabelResources(R.string.ox_sat, R.string.dim_percent);
                measurementTwo.setLabelResources(R.string.pulse_rate, R.string.dim_bpm);
                measurementThree.clearEntry();
                measurementFour.clearEntry();
                break;
            case 2:
                measurementOne.setLabelResources(R.string.temperature, R.string.dim_fahrenheit);
                measurementTwo.clearEntry();
                measurementThree.clearEntry();
                measurementFour.clearEntry();
                break;
            case 3:
                break;
        }
    }

    /**
     * Fills an EditText target with the calendar's date as MM/dd/yy and opens a DatePickerDialog
     * seeded from the calendar on click. A chosen date overwrites only year, month and day, so a
     * time picked earlier survives. The month index is zero-based, so index 2 is shown as "03".
     */
    private void bindDatePicker(final View target) {
        final SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy", Locale.getDefault());
        if (target instanceof EditText) {
            ((EditText) target).setText(sdf.format(calendar.getTime()));
        }
        DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, monthOfYear);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                // setError(null) clears any error left on the field, then the text is rewritten
                // from the updated calendar.
                if (target instanceof EditText) {
                    ((EditText) target).setError(null);
                    ((EditText) target).setText(sdf.format(calendar.getTime()));
                }
            }
        };
        target.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(getActivity(), dateSetListener,
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH)
                ).show();
            }
        });
    }

    /**
     * Reuses one MeasurementSet for two records. measurementOne is registered with sequence 0x220.
     * The range is then changed and the values list cleared, so the second RecordRegistrar sees
     * only measurementTwo's value, under sequence 0x0AA0. The timestamp set earlier carries over
     * to the second record.
     */
    private List<String> submitPulseOx() {
        PcdMessageGenerator pcdGen = new PcdMessageGenerator(1);

        SecureEnvelope envelope = new SecureEnvelope();
        MeasurementSet set = new MeasurementSet();
        List<String> messages = Collections.emptyList();

        // create the measurement packet
        set.setTimestamp(calendar);


        envelope.setIds(Collections.singletonList(4100));
        SystemIdRecordBuilder siRB = new SystemIdRecordBuilder(envelope,
                Calendar.getInstance());
        set.setRange(2, 19384);
        set.addValue(-3, measurementOne.getScaledValue(-3),
                IeeeFloat.Format.SFLOAT);
        set.setSequenceNumber(0x220);
        set.setTimestamp(calendar);

        RecordRegistrar rec = new RecordRegistrar(set);

        set.setRange(2, 18458);
        // Without this clear, the second record's set would hold both values.
        set.getValues().clear();
        set.addValue(-3, measurementTwo.getScaledValue(-3),
                IeeeFloat.Format.SFLOAT);
        set.setSequenceNumber(0x0AA0);

        rec = new RecordRegistrar(set);


        // Stores both descriptions, in entry order, under 4100.
        RealmHelper.addObservation(4100,
                calendar,
                Arrays.asList(measurementOne.describe(), measurementTwo.describe()),
                patientUid, true);

        messages = pcdGen.generateMessages(new RealmHelper.PatientInfoProvider(getContext()),
                0L, true);
        return messages;
    }

    /**
     * Same pattern as bindDatePicker, for hour and minute. The format "h:mm a" and the false flag
     * give a 12-hour display, so hour 14, minute 5 shows as "2:05 PM". Seconds and milliseconds
     * keep the values set in onCreateView.
     */
    private void bindTimePicker(final View target) {
        final SimpleDateFormat sdf = new SimpleDateFormat("h:mm a", Locale.getDefault());
        if (target instanceof EditText) {
            ((EditText) target).setText(sdf.format(calendar.getTime()));
        }
        TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker view, int hour, int minute) {
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);
                if (target instanceof EditText) {
                    ((EditText) target).setError(null);
                    ((EditText) target).setText(sdf.format(calendar.getTime()));
                }
            }
        };
        target.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new TimePickerDialog(getActivity(), timeSetListener,
                        calendar.get(Calendar.HOUR_OF_DAY),
                        calendar.get(Calendar.MINUTE), false).show();
            }
        });
    }

    /**
     * Android re-creates fragments through a public no-argument constructor, so this must stay
     * public and empty of required setup.
     */
    public ManualEntryFragment() {
        super();
    }

    /**
     * The first record carries entries one to three, each added right after its own addId, with
     * sequence 0x0F20. Ids and values are then cleared and the range changed, so the second record
     * holds only measurementFour, with sequence 0x0AA0.
     */
    private List<String> submitBloodPressure() {
        PcdMessageGenerator pcdGen = new PcdMessageGenerator(1);

        SecureEnvelope envelope;
        envelope = new SecureEnvelope();
        MeasurementSet set = new MeasurementSet();

        // create the measurement packet
        set.setTimestamp(calendar);


        envelope.setIds(Collections.singletonList(4103));
        SystemIdRecordBuilder siRB = new SystemIdRecordBuilder(envelope,
                Calendar.getInstance());


        set.setRange(2, 18948);

        set.addId(18949);
        set.addValue(-3, measurementOne.getScaledValue(-3),
                IeeeFloat.Format.SFLOAT);

        set.addId(18950);
        set.addValue(-3, measurementTwo.getScaledValue(-3),
                IeeeFloat.Format.SFLOAT);

        set.addId(18951);
        set.addValue(-3, measurementThree.getScaledValue(-3),
                IeeeFloat.Format.SFLOAT);

        set.setSequenceNumber(0x0F20);
        set.setTimestamp(calendar);

        RecordRegistrar rec = new RecordRegistrar(set);

        // Both lists must be emptied, or the pulse record would also carry the three ids and
        // values added above.
        set.getValues().clear();
        set.getIds().clear();

        set.setRange(2, 18474);
        set.addValue(-3, measurementFour.getScaledValue(-3),
                IeeeFloat.Format.SFLOAT);
        set.setSequenceNumber(0x0AA0);

        rec = new RecordRegistrar(set);

        List<String> messages = Collections.emptyList();

        // All four descriptions are stored in entry order under 4103 with the picked time.
        RealmHelper.addObservation(4103,
                calendar,
                Arrays.asList(measurementOne.describe(),
                        measurementTwo.describe(),
                        measurementThree.describe(),
                        measurementFour.describe()),
                patientUid, true);

        messages = pcdGen.generateMessages(new RealmHelper.PatientInfoProvider(getContext()),
                0L, true);
        return messages;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onPrepareOptionsMenu and onOptionsItemSelected are called for this fragment.
        setHasOptionsMenu(true);
        ((HealthAtHomeApplication) getActivity().getApplication()).getAppComponent().injectController(this);

        Context context = getContext();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The preference key comes from a string resource, and "" is the fallback for no selected
        // patient.
        patientUid = preferences.getString(getString(R.string.lni_pref_key_current_patient),"");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_manual_entry, container, false);

        // Used to disable all views under this one
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // Each new view starts from the current time, because onSaveInstanceState doesn't save the
        // picked date and time.
        calendar.setTimeInMillis(System.currentTimeMillis());

        measurementOne = (ManualItemView) v.findViewById(R.id.measurement1);
        measurementTwo = (ManualItemView) v.findViewById(R.id.measurement2);
        measurementThree = (ManualItemView) v.findViewById(R.id.measurement3);
        measurementFour = (ManualItemView) v.findViewById(R.id.measurement4);

        // setDeviceType runs before the texts are restored, so its clearEntry calls can't wipe the
        // restored values. The keys match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            setDeviceType(savedInstanceState.getInt("type"));

            measurementOne.setText(savedInstanceState.getString("mmOne"));
            measurementTwo.setText(savedInstanceState.getString("mmTwo"));
            measurementThree.setText(savedInstanceState.getString("mmThree"));
            measurementFour.setText(savedInstanceState.getString("mmFour"));
        }

        // Bound after the calendar reset so both fields first show the current date and time.
        bindDatePicker(v.findViewById(R.id.manual_entry_date));
        bindTimePicker(v.findViewById(R.id.manual_entry_time));

        Button submitButton = (Button) v.findViewById(R.id.manual_entry_button);

        // The array order is the deviceType encoding: position 0, 1 or 2 goes straight to
        // setDeviceType. With three entries, type 3 is never chosen here.
        final String[] devices = new String[]{
                getString(R.string.bp),
                getString(R.string.pulse_ox),
                getString(R.string.thermometer)
        };

        Spinner spi = (Spinner) v.findViewById(R.id.manual_entry_devices);
        spi.setAdapter(new ArrayAdapter<>(getContext(), R.layout.device_spinner_item, devices));
        spi.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                setDeviceType(position);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each case adds up validateRange over its entries and submits only when the sum
                // equals the number checked (4, 2 or 1). The + operator evaluates every call, so
                // each field runs its own check even after an earlier one fails. With blood
                // pressure, results 1, 1, 1, 0 sum to 3, so valid becomes false and nothing is
                // stored or sent.
                int sum = 0;
                boolean valid = true;
                List<String> pcdMsg = null;
                switch (deviceType) {
                    case 0:
                        sum = measurementOne.validateRange(0,300) +
                                measurementTwo.validateRange(0,300) +
                                measurementThree.validateRange(0,300) +
                                measurementFour.validateRange(0,300);
                        if (sum == 4) {
                            pcdMsg = submitBloodPressure();
                            break;
                        }
                        valid = false;
                        break;
                    case 1:
                        sum = measurementOne.validateRange(0,300) + measurementTwo.validateRange(0,300);
                        if (sum == 2) {
                            pcdMsg = submitPulseOx();
                            break;
                        }
                        valid = false;
                        break;
                    case 2:
                        sum = measurementOne.validateRange(0,300);
                        if (sum == 1) {
                            pcdMsg = submitTemperature();
                            break;
                        }
                        valid = false;
                        break;
                    case 3:
                        valid = false;
                        break;
                    default:
                        valid = false;
                        break;
                }
                // Logs all four scaled values whatever the type, including entries cleared for the
                // current type.
                Log.d("ManualEntryFragment",
                        "onClick() called with: mmOne = [" + measurementOne.getScaledValue(-3) + "] " +
                                "mmTwo = [" + measurementTwo.getScaledValue(-3) + "] " +
                                "mmThree = [" + measurementThree.getScaledValue(-3) + "] " +
                                "mmFour = [" + measurementFour.getScaledValue(-3) + "] " +
                                "pcdMsg = [" + pcdMsg + "]");
                // A valid submit with no messages still hides the keyboard and leaves, because the
                // observation has already been stored.
                if (valid) {
                    if (null != pcdMsg && !pcdMsg.isEmpty()) {
                        Log.d("ManualEntryFragment", "broadcasting PCD");
                        Intent i = new Intent("measurementInfo");
                        // Receivers read the messages as a String[] extra named "pcdMsg" on the
                        // local action "measurementInfo".
                        i.putExtra("pcdMsg", pcdMsg.toArray(new String[0]));
                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(i);
                    }
                    InputMethodHelper.hideKeyboard(getActivity());
                    getActivity().onBackPressed();
                } else {
                    Log.d("ManualEntryFragment", "onClick: invalid");
                }
            }
        });

        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d("ManualEntryFragment", "onOptionsItemSelected() called with: item = [" + item + "]");
        int id = item.getItemId();
        // Up navigation goes back, yet super's result is still returned for every item, including
        // home.
        if (id == android.R.id.home) {
            getActivity().onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Hides every item in the menu while this fragment shows.
        for (int i=0; i < menu.size(); i++) {
            menu.getItem(i).setVisible(false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the type and the raw entry texts under the keys onCreateView reads back.
        outState.putInt("type", deviceType);
        outState.putString("mmOne", measurementOne.getText());
        outState.putString("mmTwo", measurementTwo.getText());
        outState.putString("mmThree", measurementThree.getText());
        outState.putString("mmFour", measurementFour.getText());
    }
}
