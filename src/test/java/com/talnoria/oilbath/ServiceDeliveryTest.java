/*
 * Runs a TCP blood pressure agent against the app while a StandInServer collects what the app
 * delivers. The server receives hData documents, PCD-01 SOAP messages, SAML-secured messages and
 * FHIR bundles, and pointAt writes the settings that point the app at it. The other test classes
 * share startServer and await, and await polls while idling the main looper. The first test also
 * checks the stored device list, the shown reading and a manual entry. The second test switches
 * the security modes and expects no FHIR bundle after a wrong password.
 */
package com.talnoria.oilbath;

import static org.junit.Assert.*;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.preference.PreferenceManager;

import com.talnoria.ahd.material.controller.MainActivity;
import com.talnoria.ahd.material.model.AppPreferences;
import com.talnoria.ahd.material.controller.PatientJourneyTest;
import com.talnoria.ahd.material.view.ManualItemView;
import com.talnoria.devicefire.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import device.BloodPressureAgent;
import server.StandInServer;

/** Through the service, a TCP agent's reading is shown and sent on as PCD-01 and FHIR. */
@RunWith(RobolectricTestRunner.class)
public class ServiceDeliveryTest {
    private StandInServer server;

    @After
    public void stop() {
        new PatientJourneyTest().stopService();
        server.stop();
    }

    /**
     * Points hData and FHIR at the server's HTTPS base with OAuth, and PCD-01 at its plain HTTP
     * base without security. These credentials match the ones startServer gives the server, so the
     * logins succeed.
     */
    private static void pointAt(StandInServer server) {
        Context app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.hdata_url_key), server.httpsBase() + "/hdata")
                .putString(app.getString(R.string.hdata_security_key), "HdataSecure")
                .putBoolean(app.getString(R.string.send_to_hdata_key), true)
                .putString(app.getString(R.string.hdata_oauth_user_key), "ahd-user")
                .putString(app.getString(R.string.hdata_oauth_pass_key), "ahd-password")
                .putString(app.getString(R.string.wan_url_key), server.httpBase() + "/pcd")
                .putString(app.getString(R.string.security_key), "Unsecure")
                .putBoolean(app.getString(R.string.send_fhir_key), true)
                .putString(app.getString(R.string.fhir_base_url_key), server.httpsBase() + "/fhir")
                .putBoolean(app.getString(R.string.fhir_oauth_enabled_key), true)
                .putString(app.getString(R.string.fhir_oauth_url_key), server.httpsBase() + "/oauth/token")
                .putString(app.getString(R.string.fhir_oauth_user_key), "ahd-user")
                .putString(app.getString(R.string.fhir_oauth_pass_key), "ahd-password")
                .commit();
    }

    /** A stand-in server on loopback, with the app's settings pointing at it. */
    public static StandInServer startServer() throws Exception {
        // The server takes its keystore and the same user and password that pointAt writes into
        // the settings.
        StandInServer server = new StandInServer("stubs/server/localhost.p12", "ahd-user", "ahd-password");
        pointAt(server);
        return server;
    }

    /**
     * Waits for at least one item.
     */
    public static void await(java.util.List<?> received) throws InterruptedException {
        await(received, 1);
    }

    /** Waits, running the main looper, until the server has received this many items. */
    static void await(java.util.List<?> received, int count) throws InterruptedException {
        // Up to 200 rounds of 50 ms (about 10 s). Each round idles the main looper so main-thread
        // callbacks that deliver messages can run.
        for (int i = 0; i < 200 && received.size() < count; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // At least count items must have arrived, so extra deliveries still pass and a timeout
        // fails here.
        assertTrue(received.size() >= count);
    }

    @Test
    public void tcpAgentReadingIsShownAndDelivered() throws Exception {
        server = startServer();
        // The returned activity is used below for the list and the manual entry.
        MainActivity main = PatientJourneyTest.firstPatient();

        BloodPressureAgent agent = new BloodPressureAgent("localhost", 6024);
        agent.measure();
        agent.release();

        await(server.hdataDocuments);
        await(server.soapMessages);
        await(server.fhirBundles);
        // 120 is the agent's systolic value, shown between HL7 field separators.
        assertTrue(server.hdataDocuments.get(0).contains("|120|"));
        // The name appears in HL7 family^given form in the SOAP message.
        assertTrue(server.soapMessages.get(0).contains("Lovelace^Ada"));
        assertTrue(server.fhirBundles.get(0).toString().contains("Lovelace"));
        Context app = RuntimeEnvironment.getApplication();
        assertEquals(1, new AppPreferences(PreferenceManager.getDefaultSharedPreferences(app), app)
                .getDeviceInformationList().size());
        // Idling lets the list take the new reading before its items are counted.
        ShadowLooper.idleMainLooper();
        RecyclerView list = (RecyclerView) ((ViewGroup) main.findViewById(R.id.recycler_view_container)).getChildAt(0);
        assertEquals(1, list.getAdapter().getItemCount());

        main.findViewById(R.id.fam_add_measurement).performClick();
        ShadowLooper.idleMainLooper();
        int[] fields = {R.id.measurement1, R.id.measurement2, R.id.measurement3, R.id.measurement4};
        // All four manual fields get 111 before the entry is submitted.
        for (int field : fields) {
            ((ManualItemView) main.findViewById(field)).setText("111");
        }
        main.findViewById(R.id.manual_entry_button).performClick();
        // The manual entry is the second hData document, after the agent's.
        await(server.hdataDocuments, 2);
        // The systolic code line must carry the manual value 111 with three decimals.
        assertTrue(server.hdataDocuments.get(1).contains("150021^MDC_PRESS_BLD_NONINV_SYS^MDC|1.0.1.1|111.000|"));
    }

    /** The other modes: SOAP with a SAML token from the STS, hData without OAuth, a refused FHIR login. */
    @Test
    public void securedSoapPlainHdataAndRefusedLogin() throws Exception {
        server = startServer();
        Context app = RuntimeEnvironment.getApplication();
        // Overrides part of what pointAt wrote: PCD-01 uses SAML over HTTPS with a token from the
        // STS, hData drops OAuth, and the FHIR password is wrong.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.security_key), "SecureWithSAML")
                .putString(app.getString(R.string.wan_url_key), server.httpsBase() + "/pcd")
                .putString(app.getString(R.string.wan_sts_url_key), server.httpsBase() + "/sts")
                .putString(app.getString(R.string.hdata_security_key), "HdataSecureNoOauth")
                .putString(app.getString(R.string.fhir_oauth_pass_key), "wrong")
                .commit();
        PatientJourneyTest.firstPatient();

        BloodPressureAgent agent = new BloodPressureAgent("localhost", 6024);
        agent.measure();
        agent.release();

        await(server.samlMessages);
        await(server.hdataDocuments);
        assertTrue(server.samlMessages.get(0).contains("|120|"));
        // FHIR delivery has no item to wait for, so a fixed 500 ms pause gives it time to fail
        // before the empty check.
        Thread.sleep(500);
        assertTrue(server.fhirBundles.isEmpty());
    }
}
