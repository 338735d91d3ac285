package com.talnoria.ahd.material.controller;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.talnoria.ahd.hdpadapter.btle.ScanForBtleDevices;
import com.talnoria.ahd.material.HealthAtHomeApplication;
import com.talnoria.ahd.material.boilerplate.FontSpan;
import com.talnoria.ahd.material.model.Patient2;
import com.talnoria.ahd.material.model.RealmHelper;
import com.talnoria.oilbath.BluetoothPanService;
import com.talnoria.devicefire.R;

import io.realm.Realm;

import java.util.List;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.inject.Inject;

/**
 * Hosts the measurement list, the navigation drawer and the floating action menu. The title passed
 * to toggleSubView decides the mode. The app name means the main view; any other title means a
 * pushed subview with the drawer locked.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        AddModifyPatientFragment.FragmentInteractionListener {

    @Inject
    SharedPreferences preferences;

    private boolean userMenuExpanded = false;
    private MeasurementsFragment patientListFragment;
    private FloatingActionsMenu fabMenu;
    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    private CoordinatorLayout coordinatorLayout;
    private TextView nameView;
    private TextView idView;
    private ImageView indicatorView;
    private ImageView portraitView;
    private ActionBar actionBar;
    private Snackbar bluetoothSnackbar;
    private Queue<Snackbar> snackbarQueue = new LinkedBlockingQueue<>();
    /**
     * Raw title given to toggleSubView, before null or empty is replaced. It is saved and restored
     * across instance state so the same mode is reapplied.
     */
    private String subviewTitle;
    private ProgressBar progressBar;
    private NavigationView navigationView;

    /**
     * Stores the camera thumbnail from the "data" extra on the current patient. The stored
     * current-patient uid is expected to match a Patient2, because Realm's findFirst returns null
     * when nothing matches. The portrait is refreshed inside the same transaction that sets the
     * bitmap.
     */
    private void saveFaceBitmap(Intent data) {
        Bitmap bitmap = (Bitmap) data.getExtras().get("data");
        String uid = preferences.getString(getString(R.string.lni_pref_key_current_patient), "");
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        Patient2 patient = realm.where(Patient2.class).equalTo("uid", uid).findFirst();
        patient.setFaceBitmap(bitmap);
        updatePortrait(patient);
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Update portrait according to <code>currentPatient</code>
     *
     * @param currentPatient The current patient
     */
    private void updatePortrait(Patient2 currentPatient) {
        // portraitView is assigned only in onCreateOptionsMenu, so calls made before the menu
        // exists leave the header untouched.
        if (portraitView != null) {
            Bitmap bitmap = currentPatient.getFaceBitmap(portraitView.getWidth());
            // Without a bitmap, a generic person icon is shown instead of the circular photo.
            if (bitmap == null) {
                portraitView.setImageDrawable(getDrawable(R.drawable.ic_person_white_64dp));
            } else {
                RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
                drawable.setCircular(true);
                portraitView.setImageDrawable(drawable);
            }
        }
    }

    /**
     * With readAgain false, each file's defaults are applied only once, and existing values are
     * never overwritten. The misc, hdata, fhir and soap files are the same ones the settings
     * fragments inflate.
     */
    private void setDefaultPreferenceValues() {
        PreferenceManager.setDefaultValues(this, R.xml.pref_soap, false);
        PreferenceManager.setDefaultValues(this, R.xml.pref_fhir, false);
        PreferenceManager.setDefaultValues(this, R.xml.pref_hdata, false);
        PreferenceManager.setDefaultValues(this, R.xml.pref_misc, false);
        PreferenceManager.setDefaultValues(this, R.xml.pref_defaults, false);
    }

    /**
     * A null, empty or app-name title selects the main view: the action menu is visible, the
     * branded font is used and the drawer is unlocked. Any other title selects a subview: the
     * action menu is hidden, the back arrow replaces the drawer icon, and the drawer is closed and
     * locked so it cannot be swiped open. Requires fabMenu, drawerToggle, drawerLayout and
     * actionBar to be set first.
     */
    private void toggleSubView(String title) {
        Log.v("MainActivity", "toggleSubView() called with: title = [" + title + "]");
        // Stored before the substitution below, so a null title is saved as null.
        subviewTitle = title;
        FontSpan font;
        if (title == null || title.isEmpty()) {
            title = getString(R.string.app_name);
        }
        SpannableString ss = new SpannableString(title);

        if (title.equals(getString(R.string.app_name))) {
            fabMenu.setVisibility(View.VISIBLE);
            font = new FontSpan(this, "health_at_home.ttf");
            drawerToggle.setDrawerIndicatorEnabled(true);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        } else {
            fabMenu.setVisibility(View.INVISIBLE);
            font = new FontSpan(this, "default");
            drawerToggle.setDrawerIndicatorEnabled(false);
            drawerLayout.closeDrawer(Gravity.START);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
        // The span covers the whole title, from 0 to its length.
        ss.setSpan(font, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        actionBar.setTitle(ss);
    }

    /**
     * Each button is looked up by id and skipped if absent, so a layout may omit any of them.
     */
    private void bindFabButtons() {
        fabMenu = (FloatingActionsMenu) findViewById(R.id.fam);
        FloatingActionButton fabAddMeasurement = (FloatingActionButton) fabMenu.findViewById(R.id.fam_add_measurement);
        FloatingActionButton fabAddBluetoothDevice = (FloatingActionButton) fabMenu.findViewById(R.id.fam_add_bluetooth_device);
        FloatingActionButton fabAddBtleDevice = (FloatingActionButton) fabMenu.findViewById(R.id.fam_add_btle_device);

        if (fabAddMeasurement != null) {
            fabAddMeasurement.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fabMenu.collapse();
                    // Add manual entry fragment
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.mat_body, new ManualEntryFragment())
                            .addToBackStack("manual_entry_fragment")
                            .commit();

                    // A title other than the app name switches to subview mode. It is undone in
                    // onBackPressed when the last back-stack entry is popped.
                    toggleSubView(getString(R.string.add_manual_entry));
                }
            });
        }

        if (fabAddBtleDevice != null) {
            fabAddBtleDevice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fabMenu.collapse();
                    // The scanner is launched only when an adapter exists and is on; otherwise
                    // checkBluetoothEnabled shows a snackbar.
                    if (checkBluetoothEnabled()) {
                        Intent intent = new Intent(MainActivity.this, ScanForBtleDevices.class);
                        intent.putExtra("AutoConnect", true);
                        startActivity(intent);
                    }
                }
            });
        }

        if (fabAddBluetoothDevice != null) {
            fabAddBluetoothDevice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fabMenu.collapse();
                    openBluetoothSettings();
                }
            });
        }
    }

    /**
     * Opens the system Bluetooth settings screen by explicit component. NEW_TASK starts it in its
     * own task rather than on top of this one.
     */
    private void openBluetoothSettings() {
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        ComponentName component = new ComponentName("com.android.settings",
                "com.android.settings.bluetooth.BluetoothSettings");
        intent.setComponent(component);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Returns true only when an adapter exists and is enabled. The "disabled" snackbar is kept in
     * bluetoothSnackbar, so repeated calls from onResume and STATE_OFF do not stack copies. It is
     * cleared by its Enable action or by STATE_ON.
     */
    private boolean checkBluetoothEnabled() {
        boolean enabled = true;
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            Snackbar.make(coordinatorLayout,
                    "Bluetooth is not supported by this device",
                    Snackbar.LENGTH_INDEFINITE)
                    .show();
            enabled = false;
        } else if (!mBluetoothAdapter.isEnabled()) {
            if (bluetoothSnackbar == null) {
                bluetoothSnackbar = Snackbar.make(coordinatorLayout,
                        "Bluetooth is disabled",
                        Snackbar.LENGTH_INDEFINITE);
                bluetoothSnackbar.setAction("Enable", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openBluetoothSettings();
                        bluetoothSnackbar.dismiss();
                        bluetoothSnackbar = null;
                    }
                });
                bluetoothSnackbar.show();
            }
            enabled = false;
        }
        return enabled;
    }

    /**
     * Swaps the drawer between the side-nav and user-select menus. The menu is cleared first
     * because inflateMenu adds to the existing items. userMenuExpanded records which menu is
     * showing after the swap.
     */
    private void toggleUserSettings() {
        Log.v("MainActivity", "toggleUserSettings() called with: ");
        navigationView.getMenu().clear();
        if (userMenuExpanded) {
            navigationView.inflateMenu(R.menu.mat_side_nav);
            indicatorView.setImageDrawable(getDrawable(R.drawable.ic_arrow_drop_down_white_24px));
        } else {
            navigationView.inflateMenu(R.menu.mat_user_select);
            indicatorView.setImageDrawable(getDrawable(R.drawable.ic_arrow_drop_up_white_24px));
        }
        userMenuExpanded = !userMenuExpanded;
    }

    private void showUploadMeasurementsDialog() {
        Log.v("MainActivity", "uploadMeasurementsDialog() called.");
        new AlertDialog.Builder(this)
                .setTitle(R.string.upload_measurements)
                .setMessage(R.string.upload_measurements_message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d("MainActivity", String.format("%s = [%s]", getString(R.string.send_immediate), preferences.getBoolean(getString(R.string.send_immediate), true)));
                        RealmHelper.deleteAll();
                        drawerLayout.closeDrawer(GravityCompat.START);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create()
                .show();
    }

    private void showDeleteMeasurementsDialog() {
        Log.v("MainActivity", "deleteMeasurementsDialog() called with: ");
        new AlertDialog.Builder(this)
                .setTitle(R.string.delete_queued_title)
                .setMessage(R.string.delete_queued_message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        RealmHelper.deleteAll();
                        drawerLayout.closeDrawer(GravityCompat.START);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create()
                .show();
    }

    /**
     * Deletion is refused when no current patient is stored or at most one patient exists. This
     * way a patient always remains to become current. Otherwise, after confirmation, the first
     * remaining patient is made current.
     */
    private void showDeleteCurrentUserDialog() {
        Log.v("MainActivity", "deleteCurrentUserDialog() called with: ");

        final Realm realm = Realm.getDefaultInstance();
        final String patientId = preferences.getString(getString(R.string.lni_pref_key_current_patient), "");

        // count() <= 1 covers both the empty store and a single patient.
        if (patientId.isEmpty() || realm.where(Patient2.class).count() <= 1) {
            realm.close();
            new AlertDialog.Builder(this)
                    .setTitle(R.string.delete_last_patient_title)
                    .setMessage(R.string.delete_last_patient_message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .create()
                    .show();
        } else {
            // Two patients or more. Ask for confirmation, then set remaining one to 'current'
            new AlertDialog.Builder(this)
                    .setTitle(R.string.remove_user)
                    .setMessage(R.string.remove_user_dialog)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            realm.beginTransaction();
                            // The deletion runs inside a write transaction, as Realm requires for
                            // modifications.
                            realm.where(Patient2.class).equalTo("uid", patientId).findFirst().deleteFromRealm();
                            realm.commitTransaction();
                            onPatientSaved(realm.where(Patient2.class).findFirst().getUid());
                            drawerLayout.closeDrawer(GravityCompat.START);
                        }

                    })
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Runs after either button too, so the Realm is closed here alone.
                            realm.close();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .create()
                    .show();
        }
    }

    /**
     * Runs only on devices with a camera and an activity that handles ACTION_IMAGE_CAPTURE;
     * otherwise tapping the portrait does nothing.
     */
    private void capturePhoto() {
        PackageManager pm = getPackageManager();
        if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (takePictureIntent.resolveActivity(pm) != null) {
                // Request code 5: image capture, handled in onActivityResult
                startActivityForResult(takePictureIntent, 5);
            }
        }
    }

    @Override
    public void onFormCompleted() {
        Log.d("MainActivity", "addModifyPatient() called.");
        boolean popBack = true;
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment instanceof ManagePatientsFragment) {
                popBack = false;
            }
        }
        if (popBack) {
            onBackPressed();
        }
    }

    @Override
    public void onPatientSaved(String uid) {
        Log.v("MainActivity", "setCurrentPatient() called with: uid = [" + uid + "]");
        preferences.edit().putString(getString(R.string.lni_pref_key_current_patient), uid).apply();
        Realm realm = Realm.getDefaultInstance();
        Patient2 currentPatient = realm.where(Patient2.class).equalTo("uid", uid).findFirst();
        if (currentPatient == null) {
            realm.close();
            return;
        }
        nameView.setText(String.format("%s %s", currentPatient.getFirstName(), currentPatient.getLastName()));
        idView.setText(currentPatient.getIdNumber());
        updatePortrait(currentPatient);
        patientListFragment.updateAdapter(uid);

        realm.close();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v("MainActivity", "onActivityResult() called with: requestCode = [" + requestCode + "], resultCode = [" + resultCode + "], data = [" + data + "]");
        // Request code 2: enabling location services
        if (requestCode == 2) {
            Snackbar.make(coordinatorLayout,
                    ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER) ?
                            "Location services (GPS) turned on for BTLE scanning" :
                            "Location services (GPS) NOT granted. Working with BTLE devices not possible",
                    Snackbar.LENGTH_LONG)
                    .show();
        } else if (requestCode == 5 && resultCode == RESULT_OK) {
            saveFaceBitmap(data);
        }
    }

    @Override
    public void onBackPressed() {
        Log.v("MainActivity", "onBackPressed() called");
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
                toggleSubView(null);
            }
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v("MainActivity", "onCreate() called with: savedInstanceState = [" + savedInstanceState + "]");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mat_activity_main);

        setDefaultPreferenceValues();

        ((HealthAtHomeApplication) getApplication()).getAppComponent().injectMainActivity(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinator);
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        patientListFragment = new MeasurementsFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.recycler_view_container, patientListFragment)
                .commit();

        bindFabButtons();

        drawerToggle = new ActionBarDrawerToggle(this,
                drawerLayout,
                toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
        // This arrow shows when toggleSubView disables the drawer indicator. Its click hides the
        // keyboard and goes back, so it behaves like the back key.
        drawerToggle.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodHelper.hideKeyboard(MainActivity.this);
                MainActivity.this.onBackPressed();
            }
        });
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        toggleSubView(getString(R.string.app_name));

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        navigationView.getHeaderView(0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleUserSettings();
            }
        });

        // Within this class, the service is stopped only by the Exit drawer item.
        startService(new Intent(this, BluetoothPanService.class));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.v("MainActivity", "onCreateOptionsMenu() called with: menu = [" + menu + "]");
        getMenuInflater().inflate(R.menu.mat_action_bar, menu);

        portraitView = (ImageView) findViewById(R.id.user_portrait);
        portraitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                capturePhoto();
            }
        });

        nameView = (TextView) findViewById(R.id.user_name);
        idView = (TextView) findViewById(R.id.user_id);
        indicatorView = (ImageView) findViewById(R.id.user_indicator);

        // An empty string is passed when no current patient has been stored.
        onPatientSaved(preferences.getString(getString(R.string.lni_pref_key_current_patient), ""));

        return true;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        Log.v("MainActivity", "onNavigationItemSelected() called with: item = [" + item + "]");
        String title = item.getTitle().toString();
        Fragment fragment = null;

        // Handle navigation view item clicks here.
        int id = item.getItemId();

        switch (id) {
            case R.id.add_user:
                fragment = AddModifyPatientFragment.newInstance(null);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.mat_body, fragment)
                        .addToBackStack(title)
                        .commit();
                toggleSubView(title);
                break;
            case R.id.remove_current_user:
                showDeleteCurrentUserDialog();
                break;
            case R.id.manage_users:
                fragment = ManagePatientsFragment.newInstance();
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.mat_body, fragment)
                        .addToBackStack(title)
                        .commit();
                toggleSubView(title);
                break;
            case R.id.nav_upload_measurements:
                showUploadMeasurementsDialog();
                break;
            case R.id.nav_delete_measurements:
                showDeleteMeasurementsDialog();
                break;
            case R.id.nav_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                drawerLayout.closeDrawer(GravityCompat.START);
                break;
            case R.id.nav_exit:
                stopService(new Intent(this, BluetoothPanService.class));
                finish();
                break;
        }

        return true;
    }

    @Override
    public void onPause() {
        Log.v("MainActivity", "onPause() called with: ");
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
        unregisterReceiver(bluetoothStateReceiver);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.v("MainActivity", "onRestoreInstanceState() called with: subviewTitle = [" + subviewTitle + "]");
        super.onRestoreInstanceState(savedInstanceState);
        subviewTitle = savedInstanceState.getString("subviewTitle", null);
        toggleSubView(subviewTitle);
    }

    @Override
    public void onResume() {
        Log.v("MainActivity", "onResume() called with: ");
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("Display Status");
        filter.addAction("Toast");
        filter.addAction("ActionMeasurementDeliveryNotification");
        LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, filter);
        registerReceiver(bluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        checkBluetoothEnabled();
    }

    /**
     * Adds subviewTitle to bundle
     *
     * @param outState
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.v("MainActivity", "onSaveInstanceState() called with: subviewTitle = [" + subviewTitle + "]");
        super.onSaveInstanceState(outState);
        outState.putString("subviewTitle", subviewTitle);
    }

    /**
     * Pops the fragment back stack
     *
     * @return true
     */
    @Override
    public boolean onSupportNavigateUp() {
        Log.v("MainActivity", "onSupportNavigateUp() called");
        getSupportFragmentManager().popBackStack();
        return true;
    }

    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v("MainActivity", "onReceive() called with: context = [" + context + "], intent = [" + intent + "]");
            if (Objects.equals(intent.getAction(), "Display Status") &&
                    intent.hasExtra("Device status")) {
                String status = intent.getStringExtra("Device status");
                String msg = "";
                if (Objects.equals(status, "Device connected")) {
                    msg = "Device connected";
                } else if (Objects.equals(status, "Device disconnected")) {
                    msg = "Device disconnected";
                }

                Snackbar s = (Snackbar.make(coordinatorLayout, msg, Snackbar.LENGTH_LONG));
                ((TextView) s.getView().findViewById(R.id.snackbar_text)).setMaxLines(10);
                s.show();

            } else if (Objects.equals(intent.getAction(), "ActionMeasurementDeliveryNotification")) {
                Log.v("MainActivity", "Delivery notification received");
                String status = intent.getStringExtra("DeliveryType");
                // Only response code 200 counts as success. A missing extra defaults to 0 and is
                // reported as failed, as is 201.
                String statusText = intent.getIntExtra("ResponseCode", 0) ==
                        200 ? "was successful" : "failed";
                // For example, DeliveryType "TypeFhir" with code 200 gives "FHIR delivery was
                // successful". Any other type gives "Unknown delivery ...".
                String msg = "TypeFhir".equals(status) ? "FHIR delivery " + statusText :
                        "TypeSoap".equals(status) ? "SOAP delivery " + statusText :
                                "Unknown delivery " + statusText;
                Snackbar s = (Snackbar.make(coordinatorLayout, msg, Snackbar.LENGTH_SHORT));
                ((TextView) s.getView().findViewById(R.id.snackbar_text)).setMaxLines(10);
                s.show();
            }
        }
    };

    /**
     * STATE_OFF shows the disabled snackbar. STATE_ON dismisses it and clears the field so a later
     * disable creates a fresh one. Transitional states are ignored.
     */
    private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing extra defaults to ERROR, which matches no case and is ignored.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        checkBluetoothEnabled();
                        break;
                    case (BluetoothAdapter.STATE_TURNING_ON):
                        break;
                    case (BluetoothAdapter.STATE_ON):
                        if (bluetoothSnackbar != null) {
                            bluetoothSnackbar.dismiss();
                            bluetoothSnackbar = null;
                        }
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        break;
                }
            }
        }
    };
}
