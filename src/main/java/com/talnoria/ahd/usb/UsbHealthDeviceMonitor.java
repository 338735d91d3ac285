/*
 * Watches USB attach, detach and permission-result broadcasts. For a device with a class 15
 * interface carrying bulk IN and OUT endpoints, it starts one UsbTransport, wraps it in a
 * UsbNexusLink and hands that to the ConnectionFactory. The reader field holds the single active
 * transport; while it is set, further devices are ignored, and only detaching activeDevice stops
 * it and closes its sink. setDataSink must be called before any device attaches, because
 * startNexus calls the factory without a null check. When permission is missing on attach it is
 * requested, and the flow resumes when the permission broadcast arrives.
 */
package com.talnoria.ahd.usb;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.talnoria.ahd.transport.Connection;
import com.talnoria.ahd.transport.ConnectionFactory;

/**
 * Monitors connecting and disconnecting USB health devices. Checks that they contain the healthcare interface
 * with bulk IN and OUT endpoints and starts a transport for them.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class UsbHealthDeviceMonitor {
    private static final String logTag = UsbHealthDeviceMonitor.class.getName();
    /**
     * Used both in the intent filter and in the PendingIntent from ensurePermission, so the
     * permission answer comes back to this receiver.
     */
    private final String usbPermissionAction = "com.talnoria.ahd.oxp.transport.USB_PERMISSION";
    BroadcastReceiver usbReceiver;
    /**
     * Static, so all instances share it and the latest constructor call sets it; transports and
     * toasts use it.
     */
    private static Context appContext = null;
    private UsbDeviceInfo selectedDevice = null;
    private ConnectionFactory dataSink = null;
    /**
     * Non-null while a transport exists; startNexus uses it as the one-device-at-a-time guard.
     */
    private UsbTransport reader = null;
    private UsbDevice activeDevice = null;
    /**
     * Lets notifyGui show toasts through the main looper whatever thread calls it.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());
    class ToastRunnable implements Runnable {
        String message;
        Context context;
        ToastRunnable(String message, Context context) {
            this.context = context;
            this.message = message;
        }

        @Override
        public void run() {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }
    public UsbHealthDeviceMonitor(Context context) {
        // Registered with the context's default handler, so onReceive runs on the main thread for
        // each matching broadcast.
        usbReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    InterfaceSelection iface = UsbHealthDeviceMonitor.findHealthInterface(device);
                    if (iface == null) {
                        Toast.makeText(context, "USB device connected is not a health device. Will ignore.\n  name " + device.getDeviceName(), Toast
                                .LENGTH_LONG).show();
                    } else {
                        Log.i(logTag, "USB device connected");
                        String manufacturer = "Unavailable with this OS version";
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                            manufacturer = device.getManufacturerName();
                        }
                        Toast.makeText(context, "USB device connected\n  class " + device.getDeviceClass() + "\n  name " + iface.getInterface()
                                .getInterfaceClass() + "\n  manufacturer " + manufacturer, Toast.LENGTH_LONG).show();
                        // False means a permission request was just sent; the start then happens
                        // in the permission-result branch below.
                        if (ensurePermission(device)) {
                            selectedDevice = buildDeviceInfo(device);
                            if (selectedDevice != null) {
                                startNexus(selectedDevice);
                            }
                        }
                    }
                } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                    Toast.makeText(context, "USB health device disconnected", Toast.LENGTH_LONG).show();
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // A detach of any other device only shows the toast; the active one stops the
                    // reader, closes the nexus (which disconnects its Connection) and clears
                    // reader so a new device can start.
                    if (device != null && reader != null && device.equals(activeDevice)) {
                        try {
                            reader.stop();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        reader.getSink().close();
                        reader = null;
                    }
                } else if (usbPermissionAction.equals(action)) {
                    // this refers to the anonymous receiver here, not the monitor, so the lock
                    // only keeps overlapping runs of this branch apart.
                    synchronized (this) {
                        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        InterfaceSelection iface = UsbHealthDeviceMonitor.findHealthInterface(device);
                        // A denied permission and a non-health device both lead to the same
                        // message.
                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) && iface != null) {
                            selectedDevice = buildDeviceInfo(device);
                            if (selectedDevice != null)
                                startNexus(selectedDevice);
                        } else {
                            notifyGui("User did not give permission or it is not a health device.");
                        }
                    }
                }
            }
        };
        appContext = context;
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(usbPermissionAction);
        context.registerReceiver(usbReceiver, filter);
    }

    /**
     * Order matters: reader and activeDevice are set first. If the factory refuses, nexus.flush
     * calls disconnect, which finds no read thread to stop and clears reader, so the next device
     * can try again. Otherwise the sink is set before start2, so the read thread never delivers to
     * a nexus without a sink.
     */
    private void startNexus(UsbDeviceInfo deviceInfo) {
        if (reader == null) {
            reader = new UsbTransport(deviceInfo, appContext);
            activeDevice = deviceInfo.getDevice();
            UsbNexusLink nexus = new UsbNexusLink(deviceInfo.getDevice(), reader, this);
            Connection connection = dataSink.newConnection(nexus);
            if (connection == null) {
                notifyGui("accepter rejected the new nexus");
                nexus.flush();
            } else {
                nexus.setSink(connection);
                reader.start2(nexus);
            }
        }
    }

    private void notifyGui(String message) {
        Log.i(logTag, "Message to GUI: " + message);
        Message msg = Message.obtain();
        msg.obj = message;
        mainHandler.post(new ToastRunnable(message, appContext));
    }

    public static boolean hasUsbHostFeature(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST);
    }

    /**
     * Finds the Health interface of a given device or null
     */
    public static InterfaceSelection findHealthInterface(UsbDevice device) {
        InterfaceSelection iface = null;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            for (int c = 0; c < device.getConfigurationCount(); c++) {
                UsbConfiguration conf = device.getConfiguration(c);
                for (int i = 0; i < conf.getInterfaceCount(); i++) {
                    UsbInterface candidate = conf.getInterface(i);
                    // USB interface class 0x0F: personal healthcare
                    if ( candidate.getInterfaceClass() == 15) {
                        iface = new InterfaceSelection();
                        iface.setConfiguration(conf);
                        iface.setInterface(candidate);
                        return iface;
                    }
                }
            }
        } else {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface candidate = device.getInterface(i);
                // USB interface class 0x0F: personal healthcare
                if ( candidate.getInterfaceClass() == 15) {
                    iface = new InterfaceSelection();
                    iface.setInterface(candidate);
                    return iface;
                }
            }
        }
        return null;
    }

    /**
     * Re-runs findHealthInterface, then keeps the latest bulk IN and bulk OUT endpoint seen until
     * both are set: endpoints [bulk IN a, bulk IN b, bulk OUT c] give in b and out c. Non-bulk
     * endpoints are skipped; a failure shows a toast and returns null.
     */
    private UsbDeviceInfo buildDeviceInfo(UsbDevice usbDevice) {
        InterfaceSelection iface = UsbHealthDeviceMonitor.findHealthInterface(usbDevice);
        if (iface != null) {
            UsbConfiguration conf = iface.getConfiguration();
            UsbInterface intf = iface.getInterface();
            UsbEndpoint in = null, out = null;
            for (int k = 0; k < intf.getEndpointCount(); k++) {
                UsbEndpoint endpoint = intf.getEndpoint(k);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        in = endpoint;
                    } else if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                        out = endpoint;
                    }
                    if (out != null && in != null)
                        break;
                }
            }
            if (in != null && out != null) {
                UsbDeviceInfo devInf = new UsbDeviceInfo(usbDevice, conf, intf, out, in);
                return devInf;
            } else {
                notifyGui("Endpoints IN and OUT not found");
                return null;
            }
        } else {
            notifyGui("Device is not a health device");
            return null;
        }
    }

    /**
     * Only unregisters the receiver; a running transport is left alone.
     */
    public void stop() {
        appContext.unregisterReceiver(usbReceiver);
    }

    public void setDataSink(ConnectionFactory sink) {
        dataSink = sink;
    }

    /**
     * Returns true only if permission is already held; otherwise it requests permission with a
     * broadcast PendingIntent and returns false, and the answer arrives as usbPermissionAction.
     */
    public boolean ensurePermission(UsbDevice device) {
        boolean granted = true;
        if (!((UsbManager) appContext.getSystemService(Context.USB_SERVICE)).hasPermission(device)) {
            granted = false;
            PendingIntent permissionIntent = PendingIntent.getBroadcast(appContext, 0, new Intent(usbPermissionAction), 0);
            ((UsbManager) appContext.getSystemService(Context.USB_SERVICE)).requestPermission(device, permissionIntent);
        }
        return granted;
    }

    /**
     * Ignores the device argument and stops whichever reader is active; unlike the detach branch,
     * it does not close the nexus sink.
     */
    public void disconnect(UsbDevice device) {
        if (reader != null) {
            try {
                reader.stop();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            reader = null;
        }
    }
}
