/*
 * Exercises the console activity, its status dots, menu items and the dump viewer under
 * Robolectric, using TCP agents on port 6024 and, in one test, Empatica broadcasts. launchConsole
 * starts the console through the app's launcher entry, and openFirstDump drives the dump viewer's
 * file dialog. The tests start the service through PatientJourneyTest. The teardown stops that
 * service, and it stops the server only when a test started one.
 */
package com.talnoria.oilbath;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.preference.CheckBoxPreference;
import android.database.DatabaseUtils;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;
import android.widget.TextView;
import android.preference.PreferenceManager;
import android.widget.RadioButton;
import android.view.ViewGroup;

import com.talnoria.ahd.hdpadapter.bluetooth.BluetoothUtil;
import com.talnoria.ahd.hdpadapter.btle.BtleCuffTest;
import com.talnoria.ahd.observation.Observation2;
import com.talnoria.ahd.observation.PcdMessageGenerator;
import com.talnoria.ahd.material.controller.PatientJourneyTest;
import com.talnoria.devicefire.R;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import pl.polidea.treeview.TreeViewList;
import server.StandInServer;

import device.BloodPressureAgent;
import device.PulseOximeterAgent;

/** The console, its status dots and menu, and the dump viewer. */
@RunWith(RobolectricTestRunner.class)
public class ConsoleScreensTest {
    private StandInServer server;

    @After
    public void stop() {
        new PatientJourneyTest().stopService();
        if (server != null) {
            server.stop();
        }
    }

    /** Starts the console as the launcher does, from the app's MAIN/LAUNCHER entries that Android resolves. */
    private static MeasurementLogActivity launchConsole() {
        Context app = RuntimeEnvironment.getApplication();
        // Restricting the query to the app's own package keeps other launcher entries out of the
        // loop.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(launch, 0)) {
            if (entry.activityInfo.name.equals(MeasurementLogActivity.class.getName())) {
                // Setting the class name makes the intent explicit, so the activity is built with
                // the same intent the launcher would use.
                launch.setClassName(app, entry.activityInfo.name);
                return Robolectric.buildActivity(MeasurementLogActivity.class, launch).setup().get();
            }
        }
        // Reached when no MAIN/LAUNCHER entry in the app names MeasurementLogActivity.
        throw new AssertionError("no launcher entry for the console");
    }

    /** Opens the first dump of the checked kind that is not a server response and returns the rows shown. */
    private static int openFirstDump(APDUDump viewer) {
        viewer.findViewById(R.id.file_selector).performClick();
        android.app.AlertDialog files = ShadowAlertDialog.getLatestAlertDialog();
        int pick = 0;
        // Walks the dialog's list from the top and skips every label containing "response", so a
        // server response dump is never opened.
        while (files.getListView().getAdapter().getItem(pick).toString().contains("response")) {
            pick++;
        }
        shadowOf(files).clickOnItem(pick);
        // Idling lets the picked file load into the tree before the rows are counted.
        ShadowLooper.idleMainLooper();
        // The count is of visible tree rows, so it drops when nodes collapse.
        return ((TreeViewList) viewer.findViewById(R.id.treeView)).getAdapter().getCount();
    }

    @Test
    public void savedApduAndPcd01DumpsShowAsTrees() throws Exception {
        server = ServiceDeliveryTest.startServer();
        Context app = RuntimeEnvironment.getApplication();
        // Dump saving must be on before the agent connects, or no APDU dump exists for the viewer
        // to open.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.lni_pref_key_save_apdu_dumps), true).commit();
        PatientJourneyTest.firstPatient();
        launchConsole();
        // Port 6024 is the hub's TCP listener for 20601 agents.
        BloodPressureAgent agent = new BloodPressureAgent("localhost", 6024);
        agent.measure();
        agent.release();

        // The hData document arriving means the exchange finished, so its dumps are written.
        ServiceDeliveryTest.await(server.hdataDocuments);

        APDUDump viewer = Robolectric.buildActivity(APDUDump.class).setup().get();
        int rows = openFirstDump(viewer);
        assertTrue(rows > 10);
        // the viewer's own options menu, as its action bar shows it
        assertTrue(shadowOf(viewer).getOptionsMenu().performIdentifierAction(R.string.collapse_nodes, 0));
        // Collapsing hides child rows, so fewer rows than before remain visible.
        assertTrue(((TreeViewList) viewer.findViewById(R.id.treeView)).getAdapter().getCount() < rows);
        ((RadioButton) viewer.findViewById(R.id.pcd01_radio)).setChecked(true);
        assertTrue(openFirstDump(viewer) > 10);

        // The debug options send the canned PCD-01 over SOAP and an hData document
        int soap = server.soapMessages.size(), hdata = server.hdataDocuments.size();
        Robolectric.buildActivity(SelectOptions.class).setup().get().findViewById(R.id.btnSendCannedPCD).performClick();
        Robolectric.buildActivity(SelectOptions.class).setup().get().findViewById(R.id.btn_send_hdata_doc).performClick();
        // Waiting for one more than the counts taken just before makes sure only the messages from
        // these two buttons are counted.
        ServiceDeliveryTest.await(server.soapMessages, soap + 1);
        ServiceDeliveryTest.await(server.hdataDocuments, hdata + 1);
    }

    @Test
    public void consoleShowsAgentsAndOpensEachScreen() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The BLE feature and an enabled adapter give the service a Bluetooth LE adapter, which
        // the end of the test expects to be torn down.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothUtil.getAdapter()).setEnabled(true);
        MeasurementLogActivity console = launchConsole();
        PatientJourneyTest.startService();

        BloodPressureAgent agent = new BloodPressureAgent("localhost", 6024);
        agent.measure();
        // Idling lets the connection reach the console before the dot count is checked, while the
        // agent is still associated.
        ShadowLooper.idleMainLooper();
        assertEquals(1, ((ViewGroup) console.findViewById(R.id.dots)).getChildCount());
        agent.release();

        // The agent's configuration has been stored by now; opening a new database each time reads
        // the current stored rows.
        assertEquals(1, DatabaseUtils.queryNumEntries(new ConfigurationDatabase(app).getReadableDatabase(), "Configurations"));
        assertTrue(console.onOptionsItemSelected(new RoboMenuItem(R.string.clear_configurations)));
        assertEquals(0, DatabaseUtils.queryNumEntries(new ConfigurationDatabase(app).getReadableDatabase(), "Configurations"));

        int[] screens = {R.string.select_specializations, R.string.advanced_settings, R.string.dump_dialog,
                R.string.about_dialog, R.string.select_options, R.string.disconnect_devices, R.string.connect_ble_devices,
                R.string.access_healthlinkexchange, R.string.scan_connect_btle_devices, R.string.cro_menu};
        for (int screen : screens) {
            // The cro_menu item may return false, but it must still start an activity, as the next
            // lines check.
            assertTrue(console.onOptionsItemSelected(new RoboMenuItem(screen)) || screen == R.string.cro_menu);
            Intent intent = shadowOf(console).getNextStartedActivity();
            // The screen's label is the assertion message, so a failure names the menu item that
            // started nothing.
            assertNotNull(console.getString(screen), intent);
            // Each started intent is turned into its activity and set up, so a screen that fails
            // to create itself fails the test.
            android.app.Activity opened = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(android.app.Activity.class), intent).setup().get();
            if (opened instanceof SpecializationsActivity) {
                assertTrue(((CheckBoxPreference) ((SpecializationsActivity) opened).fragment
                        .findPreference(app.getString(R.string.bp_key))).isChecked());
            }
        }

        AboutDialog about = Robolectric.buildActivity(AboutDialog.class).setup().get();
        assertTrue(((TextView) about.findViewById(R.id.joxp_version)).getText().toString().startsWith("Health@Home"));
        SelectOptions options = Robolectric.buildActivity(SelectOptions.class).setup().get();
        // The assertions use opposite defaults: the PCD-01 key must actually be stored as false,
        // while an absent APDU key would also pass.
        options.findViewById(R.id.chkPcd01).performClick();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(app.getString(R.string.lni_pref_key_save_pcd01_dumps), true));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(app.getString(R.string.lni_pref_key_save_apdu_dumps), false));
        options.findViewById(R.id.btn_configs_to_reject).performClick();
        android.app.AlertDialog rejects = ShadowAlertDialog.getLatestAlertDialog();
        ((android.widget.EditText) shadowOf(rejects).getView()).setText("0x5000\n12");
        rejects.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("[20480,12]", PreferenceManager.getDefaultSharedPreferences(app)
                .getString(app.getString(R.string.lni_pref_key_configurations_to_reject), null));

        // Bluetooth turned on, then off, stops the service's Bluetooth adapters
        assertNotNull(BluetoothPanService.instance.getBtleAdapter());
        // A STATE_ON broadcast followed by STATE_TURNING_OFF, each handled on the main looper,
        // must leave the service with no BTLE adapter.
        for (int state : new int[] {BluetoothAdapter.STATE_ON, BluetoothAdapter.STATE_TURNING_OFF}) {
            app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
            ShadowLooper.idleMainLooper();
        }
        assertNull(BluetoothPanService.instance.getBtleAdapter());
    }

    @Test
    public void agentSampleArrayDrawsAWaveform() throws Exception {
        // Built directly rather than through the launcher, since only the waveform list matters
        // here.
        MeasurementLogActivity console = Robolectric.buildActivity(MeasurementLogActivity.class).setup().get();
        PatientJourneyTest.startService();

        PulseOximeterAgent agent = new PulseOximeterAgent("localhost", 6024);
        agent.measure();
        ShadowLooper.idleMainLooper();
        ListView waveforms = console.findViewById(R.id.rtsalist);
        assertEquals(1, waveforms.getChildCount());
        // Takes the first reading of the first entry in the service's measurement specs; it holds
        // ten samples, the last near 90.2.
        Reading pleth = BluetoothPanService.instance.getMeasurementSpecs().firstEntry().getValue()[0];
        assertEquals(10, pleth.getValues().length);
        assertEquals(90.2, pleth.getValues()[9], 0.1);
        agent.release();
    }

    /** An Empatica's device information, temperature and accelerometer broadcasts reach the service. */
    @Test
    public void empaticaBroadcastsGiveReadingsAndAWaveform() throws Exception {
        PatientJourneyTest.firstPatient();
        MeasurementLogActivity console = Robolectric.buildActivity(MeasurementLogActivity.class).setup().get();
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        // DEV_INFO gives the device its address and identity before any readings arrive.
        broadcasts.sendBroadcast(new Intent(EmpaticaBroadcastReceiver.ACTION).putExtra("TYPE", "DEV_INFO")
                .putExtra("BT_ADDRESS", "00:07:80:AA:BB:CC").putExtra("MANUFACTURER_NAME", "Empatica")
                .putExtra("MODEL_NUMBER", "E4").putExtra("SERIAL_NUMBER", "A01234"));
        for (int i = 0; i < 4; i++) {
            broadcasts.sendBroadcast(new Intent(EmpaticaBroadcastReceiver.ACTION).putExtra("TYPE", "TEMP").putExtra("VALUE", 33.5f));
        }
        for (int i = 0; i < 32; i++) {
            broadcasts.sendBroadcast(new Intent(EmpaticaBroadcastReceiver.ACTION).putExtra("TYPE", "ACCEL")
                    .putExtra("VALUE_X", i).putExtra("VALUE_Y", -i).putExtra("VALUE_Z", 64));
        }
        ShadowLooper.idleMainLooper();

        assertEquals(1, ((ViewGroup) console.findViewById(R.id.dots)).getChildCount());
        // Expected id from the Bluetooth address by the EUI-48 to EUI-64 rule: 00:07:80 then FFFE
        // then AA:BB:CC.
        long systemId = 0x000780FFFEAABBCCL;
        assertEquals("E4", PcdMessageGenerator.getPerson(systemId).getModelNumber());
        List<Observation2> pending = PcdMessageGenerator.getPending(systemId);
        assertEquals(4, pending.size());
        // 33.5 is exact as a float, so the four temperatures compare equal as doubles.
        assertEquals(Collections.nCopies(4, 33.5), pending.get(0).getDoubleList());
        // The second pending observation holds the 32 accelerometer samples.
        assertEquals(32, pending.get(1).getDoubleList().size());
        assertEquals(Long.valueOf(31250), pending.get(1).getBaseMillis());
        assertTrue(BtleCuffTest.shown().contains("Body temp"));
    }
}
