/*
 * Owns the USB connection for one device. start2 launches a read thread that opens the device,
 * claims the interface and loops on bulk reads, reassembling messages before handing them to the
 * UsbNexusLink. write splits outgoing data into OUT-packet-sized bulk transfers on the connection
 * that thread opened, so the thread must have run first. stop releases the interface, signals and
 * joins the thread, then closes the connection.
 */
package com.talnoria.ahd.usb;

import android.content.Context;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.talnoria.ahd.transport.Grade;

import java.io.IOException;

public class UsbTransport {
    private static final String logTag = UsbTransport.class.getName();
    private UsbDeviceInfo deviceInfo = null;
    private UsbDeviceConnection connection = null;
    private UsbNexusLink sink = null;
    private ReadThread readThread = null;
    private Context context = null;
    /**
     * maxInPacket sizes the read buffer and marks where a message ends; maxOutPacket caps each
     * write chunk.
     */
    private int maxInPacket = 0;
    private int maxOutPacket = 0;
    Handler mainHandler = new Handler(Looper.getMainLooper());

    public UsbTransport(UsbDeviceInfo deviceInfo, Context context) {
        this.context = context;
        this.deviceInfo = deviceInfo;
        maxInPacket = deviceInfo.getInEndpoint().getMaxPacketSize();
        maxOutPacket = deviceInfo.getOutEndpoint().getMaxPacketSize();
    }

    private void notifyGui(String message) {
        Log.i(logTag, "Message to GUI: " + message);
        Message msg = Message.obtain();
        msg.obj = message;
        mainHandler.post(new ToastMessage(message, context));
    }

    public UsbNexusLink getSink() {
        return sink;
    }

    public void start2(UsbNexusLink sink) {
        this.sink = sink;
        readThread = new ReadThread(deviceInfo);
        readThread.start();
    }

    class ToastMessage implements Runnable {
        String message;
        Context context;

        ToastMessage(String msg, Context context) {
            this.context = context;
            message = msg;
        }

        @Override
        public void run() {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    private class ReadThread extends Thread {
        UsbDeviceInfo descriptor = null;
        /**
         * Points at the thread itself while running; requestStop sets it to null, and volatile
         * makes that change visible to the read loop.
         */
        volatile ReadThread running = null;

        ReadThread(UsbDeviceInfo device) {
            descriptor = device;
            running = this;
        }

        public void requestStop() {
            running = null;
        }

        public boolean isRunning() {
            return running != null;
        }

        @Override
        public void run() {
            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            // Stored in the outer field so write and stop use the same connection; a failed open
            // ends the thread at once.
            connection = usbManager.openDevice(descriptor.getDevice());
            if (connection == null) {
                running = null;
            } else {
                // Passing true lets Android detach a kernel driver that holds the interface.
                connection.claimInterface(deviceInfo.getInterface(), true);
                byte[] buffer = new byte[maxInPacket];

                byte[] saved = null;
                while (running != null) {
                    // The 10 s timeout bounds how long the loop, and so stop's join, can wait
                    // before running is checked again.
                    int size = connection.bulkTransfer(descriptor.getInEndpoint(), buffer, buffer.length, 10000);
                    Log.d(logTag, "Data size read "+size+" Maximum in size "+maxInPacket);

                    if (size >= 0) {
                        byte[] received;
                        if (saved == null) {
                            // An empty read with nothing pending is ignored, but an empty read
                            // after a full packet ends that message.
                            if ( size == 0)
                                continue;
                            received = new byte[size];
                            System.arraycopy(buffer, 0, received, 0, size);
                        } else {
                            received = new byte[saved.length + size];
                            System.arraycopy(saved, 0, received, 0, saved.length);
                            System.arraycopy(buffer, 0, received, saved.length, size);
                        }

                        saved = null;

                        // Assume that all data is received when a packet is smaller than the max packet size
                        if (size < maxInPacket) {
                            // With maxInPacket 64, reads of 64 then 10 bytes deliver 74 bytes, and
                            // 64 then 0 delivers 64.
                            sink.deliverData(received, Grade.mediumBest);
                            received = null;
                        }
                        // received is null after delivery, so saved holds data only when the
                        // packet was full.
                        saved = received;
                    } else if (size < 0) {
                        // Only codes below -1 are reported; any negative result waits 50 ms and
                        // drops partial data.
                        if (size < -1) {
                            notifyGui("Read failed. Error " + size);
                        }
                        SystemClock.sleep(50);
                        saved = null;
                    }
                }
            }
        }

    }

    /**
     * Sends from offset 0 on each pass, replacing apdu with its remainder: 150 bytes with
     * maxOutPacket 64 go out as 64, 64, 22. A negative count only shows a toast; the chunk still
     * counts as sent.
     */
    public void write(byte[] apdu) throws IOException {
        byte[] buffer = null;
        int dataSize = apdu.length;
        while (dataSize > 0) {
            int chunkSize = dataSize > maxOutPacket ? maxOutPacket : dataSize;
            Log.d(logTag, "Data size to send "+chunkSize+" Maximum Out size "+maxOutPacket + " APDU length "+apdu.length);
            int count = connection.bulkTransfer(deviceInfo.getOutEndpoint(), apdu, chunkSize, 10000);

            if (count < 0) {
                notifyGui("Read failed. Error " + count);
            }
            dataSize -= chunkSize;
            if (dataSize > 0) {
                buffer = new byte[dataSize];
                System.arraycopy(apdu, chunkSize, buffer, 0, dataSize);
                apdu = buffer;
            }
        }
    }

    /**
     * Does nothing before start2. The thread is signalled and joined, and the connection closed,
     * only while the thread is still running.
     */
    public void stop() throws InterruptedException {
        if (readThread != null) {
            if (connection != null) {
                connection.releaseInterface(deviceInfo.getInterface());
            }
            if (readThread.isRunning()) {
                Log.i(logTag, "Stopping read thread.");
                readThread.requestStop();
                Log.i(logTag, "Waiting for thread to finish.");
                readThread.join();
                Log.i(logTag, "Thread done.");
                readThread = null;
                if (connection != null) {
                    connection.close();
                }
            }
        }
    }
}
