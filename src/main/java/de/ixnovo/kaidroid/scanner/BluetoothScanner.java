package de.ixnovo.kaidroid.scanner;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import de.ixnovo.kaidroid.KaiDroidGlobals;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class BluetoothScanner extends DefaultScanner {
    /**
     * Android permissions required for the bluetooth scanner
     */
    public static final String[] PERMISSIONS = new String[]{
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN,
    };

    /**
     * Fixed service UUID used to open the RFCOMM socket to each scanner.
     */
    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // Some classes we work with...
    private List<BluetoothDevice> deviceList = new ArrayList<>();
    /**
     * At most one connect thread per device address.
     */
    private Map<String, ConnectThread> connectThreadList = new HashMap<>();
    private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    private BroadcastReceiver receiver;

    /**
     * Check wether the system is equipped by a bluetooth adapter
     * @return true if a bluetooth adapter was found
     */
    public static boolean isSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH);
    }

    /**
     * Broadcast receiver to handle interesting intents
     */
    private BroadcastReceiver createBroadcastReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                try {
                    final String action = intent.getAction();
                    if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                        if (state == BluetoothAdapter.STATE_OFF) {
                            // Turning Bluetooth off cancels every connection but keeps deviceList.
                            // When Bluetooth is turned on again, attach() reconnects those
                            // devices.
                            onStateChanged("Bluetooth ist ausgeschaltet.", false);
                            // cancel any previous threads
                            Iterator<Map.Entry<String, ConnectThread>> it = connectThreadList.entrySet().iterator();
                            while (it.hasNext()) {
                                Map.Entry<String, ConnectThread> entry = it.next();
                                entry.getValue().cancel();
                            }
                            connectThreadList.clear();
                        } else if (state == BluetoothAdapter.STATE_ON) {
                            onStateChanged("Bluetooth ist eingeschaltet.", false);
                            // Re-attaching the current listener starts new connect threads for
                            // every known device that has no live thread in the map.
                            attach(getListener());
                        }
                    } else if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
                        final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        String s = "Scanner " + device.getName() + " aktiviert.";
                        onStateChanged(s, false);
                    } else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                        final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        String s = "Scanner " + device.getName() + " deaktiviert.";
                        onStateChanged(s, false);
                        if (!deviceList.contains(device)) {
                            return;
                        }
                        // restart connection
                        ConnectThread connectThread = connectThreadList.get(device.getAddress());
                        if (connectThread != null) {
                            connectThread.cancel();
                        }
                        connectThread = new ConnectThread(device);
                        connectThreadList.put(device.getAddress(), connectThread);
                        connectThread.start();
                    }
                } catch (SecurityException e) {
                    String msg = "Verbindung zum Scanner fehlgeschlagen.";
                    Log.e(BluetoothScanner.class.getSimpleName(), msg, e);
                    onStateChanged(msg + ": " + e.getLocalizedMessage(), true);
                }
            }
        };
    }

    /**
     * Constructor. Register for some bluetooth related stuff to handle activate / deactive actions
     */
    public BluetoothScanner() {
        // create broadcast receiver
        receiver = createBroadcastReceiver();

        // register receiver for all kind of bluetooth actions
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // Registered on the global context and unregistered only in destroy(). destroy() must
        // therefore run exactly once per instance.
        KaiDroidGlobals.context.registerReceiver(receiver, filter);
    }

    /**
     * Attach a listener and start establishing a connection (at least try to)
     * @param listener an implementation of ScannerListener class
     */
    @Override
    public void attach(ScannerListener listener) {
        super.attach(listener);

        // construct a list of table scanners or exit if no bluetooth device is available
        if (deviceList.isEmpty()) {
            // The device list is built only once, from bonded devices of one Bluetooth class.
            // Later attach calls reuse it.
            if (bluetoothAdapter != null) {
                try {
                    if (bluetoothAdapter.isEnabled()) {
                        // search the bonded devices for scanners
                        Set<BluetoothDevice> deviceSet = bluetoothAdapter.getBondedDevices();
                        for (BluetoothDevice device : deviceSet) {
                            String bcls = device.getBluetoothClass().toString();
                            // test whether this device is from a specific class
                            if (bcls.equals("1f00")) {
                                deviceList.add(device);
                            }
                        }
                        if (deviceList.isEmpty()) {
                            onStateChanged("Keine Bluetooth-Scanner angeschlossen.", true);
                        } else if (deviceList.size() == 1) {
                            onStateChanged("Scanner " + deviceList.get(0).getName() + " angeschlossen.", false);
                        } else {
                            onStateChanged(deviceList.size() + " Scanner angeschlossen.", false);
                        }
                    } else {
                        onStateChanged("Bluetooth ist nicht eingeschaltet", true);
                    }
                } catch (SecurityException e) {
                    String msg = "Verbindung zum Scanner fehlgeschlagen.";
                    Log.e(BluetoothScanner.class.getSimpleName(), msg, e);
                    onStateChanged(msg + ": " + e.getLocalizedMessage(), true);
                }
            } else {
                onStateChanged("Bluetooth wird nicht unterstützt.", true);
            }
        }

        // create connect threads if necessary
        for (BluetoothDevice device : deviceList) {
            // if no live connect thread exists, create one and add it to the list
            if (!connectThreadList.containsKey(device.getAddress()) || !connectThreadList.get(device.getAddress()).isAlive()) {
                ConnectThread connectThread = new ConnectThread(device);
                // Started before being stored. Both happen on the calling thread, so the map check
                // above still sees it.
                connectThread.start();
                connectThreadList.put(device.getAddress(), connectThread);
            }
        }
    }

    /**
     * Pass a state message to the listener
     * @param message the state message
     * @param error   true if the message reports an error
     */
    private void onStateChanged(final String message, final boolean error) {
        final ScannerListener destination = getListener();
        if (destination != null) {
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                destination.onStateChanged(message, error);
            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        destination.onStateChanged(message, error);
                    }
                });
            }
        }
    }

    /**
     * @param string the scanned barcode data
     */
    private void onData(final String string) {
        final ScannerListener destination = getListener();
        if (destination != null) {
            // Listeners are called on the main thread. Data from a connect thread is posted there.
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                destination.onData(string);
            } else {
                Handler handler = new Handler(Looper.getMainLooper());
                // We must take care passing the data to the listeners in the same thread as they are instanced
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        destination.onData(string);
                    }
                });
            }
        }
    }

    /**
     * Inform us if the android lifecycle destroys our view and we shall interrupt the connection
     */
    @Override
    public void release() {
        // Only the listener is dropped. Connections stay open, and data received meanwhile is
        // discarded by onData/onStateChanged.
        super.release();
        Thread.currentThread().getName();
    }

    /**
     * Finally destroy a scanner view
     */
    @Override
    public void destroy() {
        Thread.currentThread().getName();
        // cancel any previous threads
        for (BluetoothDevice device : deviceList) {
            ConnectThread connectThread = connectThreadList.get(device.getAddress());
            if (connectThread != null) {
                connectThread.cancel();
                connectThreadList.remove(device.getAddress());
            }
        }
        deviceList.clear();

        // remove broadcast receiver
        KaiDroidGlobals.context.unregisterReceiver(receiver);
        receiver = null;
    }

    /**
     * An asynchronous connect thread class to handle a specific bluetooth connection to a scanner
     */
    private class ConnectThread extends Thread {
        private BluetoothDevice device;
        private BluetoothSocket socket;

        /**
         * Initiate scanner connection thread
         * @param device the scanner device in question
         */
        public ConnectThread(BluetoothDevice device) {
            Thread.currentThread().getName();
            this.device = device;
            try {
                // If socket creation fails, socket stays null and run() does nothing.
                this.socket = device.createInsecureRfcommSocketToServiceRecord(MY_UUID);
            } catch (IOException | SecurityException e) {
                String msg = "Verbindung zum Scanner fehlgeschlagen.";
                Log.e(BluetoothScanner.class.getSimpleName(), msg, e);
                onStateChanged(msg + ": " + e.getLocalizedMessage(), true);
            }
        }

        /**
         * Establish bluetooth connection and asynchronously receive input data
         */
        public void run() {
            Thread.currentThread().getName();
            if (device != null && socket != null) {
                try {
                    // Ongoing discovery would slow down the connection attempt.
                    bluetoothAdapter.cancelDiscovery();

                    // 10 seconds timeout
                    for (int i = 1; socket != null && !isInterrupted(); i++) {
                        try {
                            // Connect to a bluetooth HID device - or fail with IOException
                            socket.connect();
                            onStateChanged("Scanner " + device.getName() + " verbunden.", false);
                            break;
                        } catch (IOException e) {
                            if (!isInterrupted()) {
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException ignored) {
                                }
                                // Gives up after the 10th failed attempt, so about 10 seconds in
                                // total.
                                if (i >= 10) {
                                    onStateChanged("Verbindung zum Scanner fehlgeschlagen.", true);
                                    cancel();
                                    return;
                                }
                            }
                        }
                    }
                } catch (SecurityException e) {
                    String msg = "Verbindung zum Scanner fehlgeschlagen.";
                    Log.e(BluetoothScanner.class.getSimpleName(), msg, e);
                    onStateChanged(msg + ": " + e.getLocalizedMessage(), true);
                }
                if (!isInterrupted() && socket != null && socket.isConnected()) {
                    // Go into receive loop
                    try {
                        try (InputStream in = new BufferedInputStream(socket.getInputStream())) {
                            // data is finished with \r\n. str is a collection of parts
                            StringBuilder str = new StringBuilder();
                            // read buffer from socket
                            byte[] buffer = new byte[1024];
                            int len;
                            // loop while connected
                            while (!isInterrupted()) {
                                try {
                                    len = in.read(buffer);
                                } catch (IOException e) {
                                    // connection lost while reading
                                    break;
                                }
                                // end of stream or thread interrupted
                                if (len == -1 || isInterrupted()) {
                                    break;
                                }
                                // add data to the collection string
                                String content = new String(buffer, 0, len);
                                str.append(content);

                                if (str.toString().endsWith("\r") || str.toString().endsWith("\n")) {
                                    // remove the line terminators
                                    String data = str.toString().replaceAll("^[\\r\\n]+|[\\r\\n]+$", "");
                                    if (data.length() > 0) {
                                        // pass the data to the app by our special function (to select the UI thread of the current context)
                                        onData(data);
                                    }
                                    str = new StringBuilder();
                                }
                                // this is a mis-functioning scanner
                                if (str.length() > 30) {
                                    onStateChanged("Barcodeformat wird nicht unterstützt.", true);
                                    cancel();
                                    return;
                                }
                            }
                        }
                    } catch (IOException e) {
                        onStateChanged("Fehler beim Datenempfang vom Scanner.", true);
                        Log.e(getClass().getSimpleName(), "Error creating InputStream for BT-Device: ", e);
                        cancel();
                        return;
                    }
                    cancel();
                } else {
                    cancel();
                }
            }
        }

        /**
         * Terminate async thread operation
         */
        public void cancel() {
            // Closing the socket also makes a blocked read in run() fail, which ends the receive
            // loop.
            try {
                if (socket != null) {
                    Thread.currentThread().getName();
                    socket.close();
                }
            } catch (IOException e) {
                String msg = "Verbindung zum Scanner kann nicht geschlossen werden.";
                Log.e(BluetoothScanner.class.getSimpleName(), msg, e);
                onStateChanged(msg, true);
            } finally {
                // Nulling the fields makes a running connect loop and any later run() stop.
                device = null;
                socket = null;
            }
        }

    }
}
