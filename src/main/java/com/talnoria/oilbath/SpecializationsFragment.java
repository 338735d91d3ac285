package com.talnoria.oilbath;

import com.talnoria.ahd.asn.AsnTypes;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talnoria.devicefire.R;

import java.util.List;

public class SpecializationsFragment extends PreferenceFragment {
    Activity activity;

    /**
     * Update the specified checkbox to indicate whether the given spec or type code is in the given
     * list of enabled codes. Does nothing if no checkbox is found by the given resource id.
     */
    public void updateCheckbox(int resId, AsnTypes.Code specOrTypeCode, List<AsnTypes.Code> enabledCodes) {
        // The string resource serves as the preference key. The cast throws if that preference is
        // not a CheckBoxPreference.
        CheckBoxPreference checkBox = (CheckBoxPreference) findPreference(getString(resId));
        if(null != checkBox) {
            // Membership is decided by AsnTypes.Code equality, through indexOf.
            checkBox.setChecked(-1 != enabledCodes.indexOf(specOrTypeCode));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // When the fragment is attached to any other context, activity stays null.
        if(context instanceof SpecializationsActivity) {
            this.activity = (SpecializationsActivity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every checkbox that updateCheckbox can find must come from this XML.
        addPreferencesFromResource(R.xml.pref_specializations);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater,container,savedInstanceState);
    }

}
