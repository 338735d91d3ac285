/*
 * Drives the app through the screens a user would see, using Robolectric controllers instead of a
 * device. launch resolves the launcher activity from the package manager. firstPatient completes
 * the setup form and opens the main screen, then startService creates and binds the service that
 * screen started, keeping its controller in the static panService. Other test classes call
 * firstPatient to reach a running service and stopService to tear it down, so panService is shared
 * and must be cleared after each test. Each click is followed by idling the main looper so posted
 * work runs before the next check.
 */
package com.talnoria.ahd.material.controller;

import static org.junit.Assert.*;

import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.talnoria.ahd.material.model.Patient2;
import com.talnoria.ahd.material.view.ManualItemView;
import com.talnoria.oilbath.BluetoothPanService;
import com.talnoria.devicefire.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/** A new user starts the app from the launcher, adds patients, enters readings, changes settings. */
@RunWith(RobolectricTestRunner.class)
public class PatientJourneyTest {

    /**
     * Static so other test classes can reach the service that firstPatient started. It is null
     * when no service is running.
     */
    public static ServiceController<BluetoothPanService> panService;

    @After
    public void stopService() {
        // Nulling the field turns a second call into a no-op, for example one from another class's
        // @After after this one has already run.
        if (panService != null) {
            panService.destroy();
            panService = null;
        }
    }

    /**
     * Throws if no view has this id or if the view is not an EditText.
     */
    static void fill(android.app.Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Starts the launcher activity as Android does and lets its splash resolve. */
    static android.app.Activity launch() throws Exception {
        // Asks the package manager for the app's launch intent, so the test starts whichever
        // activity the manifest marks as the launcher.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.talnoria.devicefire");
        // setup takes the activity through create, start and resume.
        android.app.Activity activity = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(android.app.Activity.class), launcher).setup().get();
        // Runs main-looper work due within the next two seconds, so a delayed splash transition
        // has finished when launch returns.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        return activity;
    }

    /** Saves the first patient from the setup screen and opens the main screen it starts. */
    public static MainActivity firstPatient() throws Exception {
        android.app.Activity login = launch();
        fill(login, R.id.patient_given_name, "Ada");
        fill(login, R.id.patient_family_name, "Lovelace");
        fill(login, R.id.patient_id, "1815");
        fill(login, R.id.patient_authority_id, "Clinic");
        fill(login, R.id.patient_authority_type, "Patient internal identifier");
        fill(login, R.id.account_name, "account");
        fill(login, R.id.account_password, "secret");
        fill(login, R.id.program_name, "program");
        fill(login, R.id.business_partner_name, "partner");
        // Saving starts the main activity. Idling lets the click's posted work run before its
        // intent is read.
        login.findViewById(R.id.add_user_button).performClick();
        ShadowLooper.idleMainLooper();
        Intent main = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The main activity must be built from the captured intent, because the shadow only
        // records the start and does not perform it.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // Must come after the main activity's setup, because startService reads the service intent
        // that this activity started.
        startService();
        return activity;
    }

    /** Creates the service that an activity started, as Android would, and lets activities bind to it. */
    public static void startService() {
        // Takes the next service start recorded on the application. If no service was started,
        // this is null and the next line throws.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Creates the service and delivers one start command with flags 0 and start id 1.
        panService = Robolectric.buildService(BluetoothPanService.class, service).create().startCommand(0, 1);
        // Registers the service's binder for its component, so later bindService calls from
        // activities connect to this instance.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                service.getComponent(), panService.get().onBind(service));
    }

    static void select(MainActivity main, int itemId) {
        android.support.design.widget.NavigationView drawer = (android.support.design.widget.NavigationView) main.findViewById(R.id.nav_view);
        // Clicks the drawer header, then calls the navigation handler directly with the menu item
        // instead of tapping the item.
        drawer.getHeaderView(0).performClick();
        MenuItem item = drawer.getMenu().findItem(itemId);
        main.onNavigationItemSelected(item);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void newUserSetsUpPatientsAndEntersReadings() throws Exception {
        android.app.Activity login = launch();
        assertTrue(login instanceof LoginActivity);
        login.findViewById(R.id.add_user_button).performClick();
        // With the form empty, saving puts an error on the given-name field and starts no
        // activity.
        assertNotNull(((EditText) login.findViewById(R.id.patient_given_name)).getError());
        assertNull(shadowOf(login).getNextStartedActivity());

        // firstPatient launches a fresh login activity, separate from the one checked above.
        MainActivity main = firstPatient();
        assertEquals("Ada Lovelace", ((TextView) main.findViewById(R.id.user_name)).getText().toString());

        select(main, R.id.add_user);
        fill(main, R.id.patient_given_name, "Charles");
        fill(main, R.id.patient_family_name, "Babbage");
        fill(main, R.id.patient_id, "1791");
        fill(main, R.id.patient_authority_id, "Clinic");
        fill(main, R.id.patient_authority_type, "Medical record number");
        ((Switch) main.findViewById(R.id.current_patient)).setChecked(true);
        // With current_patient checked, saving makes the new patient the one shown, so the header
        // name changes.
        main.findViewById(R.id.add_user_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Charles Babbage", ((TextView) main.findViewById(R.id.user_name)).getText().toString());

        main.findViewById(R.id.fam_add_measurement).performClick();
        ShadowLooper.idleMainLooper();
        // The four values go into the four manual fields in order. Saving them must add exactly
        // one row to the list.
        String[] bp = {"120", "80", "93", "61"};
        int[] fields = {R.id.measurement1, R.id.measurement2, R.id.measurement3, R.id.measurement4};
        for (int i = 0; i < 4; i++) {
            ((ManualItemView) main.findViewById(fields[i])).setText(bp[i]);
        }
        main.findViewById(R.id.manual_entry_button).performClick();
        ShadowLooper.idleMainLooper();
        // The list is read as the first child of its container.
        RecyclerView list = (RecyclerView) ((android.view.ViewGroup) main.findViewById(R.id.recycler_view_container)).getChildAt(0);
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void skipSavesADefaultPatientWhoseTypeSurvivesAnEdit() throws Exception {
        android.app.Activity login = launch();
        login.findViewById(R.id.skip_button).performClick();
        ShadowLooper.idleMainLooper();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        assertEquals("Default Patient", ((TextView) main.findViewById(R.id.user_name)).getText().toString());
        // Launching again after the skip forwards straight to MainActivity instead of staying on
        // the setup screen.
        Intent next = shadowOf(launch()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        select(main, R.id.manage_users);
        assertEquals("Patient internal identifier",
                ((EditText) main.findViewById(R.id.patient_authority_type)).getText().toString());
        fill(main, R.id.patient_given_name, "Edited");
        main.findViewById(R.id.add_user_button).performClick();
        ShadowLooper.idleMainLooper();
        // Reads the stored patient from the default Realm. The first name took the edit, while the
        // authority type kept the stored code PI behind the displayed label.
        Patient2 patient = io.realm.Realm.getDefaultInstance().where(Patient2.class).findFirst();
        assertEquals("Edited", patient.getFirstName());
        assertEquals("PI", patient.getAssigningAuthorityType());
    }

    static PreferenceFragment page(android.app.Activity settings) {
        // Assumes the page's fragment is the first one the fragment manager holds.
        return (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
    }

    @Test
    public void settingsPagesOpenAndKeepChanges() throws Exception {
        String[] pages = {"Basic", "Debug", "Misc", "Hdata", "Fhir", "Soap"};
        for (String page : pages) {
            // Builds the nested class's binary name, such as
            // SettingsActivity$FhirSettingsFragment, which the activity opens from the extra.
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)
                    .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsActivity.class.getName() + "$" + page + "SettingsFragment");
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
            PreferenceFragment fragment = page(settings);
            assertNotNull(page, fragment);
            assertTrue(page, fragment.getPreferenceScreen().getPreferenceCount() > 0);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsActivity.FhirSettingsFragment.class.getName());
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        String key = controller.get().getString(R.string.fhir_base_url_key);
        EditTextPreference url = (EditTextPreference) page(controller.get()).findPreference(key);
        url.setText("https://localhost:9443/fhir");
        // Recreating the activity builds a new fragment, so the value read back must come from the
        // stored preference.
        controller.recreate();
        EditTextPreference again = (EditTextPreference) page(controller.get()).findPreference(key);
        assertEquals("https://localhost:9443/fhir", again.getText());
    }
}
