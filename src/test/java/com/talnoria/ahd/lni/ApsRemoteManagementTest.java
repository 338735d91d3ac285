/*
 * Runs the app against a TLS MQTT broker embedded in the test, while the test plays the operator
 * who sends remote commands. The broker admits only the operator's fixed login or logins that the
 * StandInServer recognises; after provisioning, the hub joins and publishes its status. The
 * operator subscribes to every pcha topic, and each payload lands in received under its topic,
 * where await takes it out. Each command goes to a message topic, and its answer is read from the
 * matching response topic. LNI commands carry a 128-byte header before their JSON: lni adds it and
 * reply strips it.
 */
package com.talnoria.ahd.lni;

import static org.junit.Assert.*;

import android.content.Context;
import android.preference.PreferenceManager;

import com.talnoria.ahd.material.controller.PatientJourneyTest;
import com.talnoria.ahd.material.model.AppPreferences;
import com.talnoria.devicefire.R;
import com.talnoria.oilbath.ServiceDeliveryTest;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import device.BloodPressureAgent;
import server.StandInServer;

/** The hub provisions its APS, joins the broker and answers remote management commands. */
@RunWith(RobolectricTestRunner.class)
public class ApsRemoteManagementTest {
    private StandInServer server;
    private Server broker;
    private MqttClient operator;
    /**
     * Holds the latest payload for each topic. The MQTT client's callback thread writes it and the
     * test thread reads it.
     */
    private final Map<String, byte[]> received = new ConcurrentHashMap<>();

    @After
    public void stop() throws Exception {
        if (operator != null && operator.isConnected()) operator.disconnect();
        new PatientJourneyTest().stopService();
        broker.stopServer();
        server.stop();
    }

    private MqttConnectOptions login(String user, String password) throws Exception {
        // Trusts only the certificates in the app's truststore, read from the source tree, so the
        // broker's certificate must chain to one of them. No key managers are passed, so the
        // client presents no certificate of its own.
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("src/main/res/raw/androidtruststore.p12")) {
            trusted.load(in, "changeit".toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, tmf.getTrustManagers(), null);
        MqttConnectOptions options = new MqttConnectOptions();
        options.setSocketFactory(tls.getSocketFactory());
        options.setUserName(user);
        options.setPassword(password.toCharArray());
        return options;
    }

    private byte[] await(String topic) throws InterruptedException {
        // Waits up to 200 × 50 ms, about ten seconds, and returns null on timeout. Removing the
        // entry means a later await on the same topic needs a new message.
        for (int i = 0; i < 200 && !received.containsKey(topic); i++) Thread.sleep(50);
        return received.remove(topic);
    }

    /** An LNI command: the 128-byte header, then its JSON. */
    private static byte[] lni(String json) {
        byte[] body = json.getBytes();
        // Example: a 15-byte JSON gives a 143-byte message. Its first 128 bytes are zero except
        // byte 0, and the JSON starts at offset 128.
        byte[] message = new byte[128 + body.length];
        message[0] = 7;
        System.arraycopy(body, 0, message, 128, body.length);
        return message;
    }

    private static String reply(byte[] message) {
        // Decodes everything after the header. A message shorter than 128 bytes gives a negative
        // length, and the String constructor throws.
        return new String(message, 128, message.length - 128);
    }

    @Test
    public void hubProvisionsJoinsTheBrokerAndAnswersCommands() throws Exception {
        server = ServiceDeliveryTest.startServer();
        int port;
        // Binding to port 0 picks a free port. The socket is closed again so the broker can bind
        // that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Properties config = new Properties();
        config.setProperty("host", "127.0.0.1");
        // Opens only the TLS listener, on the chosen port with the test keystore. Anonymous
        // clients are refused and nothing is persisted.
        config.setProperty("port", "disabled");
        config.setProperty("ssl_port", String.valueOf(port));
        config.setProperty("jks_path", "stubs/server/localhost.p12");
        config.setProperty("key_store_type", "pkcs12");
        config.setProperty("key_store_password", "changeit");
        config.setProperty("key_manager_password", "changeit");
        config.setProperty("allow_anonymous", "false");
        config.setProperty("persistence_enabled", "false");
        broker = new Server();
        // The authenticator accepts the operator's fixed pair or any login the StandInServer
        // recognises. A null password always fails the second branch.
        broker.startServer(new MemoryConfig(config), Collections.emptyList(), null,
                (client, user, password) -> ("operator".equals(user) && "operator-secret".equals(new String(password)))
                        || (password != null && server.isBrokerLogin(user, new String(password))),
                null);
        // The StandInServer learns the broker's URL before firstPatient starts the app.
        server.setBrokerUrl("ssl://localhost:" + port);
        operator = new MqttClient("ssl://localhost:" + port, "operator", new MemoryPersistence());
        operator.connect(login("operator", "operator-secret"));
        // QoS 2 on pcha/# catches the status topic and every response topic.
        operator.subscribe("pcha/#", 2, (topic, message) -> received.put(topic, message.getPayload()));

        Context app = RuntimeEnvironment.getApplication();
        PatientJourneyTest.firstPatient();

        // The hub's status message and the APS state recorded by the StandInServer together show
        // that provisioning and the broker join both worked.
        assertEquals("CONNECTED", new String(await("pcha/status/wan1/ahd1")));
        assertEquals("ENABLED", server.apsStates.get("ahd1"));

        operator.publish("pcha/message/wan1/ahd1/APS-CDC-WAN", new byte[] {1, 2, 3}, 2, false);
        // -127 is the signed form of the byte 0x81, the first byte of the answer to the raw
        // payload.
        assertEquals(-127, await("pcha/response/wan1/ahd1/APS-CDC-WAN")[0]);

        operator.publish("pcha/message/wan1/ahd1/LNI", lni("{\"operation\":1}"), 2, false);
        assertTrue(reply(await("pcha/response/wan1/ahd1/LNI")).contains("\"status\":0"));

        operator.publish("pcha/message/wan1/ahd1/LNI",
                lni("{\"operation\":32,\"payload\":{\"path\":\"ADVANCED\",\"config\":{\"dontRetrieveStoredMeasurements\":true}}}"), 2, false);
        String setReply = reply(await("pcha/response/wan1/ahd1/LNI"));
        assertTrue(setReply, setReply.contains("\"status\":0"));
        // Because true is passed as the default to getBoolean, the assertion holds only if the
        // ADVANCED config actually stored false under that key.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app)
                .getBoolean(app.getString(R.string.lni_pref_key_get_stored_measurements), true));

        // An AHD config without a time zone keeps the one in force
        TimeZone zone = TimeZone.getDefault();
        // The finally block restores the original zone, so the Europe/Berlin setting cannot leak
        // into later tests even when the assertion fails.
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
            operator.publish("pcha/message/wan1/ahd1/LNI",
                    lni("{\"operation\":32,\"payload\":{\"path\":\"AHD\",\"config\":{}}}"), 2, false);
            await("pcha/response/wan1/ahd1/LNI");
            assertEquals("Europe/Berlin", TimeZone.getDefault().getID());
        } finally {
            TimeZone.setDefault(zone);
        }

        // UNPAIR of the device that a TCP agent paired, then the whitelist's SET_CONFIG: each is
        // answered and kept in the settings that the paired-device list and GET_CONFIG read
        BloodPressureAgent agent = new BloodPressureAgent("localhost", 6024);
        agent.measure();
        agent.release();
        AppPreferences store = new AppPreferences(PreferenceManager.getDefaultSharedPreferences(app), app);
        // Polls for up to ten seconds until the TCP agent's pairing appears in the stored device
        // list. Its name becomes the Address that UNPAIR names.
        for (int i = 0; i < 200 && store.getDeviceInformationList().isEmpty(); i++) Thread.sleep(50);
        String device = store.getDeviceInformationList().get(0).getName();
        operator.publish("pcha/message/wan1/ahd1/LNI", lni("{\"operation\":21,\"payload\":{\"Address\":\"" + device + "\"}}"), 2, false);
        assertTrue(reply(await("pcha/response/wan1/ahd1/LNI")).contains("\"status\":0"));
        // A fresh AppPreferences reads the stored settings again, so the empty list shows that
        // UNPAIR persisted the removal.
        assertTrue(new AppPreferences(PreferenceManager.getDefaultSharedPreferences(app), app).getDeviceInformationList().isEmpty());
        operator.publish("pcha/message/wan1/ahd1/LNI",
                lni("{\"operation\":32,\"payload\":{\"path\":\"WHITELIST\",\"config\":{\"enabled\":true,\"devices\":[\"00:07:80:AA:BB:CC\"]}}}"), 2, false);
        assertTrue(reply(await("pcha/response/wan1/ahd1/LNI")).contains("\"status\":0"));
        // GET_CONFIG of WHITELIST must return the device list that the SET_CONFIG above stored.
        operator.publish("pcha/message/wan1/ahd1/LNI", lni("{\"operation\":31,\"payload\":{\"path\":\"WHITELIST\"}}"), 2, false);
        String whitelist = reply(await("pcha/response/wan1/ahd1/LNI"));
        assertTrue(whitelist, whitelist.contains("\"devices\":[\"00:07:80:AA:BB:CC\"]"));

        operator.publish("pcha/message/wan1/ahd1/LNI", lni("{\"operation\":99}"), 2, false);
        // An operation number the hub does not handle is still answered, but with status 2 instead
        // of 0.
        assertTrue(reply(await("pcha/response/wan1/ahd1/LNI")).contains("\"status\":2"));

        try {
            // Logs in as the hub's user with a wrong password. The broker must refuse it with the
            // failed-authentication reason code.
            new MqttClient("ssl://localhost:" + port, "intruder", new MemoryPersistence()).connect(login("ahd1", "wrong"));
            fail("the broker took a wrong credential");
        } catch (MqttException refused) {
            assertEquals(MqttException.REASON_CODE_FAILED_AUTHENTICATION, refused.getReasonCode());
        }
    }
}
