package com.talnoria.ahd.usb;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.talnoria.ahd.material.controller.PatientJourneyTest;
import com.talnoria.oilbath.ServiceDeliveryTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import device.BloodPressureAgent;
import server.StandInServer;

/** Over USB PHDC, a blood pressure agent on a class 0x0F interface reaches the manager. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbAgentTest.PhdcLink.class)
public class UsbAgentTest {
    /** The agent's end of the bulk endpoints: IN reads what the agent wrote, OUT goes to the agent. */
    @Implements(UsbDeviceConnection.class)
    public static class PhdcLink {
        /**
         * Static so that whichever shadow instance backs the app's connection sees the pipes the
         * test wires up before the attach broadcast.
         */
        static PipedInputStream fromAgent;
        static PipedOutputStream toAgent;

        @Implementation
        protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
            return true;
        }

        @Implementation
        protected boolean releaseInterface(UsbInterface usbInterface) {
            return true;
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) throws Exception {
            // An OUT transfer is the manager writing to the agent, so the bytes go into the
            // agent's input pipe and the full length is reported as sent.
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                toAgent.write(buffer, 0, length);
                // Flushing wakes the agent, which is blocked in readFully on the other end of the
                // pipe.
                toAgent.flush();
                return length;
            }
            // An IN transfer polls up to 10 times, 10 ms apart (about 100 ms in all), for the
            // agent to have written something.
            for (int wait = 0; wait < 10 && fromAgent.available() == 0; wait++) {
                Thread.sleep(10);
            }
            // With nothing waiting it returns -1, as a transfer that got no data; otherwise it
            // returns a short read of at most length bytes, limited to what is already buffered.
            return fromAgent.available() == 0 ? -1 : fromAgent.read(buffer, 0, Math.min(length, fromAgent.available()));
        }
    }

    private StandInServer server;

    /**
     * Stops the service and the server after each run so the next test starts without a listener
     * or a running service.
     */
    @After
    public void stop() {
        new PatientJourneyTest().stopService();
        server.stop();
    }

    @Test
    public void usbAgentAssociatesReportsAndReleases() throws Exception {
        server = ServiceDeliveryTest.startServer();
        Context app = RuntimeEnvironment.getApplication();
        // Without the USB host feature the app would have no reason to handle the attached cuff.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        PatientJourneyTest.firstPatient();

        // Interface class 0x0F is the one the agent is matched on; id, alternate setting, subclass
        // and protocol are all 0.
        UsbInterface phdc = new UsbInterface(0, 0, "PHDC", 0x0F, 0, 0);
        // Address 0x81 has bit 7 set, so getDirection gives IN; 0x01 gives OUT. Both are bulk
        // endpoints with 64-byte packets.
        phdc.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "BP", 0, 50);
        configuration.setInterfaces(new Parcelable[] {phdc});
        UsbDevice cuff = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 0, 0, 0, "Acme", "BP-1", "1.0",
                new UsbConfiguration[] {configuration}, "1", false, false, false, false, false)
                .build(new android.hardware.usb.IUsbSerialReader.Default());
        // Two pipes cross over: whatever the agent writes to agentOut is read by IN transfers, and
        // OUT transfers write into agentIn, which the agent reads.
        PipedOutputStream agentOut = new PipedOutputStream();
        PhdcLink.fromAgent = new PipedInputStream(agentOut, 4096);
        PipedInputStream agentIn = new PipedInputStream(4096);
        PhdcLink.toAgent = new PipedOutputStream(agentIn);
        BloodPressureAgent agent = new BloodPressureAgent(agentIn, agentOut);
        UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        // The true flag grants permission for the device, so the app can open it without a
        // permission request.
        shadowOf(usb).addOrUpdateUsbDevice(cuff, true);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, cuff));
        // Idling lets the attach receiver run and open the connection before the agent starts
        // writing.
        ShadowLooper.idleMainLooper();

        agent.measure();
        agent.release();
        ServiceDeliveryTest.await(server.hdataDocuments);
        // The agent's association carries system id 1122334455667788, so that id reaching the
        // hData document shows the reading went the whole way.
        assertTrue(server.hdataDocuments.get(0).contains("1122334455667788"));
    }
}
