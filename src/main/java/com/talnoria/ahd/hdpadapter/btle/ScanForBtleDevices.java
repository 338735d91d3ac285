/*
 * Scans for nearby Bluetooth LE devices and shows each one once in a list, with the health
 * services it advertises, so the user can pair, unpair, pair and connect, or connect. On API 21
 * and above the scan runs through BluetoothLeScanner; on older APIs it uses the adapter's legacy
 * LE callback. Both paths feed raw advertisement bytes to handleAdvertisement, which drops
 * repeated addresses and hands the bytes to parseServiceUuids and parseProfileId. Those parsers
 * turn UUID bytes into a name or profile id through describeService and getProfileType. Scanning
 * starts in onResume, stops on its own after 12 seconds, and is stopped in onPause. Pairing runs
 * on a worker thread and posts its button text changes back to the UI.
 */
package com.talnoria.ahd.hdpadapter.btle;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatCallback;
import android.support.v7.view.ActionMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.d.a.gatt.BleUuid;
import com.d.a.gatt.GattUuid;
import com.github.jorgecastilloprz.FABProgressCircle;
import com.talnoria.ahd.asn.DeviceUnits;
import com.talnoria.devicefire.R;
import com.talnoria.ahd.hdpadapter.bluetooth.BluetoothUtil;
import com.talnoria.ahd.hdpadapter.channel.BluetoothUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity for scanning and displaying available Bluetooth LE devices.
 */
@SuppressLint("NewApi")
public class ScanForBtleDevices extends ListActivity implements AppCompatCallback {

  /**
   * API level at which the BluetoothLeScanner path is used; onCreate, startScan and stopScan must
   * all test the same level because only one of the two scan objects is created.
   */
  private static int lollipopSdkLevel = 21;
  /**
   * Stays empty, so the scanner reports every advertiser rather than a filtered subset.
   */
  ArrayList<ScanFilter> scanFilters;
  /**
   * Passed to requestPermissions and matched again in onRequestPermissionsResult to recognise the
   * answer.
   */
  private final int PERMISSION_REQUEST_CODE = 57;
  private DeviceListAdapter deviceAdapter;
  private BluetoothAdapter bluetoothAdapter;
  /**
   * Set only by startScan and stopScan; onCreateOptionsMenu reads it to choose between the scan
   * and stop items.
   */
  private boolean scanning;
  private Handler handler;
  private BluetoothLeScanner leScanner;
  private ScanSettings scanSettings;
  /**
   * Addresses already accepted in the current scan, so each device is parsed and added once even
   * though it advertises many times; startScan empties it.
   */
  private ArrayList<String> seenAddresses = new ArrayList<>();
  private ScanCallback scanCallback = null;
  private BluetoothAdapter.LeScanCallback leScanCallback = null;
  /**
   * Read from the launching intent and passed on to every connect2 call.
   */
  private boolean autoConnect = true;


  /**
   * Builds the scanning objects but starts no scan; scanning begins in onResume once the list
   * adapter exists.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    setContentView(R.layout.lni_btle_scan_activity);

    // set up the FAB and circle progress
    FloatingActionButton fStartScan = (FloatingActionButton) findViewById(R.id.fab);
    // Declared final so the click listener below can start its animation.
    final FABProgressCircle fabProgressCircle = (FABProgressCircle) findViewById(R.id.fab_progress_circle);
    fStartScan.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        fabProgressCircle.show();
        fabProgressCircle.beginFinalAnimation();
        setScanning(true);
      }
    });


    // Only sets a title when the window has an action bar, since getActionBar can return null.
    if (null != getActionBar())
      getActionBar().setTitle(R.string.lni_btle_scan_title);

    // Runs the delayed automatic stop scheduled by setScanning.
    handler = new Handler();

    // Initializes a Bluetooth adapter.
    bluetoothAdapter = BluetoothUtil.getAdapter();

    if (!BluetoothUtil.isEnabled())
      finish();

    // Use this check to determine whether BLE is supported on the device.
    if (!BluetoothUtil.isLowEnergySupported(this))
      finish();

    // The launching intent must carry extras; a missing AutoConnect key reads as false.
    autoConnect = getIntent().getExtras().getBoolean("AutoConnect");

    // On Lollipop and above, create a scanner object
    if (Build.VERSION.SDK_INT >= lollipopSdkLevel) {
      leScanner = bluetoothAdapter.getBluetoothLeScanner();
      // Low latency with no report delay makes each advertisement arrive at once through
      // onScanResult rather than in batches.
      scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setReportDelay(0L).build();
      scanFilters = new ArrayList<>();
      scanCallback = createScanCallback();
    }
    else {
      // Below API 21 only this legacy callback is created, and leScanner stays null.
      leScanCallback = createLeScanCallback();
    }


  }

  /**
   * Rebuilt after each invalidateOptionsMenu call, so the menu tracks the scanning flag: the stop
   * item and spinning wheel show while scanning, the scan item otherwise.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.lni_scan, menu);
    if (!scanning) {
      menu.findItem(R.id.menu_stop).setVisible(false);
      menu.findItem(R.id.menu_scan).setVisible(true);
      menu.findItem(R.id.menu_refresh)
          .setActionView(null);
    } else {
      menu.findItem(R.id.menu_stop).setVisible(true);
      menu.findItem(R.id.menu_scan).setVisible(false);
      menu.findItem(R.id.menu_refresh)
          .setActionView(R.layout.lni_spinning_progress_wheel);
    }
    return true;
  }

  /**
   * Empties the device list before the activity is torn down.
   */
  @Override
  protected void onDestroy()
  {
    if (deviceAdapter != null)
      deviceAdapter.clear();

    super.onDestroy();
  }

  /**
   * Scan clears the list first, and is ignored until onResume has created the adapter.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if ((item.getItemId() == R.id.menu_scan) && (deviceAdapter != null)) {
      deviceAdapter.clear();
      setScanning(true);
    } else if (item.getItemId() == R.id.menu_stop) {
      setScanning(false);
    }
    return true;
  }

  /**
   * Request code 1 is the Bluetooth enable dialog started in onResume; declining it closes the
   * activity.
   */
  @Override
  protected void onActivityResult(final int requestCode,
                                  final int resultCode,
                                  final Intent data) {
    if (requestCode == 1 && resultCode == RESULT_CANCELED) {
      // Bluetooth was not enabled
      finish();
    } else {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  /**
   * Connect button path: stops any scan, hands the device to the connection manager, then closes
   * the activity so control returns to the caller.
   */
  private void selectDevice(final BluetoothDevice device) {

    // User has picked a bluetooth device to connect to
    if (device != null) {
      if (scanning)
        stopScan();

      // Devices whose name contains the given marker are not connected, but the activity still
      // finishes; unnamed devices are always connected.
      if ((device.getName() == null) || !device.getName().contains("Empatica")) {
        BtleConnectionManager.instance.connect2(device, autoConnect);
      }

      finish();
    }


  }

  /**
   * Runs on a ConnectRunnable worker thread, not the UI thread, so every button change is posted
   * to the button's view queue; when connect is true a successful pairing is followed by a
   * connection and an immediate finish.
   */
  private void pairDevice(final BluetoothDevice device, final Button button, boolean connect) {

    // User has picked a bluetooth device to pair with
    if (device != null) {


      Log.i("ScanForBtleDevices", "Pairing requested");

      if (scanning)
        stopScan();

      invalidateOptionsMenu();

      // Saved so the label can be restored if pairing fails.
      final String originalText = (String) button.getText();

      button.post(new Runnable() {
        @Override
        public void run() {
          button.setText("Pairing");
        }
      });
      boolean connected = false;
      // Blocks this worker thread until the connection manager reports whether pairing succeeded.
      if (!BtleConnectionManager.instance.pairDevice(device)) {
        button.post(new Runnable() {
          @Override
          public void run() {
            button.setText("Pairing Failed");
          }
        });
      }
      else {
        connected = true;
        Log.i("ScanForBtleDevices", "Pairing succeeded");
        button.post(new Runnable() {
          @Override
          public void run() {
            button.setText("Paired");
          }
        });

        // Pair and connect path: connect at once and leave, skipping the pause below.
        if (connect) {
          BtleConnectionManager.instance.connect2(device, autoConnect);
          finish();
          return;
        }
      }
      // Keeps the Paired or Pairing Failed text on screen for one second before the activity
      // closes or the label is reset.
      SystemClock.sleep(1000);

      if (connected)
        finish();
      else
        button.post(new Runnable() {
          @Override
          public void run() {
            button.setTextColor(Color.LTGRAY);
            button.setText(originalText);
          }
        });

    }

  }

  /**
   * Called on the scan callback's thread for every advertisement; only the first packet from each
   * address reaches the list, and the parsing and list update are moved onto the UI thread.
   */
  private void handleAdvertisement(final BluetoothDevice device, final byte[] scanRecord) {

    Log.i("ScanForBtleDevices", "Advertisement packet " + bytesToHex(scanRecord, true));
    if (!seenAddresses.contains(device.getAddress())) {
      seenAddresses.add(device.getAddress());
      Log.i("ScanForBtleDevices", "Accepted Advertisement packet " + bytesToHex(scanRecord, true));

      // The adapter may already be gone or replaced when this runs, hence the null check inside.
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (deviceAdapter != null) {
            deviceAdapter.addDevice(device, parseServiceUuids(scanRecord), parseProfileId(scanRecord));
            deviceAdapter.notifyDataSetChanged();
          }
        }
      });
    }
  }

  /**
   * Cancels any pending automatic stop first, so each new scan gets a full 12 second window and a
   * stop request leaves no timer behind to fire later.
   */
  private void setScanning(boolean doScan) {

    handler.removeCallbacksAndMessages(null);
    // Starting posts a stop in 12000 ms, then scans; the delayed task also refreshes the menu
    // because it runs outside this method.
    if (doScan) {

      // Stops scanning after a pre-defined scan period.
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          stopScan();
          invalidateOptionsMenu();
        }
      }, 12000);
      startScan();
    } else {
      stopScan();
    }
    // Redraws the menu so the scan and stop items match the new scanning flag.
    invalidateOptionsMenu();
  }

  /**
   * Stops scanning and the pending stop timer whenever the activity leaves the foreground, and
   * drops the listed devices.
   */
  @Override
  protected void onPause() {
    setScanning(false);
    if (deviceAdapter != null)
      deviceAdapter.clear();
    super.onPause();
  }

  /**
   * Each resume installs a fresh adapter before setScanning(true), because startScan clears
   * deviceAdapter and would fail if it were still null.
   */
  @Override
  protected void onResume() {
    super.onResume();

    // Asks for location permission, which the platform requires for BLE scan results on API 23 and
    // above.
    requestBlePermissions();

    // Ensures Bluetooth is enabled on the device.  If Bluetooth is not currently enabled,
    // fire an intent to display a dialog asking the user to grant permission to enable it.
    if (!bluetoothAdapter.isEnabled() && !bluetoothAdapter.isEnabled()) {
      Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
      startActivityForResult(enableBtIntent, 1);
    }

    // Initializes list view adapter.
    deviceAdapter = new DeviceListAdapter();
    // Must come before setScanning below, since startScan clears and invalidates this adapter.
    setListAdapter(deviceAdapter);
    setScanning(true);
  }

  /**
   * Resets both the address filter and the visible list, so a device seen in an earlier scan is
   * shown again.
   */
  private void startScan() {

    seenAddresses.clear();
    deviceAdapter.clear();
    deviceAdapter.notifyDataSetInvalidated();

    // Start the scan for nearby lowEnergy devices
    if (Build.VERSION.SDK_INT >= lollipopSdkLevel) {
      // The empty filter list and the settings from onCreate apply here; the same scanCallback
      // object must be passed to stopScan.
      leScanner.startScan(scanFilters, scanSettings, scanCallback);
    }
    else {
      bluetoothAdapter.startLeScan(leScanCallback);
    }
    scanning = true;
  }

  /**
   * Adds the permission to the list when it is not yet granted; returns false only when it is
   * missing and no rationale should be shown, true otherwise.
   */
  @TargetApi(23)
  private boolean addPermissionIfNeeded(List<String> permissionsList, String permissionToAdd) {

    Log.v("ScanForBtleDevices", "addPermission() called with: " + "permissionsList = [" + permissionsList + "], permission = [" + permissionToAdd + "]");
    if (ActivityCompat.checkSelfPermission(this, permissionToAdd) != PackageManager.PERMISSION_GRANTED) {
      permissionsList.add(permissionToAdd);
      // Check for Rationale Option
      if (!shouldShowRequestPermissionRationale(permissionToAdd))
        return false;

    }
    // Reached when the permission is already granted or a rationale should be shown.
    return true;
  }

  /**
   * Builds the list of missing permissions and requests them together; on API levels below 23
   * nothing is asked.
   */
  private void requestBlePermissions() {

    Log.v("ScanForBtleDevices", "requestPermissions() called with: " + "");
    if (Build.VERSION.SDK_INT >= 23) {
      List<String> permissionsList = new ArrayList<>();
      addPermissionIfNeeded(permissionsList, Manifest.permission.ACCESS_FINE_LOCATION);

      // Skips the request when everything is already granted, so no dialog appears.
      if (permissionsList.size() > 0) {
        ActivityCompat.requestPermissions(this, permissionsList.toArray(new String[permissionsList.size()]), PERMISSION_REQUEST_CODE);
      }
    }

  }

  /**
   * Only the first grant result is checked, which matches the single permission requested; a
   * denial or an empty result, as when the dialog is interrupted, closes the activity.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

    Log.v("ScanForBtleDevices", "onRequestPermissionsResult() called with: " + "requestCode = [" + requestCode + "], permissions = [" + permissions + "], grantResults = [" + grantResults + "]");
    switch (requestCode) {
      case PERMISSION_REQUEST_CODE: {
        if ((grantResults.length > 0) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          Log.d("ScanForBtleDevices", "onRequestPermissionsResult: BLE PERMISSION GRANTED");
        } else { // No permission granted exit
          finish();
        }
        return;
      }
    }

  }

  /**
   * Must use the same API test as startScan, since only the matching scanner object and callback
   * exist.
   */
  private void stopScan() {

    if (Build.VERSION.SDK_INT >= lollipopSdkLevel) {
      leScanner.stopScan(scanCallback);
    }
    else {
      bluetoothAdapter.stopLeScan(leScanCallback);
    }
    // Cleared even when no scan was running, so the menu always shows the scan item afterwards.
    scanning = false;
  }

  /**
   * Parses a byte array containing Bluetooth advertisement information and returns a human readable list
   * of service UUIDs being advertised
   *
   * @param advData Byte array containing the advertisement record
   * @return Human readable list of service UUIDs being advertised, one per line
   */
  public static String parseServiceUuids(byte[] advData) {

    // Empty input or a single byte yields an empty string.
    String names = "";
    if ((advData == null) || (advData.length <= 1))
      return names;

    int len;
    int type;
    int pos = 0;
    // Walks advertising structures laid out as a length byte, a type byte and length minus one
    // data bytes; it stops once fewer than three bytes remain from pos.
    while ((pos < advData.length - 2)) {
      // Length
      len = advData[pos] & 0xFF;
      ++pos;

      // Type
      type = (int) advData[pos];
      ++pos;

      byte[] reversedValue;

      // The type byte is read signed, so values above 0x7F become negative and go to the default
      // skip.
      switch (type) {
        case 0x02: // Partial list of 16-bit UUIDs
        case 0x03: // Complete list of 16-bit UUIDs
          // end marks the first byte after this structure's data. For bytes 03 03 10 18, len is 3,
          // pos is 2 after the header, so end is 4 and one UUID is read.
          int end = pos + len - 1;
          reversedValue = new byte[2];
          // Each 16-bit UUID is stored low byte first, so the two bytes are swapped; in the
          // example 10 18 becomes the hex string 1810 for describeService.
          while (pos < end && pos + 1 < advData.length) {
            reversedValue[0] = advData[pos + 1];
            reversedValue[1] = advData[pos];
            if (!describeService(reversedValue).isEmpty()) {
              names = names + describeService(reversedValue) + "\n";
            }
            pos += 2;
          }
          break;

        case 0x04: // Partial list of 32 bit service UUIDs
        case 0x05: // Complete list of 32 bit service UUIDs
          // 32-bit UUIDs are stepped over without being described.
          pos += len - 1;
          break;
        case 0x06: // Partial list of 128-bit UUIDs
        case 0x07: // Complete list of 128-bit UUIDs
          // Each 128-bit UUID is reversed across all 16 bytes into big-endian order; the inner
          // loop stops early when fewer than 16 bytes are left in the array.
          int end2 = pos + len - 1;
          reversedValue = new byte[16];
          while (pos < end2 && pos + 15 < advData.length) {
            for (int i = pos + 15; i >= pos; --i)
              reversedValue[pos + 15 - i] = advData[i];
            if (!describeService(reversedValue).isEmpty()) {
              names = names + describeService(reversedValue) + "\n";
            }
            pos += 16;
          }
          // Ensures parsing resumes at the structure's end even when the loop stopped early on
          // short data.
          pos = Math.max(pos, end2);
          break;
        default: // skip other records
          // A length byte of 0 moves pos forward by 2 then back by 1, so padding zeros are stepped
          // over one byte at a time.
          pos += len - 1;
          break;
      }

    }
    // Drops the trailing newline so names are separated, not terminated, by newlines.
    if (!names.isEmpty()) {
      names = names.substring(0, names.length() - 1);
    }
    return names;
  }

  /**
   * The AppCompatCallback hooks do nothing, and the last one returns null so no support action
   * mode is supplied.
   */
  @Override
  public void onSupportActionModeStarted(ActionMode mode) {

  }

  @Override
  public void onSupportActionModeFinished(ActionMode mode) {

  }

  @Override
  public ActionMode onWindowStartingSupportActionMode(ActionMode.Callback callback) {
    return null;
  }

  /**
   * Keeps three parallel lists indexed by list position: the device, its described services and
   * its profile id.
   */
  private class DeviceListAdapter extends BaseAdapter {

    private ArrayList<BluetoothDevice> devices;
    private ArrayList<String> serviceNames;
    /**
     * Holds the profile id passed to addDevice; getView uses it to pick the device icon.
     */
    private ArrayList<Integer> rssiValues;
    private LayoutInflater inflater;

    /**
     * Takes the layout inflater from the enclosing activity for row views.
     */
    DeviceListAdapter() {

      super();
      devices = new ArrayList<>();
      serviceNames = new ArrayList<>();
      rssiValues = new ArrayList<>();
      inflater = ScanForBtleDevices.this.getLayoutInflater();
    }

    /**
     * Empties all three lists together so their indexes stay aligned.
     */
    @SuppressWarnings("hiding")
    public void clear()
    {
      devices.clear();
      serviceNames.clear();
      rssiValues.clear();
    }
    /**
     * A device already present is ignored, so only the first advertisement's services and profile
     * id are kept and the three lists grow in step.
     */
    void addDevice(BluetoothDevice device, String serviceString, int profileId) {

      // Relies on BluetoothDevice equality, a second guard alongside the address check in
      // handleAdvertisement.
      if (!devices.contains(device)) {
        devices.add(device);
        serviceNames.add(serviceString);
        rssiValues.add(profileId);
      }
    }

    @Override
    public int getCount() {

      return devices.size();
    }

    @Override
    public Object getItem(int i) {

      return devices.get(i);
    }

    @Override
    public long getItemId(int i) {

      return i;
    }

    /**
     * Row views are recycled, so every button is rebound on each call and its position stored in
     * its tag; click handlers read the position at click time instead of capturing it.
     */
    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {

      // The holder caches the row's child views so findViewById runs only when a row is first
      // inflated.
      ViewHolder viewHolder;
      // General ListView optimization code.
      if (view == null) {
        view = inflater.inflate(R.layout.lni_scan_item, null);
        viewHolder = new ViewHolder();
        viewHolder.icon = (ImageView) view.findViewById(R.id.device_icon);
        viewHolder.addressView = (TextView) view.findViewById(R.id.device_address);
        viewHolder.servicesView = (TextView) view.findViewById(R.id.services);
        viewHolder.nameView = (TextView) view.findViewById(R.id.device_name);
        viewHolder.pairButton = (Button) view.findViewById(R.id.pair_btn);
        viewHolder.pairConnectButton = (Button) view.findViewById(R.id.pair_connect_btn);
        viewHolder.connectButton = (Button) view.findViewById(R.id.connect_btn);
        view.setTag(viewHolder);

      } else {
        viewHolder = (ViewHolder) view.getTag();
      }

      // Guards against a call made while the lists have just been cleared.
      if (devices.isEmpty())
        return view;

      final BluetoothDevice device = devices.get(i);
      // A bonded device offers Unpair and disables pair and connect; an unbonded one offers Pair
      // only.
      if (BluetoothUtils.isBonded(device)) {
        viewHolder.pairButton.setText("Unpair");
        viewHolder.pairConnectButton.setEnabled(false);
      }
      else {
        viewHolder.pairButton.setText("Pair only");
        viewHolder.pairConnectButton.setEnabled(true);
      }

      viewHolder.pairButton.setEnabled(true);
      viewHolder.pairButton.setTag((Integer) i);
      viewHolder.pairButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {

          Log.i("ScanForBtleDevices", "Pairing/unpairing button selected");

          // The tag, not the captured index, decides which device the click acts on, because the
          // view may have been recycled for another row.
          int position = (Integer)v.getTag();

          BluetoothDevice device = devices.get(position);
          if (BluetoothUtils.isBonded(device)) {
            // Unpairing runs on the UI thread and updates the label directly; pairing goes to a
            // worker thread because pairDevice blocks.
            if (BtleConnectionManager.instance.unpairDevice(device)) {
              ((Button)v).setText("Pair only");
            }
            else
              Toast.makeText(getBaseContext(), "Unpairing failed", Toast.LENGTH_LONG).show();
          }
          else {
            (new Thread(new ConnectRunnable(device, (Button)v, false))).start();
          }
        }
      });

      // Starts pairing with connect set to true, so success also connects and finishes the
      // activity.
      viewHolder.pairConnectButton.setTag((Integer) i);
      viewHolder.pairConnectButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {

          int position = (Integer)v.getTag();

          BluetoothDevice device = devices.get(position);

          (new Thread(new ConnectRunnable(device, (Button)v,true))).start();
        }
      });

      // Connects without pairing through selectDevice.
      viewHolder.connectButton.setTag((Integer) i);
      viewHolder.connectButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {

          int position = (Integer)v.getTag();

          BluetoothDevice device = devices.get(position);
          selectDevice(device);
        }
      });

      String deviceName = device.getName();
      // This value is the profile id from parseProfileId, used below as the key for the device
      // icon.
      int deviceType = rssiValues.get(i);

      if ((deviceName != null) && (deviceName.length() > 0)) {
        viewHolder.nameView.setText(deviceName);
      } else {
        viewHolder.nameView.setText(R.string.lni_btle_devicename_unknown);
      }

      String serviceNames = this.serviceNames.get(i);
      // With no described service the generic icon is shown and the services line is hidden; the
      // API 21 branch uses the getDrawable overload that takes a theme.
      if ((serviceNames == null) || serviceNames.isEmpty()) {
        if (Build.VERSION.SDK_INT >= 21)
          viewHolder.icon.setImageDrawable(getResources().getDrawable(R.drawable.unknown, null));
        else
          viewHolder.icon.setImageDrawable(getResources().getDrawable(R.drawable.unknown));
        viewHolder.servicesView.setVisibility(View.GONE);
      } else {
        // Looks up the drawable resource for this profile id in the connection manager's table.
        Integer deviceIconId = BtleConnectionManager.instance.deviceTypes.get(deviceType);
        viewHolder.icon.setImageDrawable(getResources().getDrawable(deviceIconId, null));
        viewHolder.servicesView.setVisibility(View.VISIBLE);
        viewHolder.servicesView.setText(serviceNames);
      }

      viewHolder.addressView.setText(device.getAddress());
      return view;
    }
  }

  /**
   * Callback for the API 21 and above scanner; single results are routed to the same handler as
   * the legacy path.
   */
  private ScanCallback createScanCallback()
  {
    return new ScanCallback() {

      // Batched results are only printed, not added to the list.
      @Override
      public void onBatchScanResults(List<ScanResult> results) {

        for (ScanResult result : results) {
          System.out.println("ScanResult - Results " + result.toString());
        }
      }

      @Override
      public void onScanFailed(int errorCode) {

        System.out.println("Scan Failed: Error Code: " + errorCode);
      }

      // Results without a scan record are dropped, since the raw advertisement bytes are what get
      // parsed.
      @Override
      public void onScanResult(int callbackType, ScanResult result) {

        if (result == null) {
          return;
        }
        ScanRecord record = result.getScanRecord();
        if (null != record) {
          handleAdvertisement(result.getDevice(), record.getBytes());
        }
      }
    };
  }

  /**
   * Callback for the legacy scan path below API 21; the RSSI argument is not used.
   */
  private BluetoothAdapter.LeScanCallback createLeScanCallback()
  {
    return new BluetoothAdapter.LeScanCallback() {
      @Override
      public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {

        // The raw record goes to the shared handler, so both scan paths parse alike.
        handleAdvertisement(device, scanRecord);
      }
    };
  }


  /**
   * Parses a byte array containing Bluetooth advertisement information and returns the profile id
   * of the first health device service present in the advertisement
   *
   * @param advData Byte array containing the advertisement record
   * @return Profile id, or 0 if no advertised service is a health device service
   */
  public static Integer parseProfileId(byte[] advData) {

    // Walks the same structure layout as parseServiceUuids but returns a number rather than names.
    int profileId = 0;
    if ((advData == null) || (advData.length <= 1))
      return profileId;

    int len;
    int type;
    int pos = 0;
    // The walk ends as soon as a profile id is found, so the first known health service in byte
    // order wins.
    while ((pos < advData.length - 2) && (profileId == 0)) {
      // Length
      len = advData[pos] & 0xFF;
      ++pos;

      // Type
      type = (int) advData[pos];
      ++pos;

      byte[] reversedValue;

      switch (type) {
        case 0x02: // Partial list of 16-bit UUIDs
        case 0x03: // Complete list of 16-bit UUIDs
          // Same 16-bit byte swap as parseServiceUuids, with each UUID checked through
          // getProfileType.
          int end = pos + len - 1;
          reversedValue = new byte[2];
          while (pos < end && pos + 1 < advData.length) {
            reversedValue[0] = advData[pos + 1];
            reversedValue[1] = advData[pos];
            // Once set, the profile id is not overwritten by later UUIDs in the same structure.
            if (profileId == 0) {
              profileId = getProfileType(reversedValue);
            }
            pos += 2;
          }
          break;

        case 0x04: // Partial list of 32 bit service UUIDs
        case 0x05: // Complete list of 32 bit service UUIDs
          pos += len - 1;
          break;
        case 0x06: // Partial list of 128-bit UUIDs
        case 0x07: // Complete list of 128-bit UUIDs
          int end2 = pos + len - 1;
          reversedValue = new byte[16];
          while (pos < end2 && pos + 15 < advData.length) {
            for (int i = pos + 15; i >= pos; --i)
              reversedValue[pos + 15 - i] = advData[i];
            if (profileId == 0) {
              profileId = getProfileType(reversedValue);
            }
            pos += 16;
          }
          // Moves to the structure's end even when the UUID loop stopped early.
          pos = Math.max(pos, end2);
          break;
        default: // skip other records
          pos += len - 1;
          break;
      }

    }
    // Returns 0 when no advertised UUID maps to a known profile.
    return profileId;
  }

  /**
   * Returns the device profile id for the health service identified by the given UUID bytes
   *
   * @param data Byte array containing the service UUID (big-endian)
   * @return Profile id of the service, or 0 if it is not a known health service
   */
  public static int getProfileType(final byte[] data) {

    // A 16-bit UUID becomes 4 hex digits and is passed to BleUuid as is; a 128-bit UUID becomes 32
    // digits and gets dashes added.
    String value = bytesToHex(data, false);
    // Dashes are inserted from the rightmost position first so earlier offsets stay valid, giving
    // groups of 8, 4, 4, 4 and 12 digits.
    if (value.length() == 32) {
      value = value.substring(0,20) + "-" + value.substring(20, value.length());
      value = value.substring(0,16) + "-" + value.substring(16, value.length());
      value = value.substring(0,12) + "-" + value.substring(12, value.length());
      value = value.substring(0,8) + "-" + value.substring(8, value.length());
    }
    // Compared against each known service UUID in turn; the first match decides the profile id.
    BleUuid serviceUuid = new BleUuid(value);

    if (serviceUuid.equals(GattUuid.BloodPressure.bleUuid)) {
      return DeviceUnits.bloodPressureCuff.value;
    }
    else if (serviceUuid.equals(GattUuid.Glucose.bleUuid)) {
      return DeviceUnits.glucometer.value;
    }
    else if (serviceUuid.equals(GattUuid.HealthThermometer.bleUuid)) {
      return DeviceUnits.thermometer.value;
    }
    else if (serviceUuid.equals(GattUuid.HeartRate.bleUuid)) {
      return DeviceUnits.oneToThreeLeadEcg.value;
    }
    else if (serviceUuid.equals(GattUuid.WeightScale.bleUuid)) {
      return DeviceUnits.weighScale.value;
    }
    else if (serviceUuid.equals(GattUuid.PulseOxService.bleUuid)) {
      return DeviceUnits.pulseOximeter.value;
    }
    else if (serviceUuid.equals(GattUuid.AndProprietaryWeightScale.bleUuid)) {
      return DeviceUnits.weighScale.value;
    }
    else if (serviceUuid.equals(GattUuid.NoninProprietaryPulseOx.bleUuid)) {
      return DeviceUnits.pulseOximeter.value;
    }
    else if (serviceUuid.equals(GattUuid.ActivityMonitorService.bleUuid)) {
      return DeviceUnits.cardiometer.value;
    }
    // Any other UUID, including every 32-bit form, maps to 0.
    return 0;
  }

  /**
   * Returns a human readable name of the health service identified by the given UUID bytes
   *
   * @param data Byte array containing the service UUID (big-endian)
   * @return Name of the service, or an empty string if it is not a known health service
   */
  public static String describeService(final byte[] data) {

    // Builds the UUID string exactly as getProfileType does, so both methods recognise the same
    // services.
    String value = bytesToHex(data, false);
    if (value.length() == 32) {
      value = value.substring(0,20) + "-" + value.substring(20, value.length());
      value = value.substring(0,16) + "-" + value.substring(16, value.length());
      value = value.substring(0,12) + "-" + value.substring(12, value.length());
      value = value.substring(0,8) + "-" + value.substring(8, value.length());
    }
    // Checks the same services in the same order as getProfileType, returning a display name
    // instead of a profile id.
    BleUuid serviceUuid = new BleUuid(value);

    if (serviceUuid.equals(GattUuid.BloodPressure.bleUuid)) {
      return "Blood Pressure Meter";
    }
    else if (serviceUuid.equals(GattUuid.Glucose.bleUuid)) {
      return "Glucometer";
    }
    else if (serviceUuid.equals(GattUuid.HealthThermometer.bleUuid)) {
      return "Health Thermometer";
    }
    else if (serviceUuid.equals(GattUuid.HeartRate.bleUuid)) {
      return "Heart Rate monitor";
    }
    else if (serviceUuid.equals(GattUuid.WeightScale.bleUuid)) {
      return "Weight Scale";
    }
    else if (serviceUuid.equals(GattUuid.PulseOxService.bleUuid)) {
      return "Pulse Oximeter";
    }
    else if (serviceUuid.equals(GattUuid.AndProprietaryWeightScale.bleUuid)) {
      return "A&D Proprietary Weight scale";
    }
    else if (serviceUuid.equals(GattUuid.NoninProprietaryPulseOx.bleUuid)) {
      return "Nonin Proprietary Pulse Oximeter";
    }
    else if (serviceUuid.equals(GattUuid.ActivityMonitorService.bleUuid)) {
      return "Activity Monitor";
    }
    // An empty result tells parseServiceUuids to leave this UUID out of the list.
    return "";
  }
  /**
   * Indexed by a 4-bit value to get its upper-case hex digit.
   */
  static final protected char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();

  /**
   * Given an byte array, return their equivalent HEXadecimal value as String
   *
   * @param bytes Byte array to convert
   * @param colon Whether each byte is preceded by a space
   * @return Upper case hexadecimal representation of the input bytes
   */
  public static String bytesToHex(byte[] bytes, boolean colon) {

    // Two characters per byte, or three when each byte is prefixed by a space; for 0A FF the
    // output is 0AFF, or " 0A FF" with spacing.
    int factor = 2;
    if (colon)
      factor = 3;
    char[] hexChars = new char[bytes.length * factor];
    for (int index = 0; index < bytes.length; ++index) {
      int byteLocation = index * factor;
      // Masking removes sign extension, so a byte such as 0xFF indexes the table as 255 rather
      // than -1.
      int byteValue = bytes[index] & 0xFF;
      if (colon)
        hexChars[byteLocation++] = ' ';
      // The high nibble comes first, then the low one.
      hexChars[byteLocation++] = HEX_CHARS[byteValue >>> 4];
      hexChars[byteLocation] = HEX_CHARS[byteValue & 0x0F];
    }

    return new String(hexChars);
  }

  /**
   * Caches one row's child views, stored as the row view's tag.
   */
  static class ViewHolder {

    ImageView icon;
    Button pairButton;
    Button connectButton;
    Button pairConnectButton;
    TextView nameView;
    TextView addressView;
    TextView servicesView;
  }

  /**
   * Carries the arguments for pairDevice onto a new thread, so the blocking pairing call stays off
   * the UI thread.
   */
  private class ConnectRunnable implements Runnable {

    BluetoothDevice device = null;
    Button button = null;
    /**
     * Forwarded as pairDevice's connect argument: true means connect and finish after a successful
     * pairing.
     */
    boolean pair = false;

    ConnectRunnable(BluetoothDevice device, Button button, boolean pair) {
      this.device = device;
      this.button = button;
      this.pair = pair;
    }

    @Override
    public void run() {

      pairDevice(device, button, pair);
    }
  }
}
