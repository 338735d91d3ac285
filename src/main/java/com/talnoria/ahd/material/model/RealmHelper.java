/*
 * Static helpers that write to and clear the default Realm, plus a PersonResolver that gives
 * device code the currently selected patient. Each method opens its own default Realm instance,
 * does its work in one transaction or query and closes that instance before returning, so callers
 * never hold a Realm open.
 */
package com.talnoria.ahd.material.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.talnoria.ahd.asn.AsnTypes;
import com.talnoria.ahd.observation.PersonResolver;
import com.talnoria.ahd.observation.PersonRecord;
import com.talnoria.oilbath.MeasurementDisplayHelper;
import com.talnoria.devicefire.R;

import io.realm.Realm;

import java.util.Calendar;
import java.util.List;

public class RealmHelper {

    /**
     * Removes every Observation2 and MdsSystem row in one transaction; Patient2 rows are kept.
     */
    public static void deleteAll() {
        final Realm realm = Realm.getDefaultInstance();

        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm1) {
                realm.delete(Observation2.class);
                realm.delete(MdsSystem.class);
            }
        });

        realm.close();
    }

    /**
     * Creates one Observation2 inside a transaction, so the row appears with all its fields set or
     * not at all. The observation lines are merged into its text by
     * MeasurementDisplayHelper.joinLines, timeTaken falls back to 0 when no Calendar is given, and
     * timeReceived is this phone's clock at insertion.
     */
    public static void addObservation(final int type, final Calendar timeTaken_final, final List<String> observation, final String currentPatientUid, final boolean manualEntry) {
        Log.v("RealmHelper", "addMeasurement() called with: observation = [" + observation + "]");

        final Realm realm = Realm.getDefaultInstance();

        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {

                Observation2 o = realm.createObject(Observation2.class);

                o.setTimeTaken(timeTaken_final == null ? 0 : timeTaken_final.getTimeInMillis());
                o.setTimeReceived(System.currentTimeMillis());

                Calendar c = Calendar.getInstance();
                int offset = c.getTimeZone().getRawOffset();

                o.setType(type);
                o.setString(MeasurementDisplayHelper.joinLines(observation));
                o.setPatientUid(currentPatientUid);

                o.setManualEntry(manualEntry);
            }
        });

        realm.close();
    }

    /**
     * Adapter for coded readings: a null code is stored as type -1, and manualEntry is always
     * false.
     */
    public static void addObservation(final AsnTypes.Code type, final Calendar timeTaken_final, final List<String> observation, final String currentPatientUid) {
        addObservation(type == null ? -1 : type.value, timeTaken_final, observation, currentPatientUid, false);
    }

    public static class PatientInfoProvider implements PersonResolver {
        private Context context;

        public PatientInfoProvider(Context c) {
            this.context = c;
        }

        @Override
        public PersonRecord lookupPerson(long associationId, AsnTypes.ItemKey deviceResolverMessage) {

            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            Realm realm = Realm.getDefaultInstance();

            String currentPatientUid = sharedPrefs.getString(context.getString(R.string.lni_pref_key_current_patient), "");
            PersonRecord pi = null;
            Patient2 currentlyLoggedInPatient = realm.where(Patient2.class).equalTo("uid", currentPatientUid).findFirst();

            // generatePatientInfo has to run before realm.close(), because a managed Patient2 can
            // no longer be read once its Realm is closed.
            if (currentlyLoggedInPatient != null)
                pi = currentlyLoggedInPatient.generatePatientInfo();

            realm.close();
            return pi;
        }

        public void clear() {

        }
    }
}
