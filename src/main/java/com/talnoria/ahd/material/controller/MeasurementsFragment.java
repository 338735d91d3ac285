/*
 * Lists the current patient's stored observations. onCreate opens the default Realm, and
 * onCreateView reads the current patient id from default shared preferences. It then queries the
 * matching Observation2 rows and hands the live result to a MeasurementsAdapter on a reversed
 * linear layout. updateAdapter swaps in another patient's rows and needs onCreateView to have
 * created the adapter first. onDetach closes the Realm.
 */
package com.talnoria.ahd.material.controller;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talnoria.ahd.material.model.Observation2;
import com.talnoria.devicefire.R;

import io.realm.OrderedRealmCollection;
import io.realm.Realm;

public class MeasurementsFragment extends Fragment {
    private Realm realm;
    private RecyclerView recyclerView;
    private MeasurementsAdapter adapter;

    /**
     * Matches patientUid exactly. An empty id finds the rows stored with "", which is what
     * ManualEntryFragment writes when no patient is selected.
     */
    private OrderedRealmCollection<Observation2> queryMeasurements(String patientUid) {
        return realm.where(Observation2.class)
                .equalTo("patientUid",patientUid)
                .findAll();
    }

    public void updateAdapter(String patientUid) {
        Log.v("MeasurementsFragment", "updateAdapter() called with: patientUid = [" + patientUid + "]");
        adapter.updateData(queryMeasurements(patientUid));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Log.v("MeasurementsFragment", "onCreate() called with: savedInstanceState = [" + savedInstanceState + "]");
        super.onCreate(savedInstanceState);

        realm = Realm.getDefaultInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v("MeasurementsFragment", "onCreateView() called with: inflater = [" + inflater + "], container = [" + container + "], savedInstanceState = [" + savedInstanceState + "]");

        recyclerView = (RecyclerView) inflater.inflate(R.layout.mat_measurement_list, container, false);

        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        // The reversed layout puts the collection's last element first, and stacking from the end
        // keeps the content anchored at the top.
        llm.setReverseLayout(true);
        llm.setStackFromEnd(true);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String patientUid = prefs.getString(getString(R.string.lni_pref_key_current_patient),"");
        // An empty id is only logged, and the query still runs with "".
        if (patientUid.isEmpty()) {
            Log.d("MeasurementsFragment", "onCreateView: rip");
        }
        recyclerView.setLayoutManager(llm);

        // The RecyclerView is passed in so the adapter can scroll it when new rows arrive.
        adapter = new MeasurementsAdapter(getActivity(),queryMeasurements(patientUid),recyclerView);
        recyclerView.setAdapter(adapter);
        return recyclerView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Closes the Realm opened in onCreate, which the adapter's live results belong to.
        realm.close();
    }
}
