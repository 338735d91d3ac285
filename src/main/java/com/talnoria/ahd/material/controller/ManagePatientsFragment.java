/*
 * Lists every stored Patient2 in a spinner and shows an AddModifyPatientFragment for the selected
 * one in a child container. onCreateView opens a Realm, queries all patients and hands the results
 * to PatientSpinnerAdapter; onDestroyView closes that Realm. Selecting a patient replaces the
 * child fragment, tagged with the patient's uid, unless a fragment with that tag already exists.
 * Options menu items stay hidden while this fragment is shown.
 */
package com.talnoria.ahd.material.controller;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.talnoria.ahd.material.model.Patient2;
import com.talnoria.devicefire.R;

import io.realm.OrderedRealmCollection;
import io.realm.Realm;
import io.realm.RealmBaseAdapter;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link ManagePatientsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ManagePatientsFragment extends Fragment {

    /**
     * Opened in onCreateView and closed and nulled in onDestroyView; the results that back the
     * spinner adapter come from this instance.
     */
    private Realm realm;

    public static ManagePatientsFragment newInstance() {
        return new ManagePatientsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required so that onPrepareOptionsMenu is called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_manage_patients, container, false);

        final Spinner patientSelect = (Spinner) view.findViewById(R.id.patient_select);
        realm = Realm.getDefaultInstance();
        // Every Patient2 in the store, in query order; the spinner position indexes this
        // collection.
        final OrderedRealmCollection<Patient2> patients =
                realm.where(Patient2.class).findAll();

        Log.d("ManagePatientsFragment", "onCreateView() called with: inflater = [" + inflater + "], patients = [" + patients + "], patients.size() = [" + patients.size() + "]");
        patientSelect.setAdapter(new PatientSpinnerAdapter(getActivity(), patients));
        patientSelect.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                Log.d("ManagePatientsFragment", "onItemSelected() called with: patientSelect.getSelectedItem() = [" + adapterView.getSelectedItem() + "]");
                FragmentManager fragmentManager = getChildFragmentManager();
                Patient2 patient = (Patient2) adapterView.getSelectedItem();
                // The uid tag stops a second form for the same patient from being added. When one
                // exists, this branch only logs the child fragments.
                if ( fragmentManager.findFragmentByTag(patient.getUid()) == null) {
                    // replace removes the form of the previously selected patient from the
                    // container.
                    fragmentManager.beginTransaction().replace(R.id.fragment_container,
                            AddModifyPatientFragment.newInstance(patient), patient.getUid()).commit();
                } else {
                    for (Fragment fragment : getChildFragmentManager().getFragments()) {
                        Log.d("ManagePatientsFragment", "OH GOD, WHADYA DO - fragment =[" + fragment + "]" +
                                "patient.getGivenName() = [" + patient.getFirstName() + "]");
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The null check lets this run safely after the Realm has already been closed.
        if (realm != null) {
            realm.close();
            realm = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d("ManagePatientsFragment", "onOptionsItemSelected() called with: item = [" + item + "]");
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Hide all the buttons
        for (int i = 0; i< menu.size(); i++) {
            menu.getItem(i).setVisible(false);
        }
    }

    /**
     * Keeps its own reference to the collection for the two view methods; the inflater comes from
     * RealmBaseAdapter.
     */
    private class PatientSpinnerAdapter extends RealmBaseAdapter<Patient2> implements SpinnerAdapter {
        OrderedRealmCollection<Patient2> patients;

        PatientSpinnerAdapter(Context context, OrderedRealmCollection<Patient2> patients) {
            super(context, patients);
            this.patients = patients;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            TextView textView;
            // A reused view must contain android.R.id.text1. The TextView itself is returned
            // either way.
            if (convertView != null) {
                textView = (TextView) convertView.findViewById(android.R.id.text1);
            } else {
                View view = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
                textView = (TextView) view.findViewById(android.R.id.text1);
            }
            // The text comes from Patient2.toString; drop-down rows use 16 sp here, against 20 sp
            // for the closed spinner below.
            textView.setText(patients.get(position).toString());
            textView.setTextSize(16);
            return textView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView textView;
            // Same reuse rule as getDropDownView, but with the spinner's plain item layout for the
            // selected entry.
            if (convertView != null) {
                textView = (TextView) convertView.findViewById(android.R.id.text1);
            } else {
                View view = inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
                textView = (TextView) view.findViewById(android.R.id.text1);
            }
            textView.setText(patients.get(position).toString());
            textView.setTextSize(20);
            return textView;
        }
    }
}
