/*
 * Decides at start-up whether a current patient is stored and routes to the right screen. It reads
 * the patient uid from default shared preferences and looks it up in the Realm database, then
 * either jumps to MainActivity or shows AddModifyPatientFragment as a login form. On a fresh start
 * the background fades in before that decision; on recreation the decision runs at once and the
 * fragment gets back the state that onSaveInstanceState stored under its class name. The fragment
 * reports back through onPatientSaved, which stores the uid, and onFormCompleted, which leaves for
 * MainActivity.
 */
package com.talnoria.ahd.material.controller;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.talnoria.ahd.material.model.Patient2;
import com.talnoria.devicefire.R;

import io.realm.Realm;

/**
 * The login/splash screen. When no current patient is stored, this activity will present a login screen.
 *
 * After login, this activity launches MainActivity.
 *
 */
public class LoginActivity extends AppCompatActivity implements AddModifyPatientFragment.FragmentInteractionListener {
    private static final String TAG = "LoginActivity";

    /**
     * Resolve which "start up" screen to show.
     */
    private void resolveStartScreen(Bundle savedInstanceState) {
        // A missing preference yields the empty string, which the check below treats the same as
        // no patient found.
        String currentPatientUid = PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.lni_pref_key_current_patient), "");
        Realm databaseConnection = Realm.getDefaultInstance();
        Patient2 currentPatient = databaseConnection.where(Patient2.class).equalTo("uid", currentPatientUid).findFirst();

        Log.v(TAG, "onCreate: currentPatientUid = [" + currentPatientUid + "] currentPatient = [" + (currentPatient == null ? "" : (currentPatient + "]")));

        // The Realm instance is closed straight after the query, so currentPatient is only
        // compared to null from here on.
        databaseConnection.close();

        if (currentPatient == null || currentPatientUid.isEmpty()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            Window window = getWindow();
            // Color the status bar.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // getColor(int, Theme) exists only from API 23 (M), so older devices use the
            // single-argument form.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
            } else {
                window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark, getTheme()));
            }

            // Show the login view
            findViewById(R.id.login_view).setVisibility(View.VISIBLE);

            Fragment.SavedState savedLoginState;
            if (savedInstanceState != null)
                savedLoginState = savedInstanceState.getParcelable(AddModifyPatientFragment.class.getName());
            else savedLoginState = null;

            // Insert the login fragment
            AddModifyPatientFragment fragment = AddModifyPatientFragment.newInstance(null);
            // Must be set before the fragment is added; a null state gives a blank form.
            fragment.setInitialSavedState(savedLoginState);
            getSupportFragmentManager().beginTransaction().replace(R.id.login_fragment_container, fragment).commit();
        }
        else {
            launchMain2();
        }
    }

    private void launchMain2() {
        Log.v(TAG, "launchMain() called with: ");
        // Having found an active patient, launch the main activity
        Intent intent = new Intent(this, MainActivity.class);
        // NEW_TASK with CLEAR_TASK wipes the current task so MainActivity becomes its root.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finishAndRemoveTask(); // Don't allow the user to come back to the login screen
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_launch_screen);

        // The fade-in runs only on first creation; a recreated activity, such as after rotation,
        // resolves the screen without animating again.
        if (savedInstanceState == null) {
            View background = findViewById(R.id.background_view);

            background.animate().alpha(1).setStartDelay(0).setDuration(700).withEndAction(
                    new Runnable() {
                        @Override
                        public void run() {
                            // With a delay of 0 the call is queued on the main thread and runs
                            // after the animation end action has returned, not inside it.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // A first creation has no saved fragment state to restore, so
                                    // null is passed.
                                    resolveStartScreen(null);
                                }
                            }, 0);
                        }
                    }
            );
        } else {
            resolveStartScreen(savedInstanceState);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Preserve the state of the login fragment.
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment currentFrag = fragmentManager.findFragmentById(R.id.login_fragment_container);
        // No fragment sits in the container when MainActivity was launched instead, so null is
        // stored and later read back as no saved state.
        Fragment.SavedState savedState = currentFrag == null ? null : fragmentManager.saveFragmentInstanceState(currentFrag);

        outState.putParcelable(AddModifyPatientFragment.class.getName(), savedState);
    }

    @Override
    public void onFormCompleted() {
        // The log text names a different method than this one.
        Log.d(TAG, "addModifyPatient() called.");
        // Hide the keyboard before leaving.
        InputMethodHelper.hideKeyboard(this);

        // Launch the main activity
        launchMain2();
    }

    @Override
    public void onPatientSaved(String uid) {
        Log.v(TAG, "setCurrentPatient() called with: uid = [" + uid + "]");
        // apply() writes in the background; the uid is what the lookup in resolveStartScreen finds
        // on the next launch.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString(getString(R.string.lni_pref_key_current_patient), uid).apply();
    }
}
