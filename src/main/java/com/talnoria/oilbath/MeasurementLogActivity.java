/*
 * Displays live waveforms and per-agent status dots, fed by local broadcasts, and offers an
 * options menu that opens the app's other screens. The receiver is registered in onResume and
 * removed in onPause. Each broadcast's extras decide what it does: redraw the status dots from
 * BluetoothPanService's state map, show a toast or dialog, render a waveform through showRtsa, or
 * drop waveform key mappings. Waveform views live in a static list reached through a static key
 * map, and the list adapter serves those same view objects as its rows. On API 23 and later,
 * onCreate chains dialogs that ask for location permission and then for GPS; horizontal swipes
 * switch the ViewFlipper's pages.
 */
package com.talnoria.oilbath;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.talnoria.ahd.association.AssociationState;
import com.talnoria.ahd.association.NexusAgent;
import com.talnoria.ahd.hdpadapter.bluetooth.BluetoothUtil;
import com.talnoria.ahd.material.HealthAtHomeApplication;
import com.talnoria.ahd.material.controller.MainActivity;
import com.talnoria.ahd.material.model.AppPreferences;
import com.talnoria.ahd.hdpadapter.btle.ScanForBtleDevices;
import com.talnoria.ahd.material.model.RealmHelper;
import com.talnoria.devicefire.R;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

@Deprecated
@SuppressLint("NewApi")
public class MeasurementLogActivity extends Activity
{
	/**
	 * Instance field, so it is null on every new activity instance, and onCreate's null check
	 * always builds a fresh list and adapter.
	 */
	private ListView rtsaList;
	/**
	 * Static, but both are cleared in onDestroy because the views belong to the activity that
	 * created them. onCreate re-adds any remaining views to the new adapter.
	 */
	private static ArrayList<WaveFormView> waveFormViews = new ArrayList<WaveFormView>();
	/**
	 * Maps the key typecode + index to a position in waveFormViews. The key is a sum, so typecode
	 * 3 with index 1 and typecode 2 with index 2 both give 4 and share one entry.
	 */
	private static TreeMap<Integer, Integer> rtsaIds = new TreeMap<Integer, Integer>();
	private RtsaAdapter adapter;
	/**
	 * Text shown by the next dialog onCreateDialog builds. Callers set it immediately before
	 * showDialog, because the builder reads it at creation time.
	 */
	private String dialogMessage;
	/**
	 * showDialog caches a dialog per id and calls onCreateDialog only the first time an id is
	 * used. The receiver therefore post-increments this counter from 100 so each message gets a
	 * new dialog. Ids 3 and 4 are reserved for the location prompts handled in onCreateDialog's
	 * button.
	 */
	private static int dialogId = 100;
	/**
	 * X position recorded on ACTION_DOWN and compared with the ACTION_UP position to detect a
	 * swipe.
	 */
	private float touchDownX;
	private ViewFlipper viewFlipper;
	/**
	 * Set to this in onCreate, together with context, so the anonymous receiver and the posted
	 * Runnable can reach the activity.
	 */
	private MeasurementLogActivity activity;
	private Context context;
	public static Context activeContext = null;
	/**
	 * Filled by the app component injection at the start of onCreate, which must run before
	 * isSaveApduDumps is read.
	 */
	AppPreferences settings;
	
	/**
	 * One intent may carry several extras, and each block below runs independently in this order.
	 * The handling is chosen by extras, not by which of the six registered actions was sent.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getBooleanExtra("State Changed", false))
			{
				Log.d("MeasurementLog", "onReceive: KEY_STATE_CHANGED");
				refreshStatusIcons();
			}
			
			String toastMessage = intent.getStringExtra("Toast");
			if (toastMessage != null)
			{
				// The prefixed text goes to the toast and is also left in dialogMessage.
				dialogMessage = "\n INFO MESSAGE:\n" + toastMessage;
				Toast.makeText(context, dialogMessage, Toast.LENGTH_SHORT).show();
			}
			
			String dialogMessageStr = intent.getStringExtra("Dialog");
			if (dialogMessageStr != null)
			{
				dialogMessage = "\n MESSAGE:\n" + dialogMessageStr;
				// Post-increment gives the next Dialog extra a new id, so a fresh dialog with the
				// current message is built instead of the cached one being reshown.
				activity.showDialog(dialogId++);
			}
			
			String apsMessage = intent.getStringExtra("APS message");
			if (apsMessage != null)
			{
				dialogMessage = "\n APS Command sent:\n" + apsMessage;
				Toast.makeText(context, apsMessage, Toast.LENGTH_SHORT).show();
			}
			
			int[] rtsa = intent.getIntArrayExtra("Received RTSA");
			if (rtsa != null)
			{
				// showRtsa also takes the rtsaIds lock inside this one, so the locks are always
				// taken in the order waveFormViews then rtsaIds.
				synchronized (waveFormViews)
				{
					showRtsa(rtsa);
				}
			}
			
			Integer clearRtsaId = intent.getIntExtra("Clear RTSA", 0);
			
			// Removes only the key-to-position mapping; the view stays in waveFormViews. A later
			// RTSA with the same key therefore appends a new view at the end of the list.
			int[] removeDialogs = intent.getIntArrayExtra("Dialogs to remove");
			if (removeDialogs != null)
			{
				synchronized (rtsaIds)
				{
					for (int x = 0; x < removeDialogs.length; x++)
					{
						if (rtsaIds.containsKey(removeDialogs[x]))
						{
							Log.i("MeasurementLog", "RTSA with id " + rtsaIds.get(removeDialogs[x]) + " has been removed.");
							rtsaIds.remove(removeDialogs[x]);
							// Releases the orientation to follow the sensor; onStart sets it back
							// to SCREEN_ORIENTATION_USER.
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
						}
					}
				}
			}
		}
	};
	
	/**
	 * Converts an adapter position into a child index of the visible rows. For example, position 5
	 * with first visible position 3 gives child 2. An off-screen row has no child, so getChildAt
	 * returns null.
	 */
	private void updateRtsaView(int position, WaveFormView wfv)
	{
		View child = rtsaList.getChildAt(position - rtsaList.getFirstVisiblePosition());
		if (child == null)
			return;
	}

	/**
	 * waveformInfo[0] is the typecode used to look up the Reading array in the service's spec map,
	 * and waveformInfo[1] indexes into that array. The array must therefore have at least two
	 * entries, and the index must be within the readings.
	 */
	private void showRtsa(int[] waveformInfo)
	{
		int typecode = waveformInfo[0];
		int index = waveformInfo[1];
		
		@SuppressWarnings("unchecked")
		Reading[] readings = (Reading[]) (BluetoothPanService.instance.getMeasurementSpecs().get(typecode));
		
		if (readings == null || readings.length == 0)
			return;
		
		int id = waveFormViews.size();

		// Check for the existence of a waveform with this type,
		// if none exists, create a new waveform
		int offset = 0;
		synchronized (rtsaIds)
		{
			// A new key gets the current list size as its position before the view is appended.
			// For example, with an empty list the key maps to 0, which is the index the new view
			// then occupies.
			if (!rtsaIds.containsKey(typecode + index))
			{
				rtsaIds.put(typecode + index, waveFormViews.size());
				waveFormViews.add(waveFormViews.size(), new WaveFormView(this, 1.0, "Unknown Object"));
			}
			
			offset = rtsaIds.get(typecode + index);
		}

		// Draw the waveforms
		Log.d("MeasurementLog", "RTSA id being shown = " + offset);

		// Range, sampling, colours and title are set once per view; the init flag keeps later
		// frames from resetting them.
		if (!waveFormViews.get(offset).isInit())
		{
			waveFormViews.get(offset).setRange(readings[index].getMin(), readings[index].getMax(), readings[index].getRange());
			waveFormViews.get(offset).setSampling(readings[index].getScale(), readings[index].getIndex(), readings[index].getPrecision());
			waveFormViews.get(offset).setColors(Color.argb(255, 255, 200, 0), Color.argb(255, 150, 100, 0));
			waveFormViews.get(offset).setTitle(readings[index].getLabel());
			waveFormViews.get(offset).setDynamicMaxMin(readings[index].isEnabled());
			waveFormViews.get(offset).setInit(true);
		}

		waveFormViews.get(offset).setData(readings[index].getValues());

		// An adapter with no more items than offset does not yet hold this view. For example,
		// offset 0 with an empty adapter adds it. Otherwise the row already exists and only needs
		// redrawing.
		if (adapter.getCount() <= offset)
			adapter.add(waveFormViews.get(offset));
		else
			updateRtsaView(offset, waveFormViews.get(offset));
		waveFormViews.get(offset).renderFrame();
	}
	
    @TargetApi(Build.VERSION_CODES.M)
	private void requestLocationPermission()
	{
		// Request code 1 is matched in onRequestPermissionsResult.
		requestPermissions(new String[] { Manifest.permission.ACCESS_COARSE_LOCATION }, 1);
	}
	
	@TargetApi(Build.VERSION_CODES.M)
	private void openLocationSettings()
	{
		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		// Opens the system location settings with request code 2. dialogId is then reset so
		// receiver dialogs number from 100 again.
		startActivityForResult(intent, 2);
		
		dialogId = 100;
	}
	
	/**
	 * Rebuilds every dot from the service's current state map on the dots view's message queue.
	 * This runs after any pending layout pass, so getHeight reflects the laid-out size.
	 */
	public void refreshStatusIcons()
	{
		final ViewGroup dots = (ViewGroup) findViewById(R.id.dots);

		dots.post(new Runnable()
		{
			public void run()
			{
				dots.removeAllViews();

				// Before the service has set its instance no states are read, so the dots that
				// were just removed leave the row empty.
				TreeMap<Integer, AssociationState> states = BluetoothPanService.instance == null ? null : BluetoothPanService.instance.getStates();
				
				if (states != null)
				{
					synchronized (states)
					{
						Integer removeId = null;
						// At most one DISCONNECTED key is removed per pass: the last one in
						// ascending key order. Any others are still drawn red and are removed on
						// later refreshes.
						for (Integer key : states.keySet())
						{
							AssociationState state = states.get(key);
							
							AgentStatusIcon dot = new AgentStatusIcon(context);

							if (state == (AssociationState.UNASSOCIATED))
								dot.setColor(Color.argb(255, 0, 100, 255));

							if ((state == (AssociationState.WAITING_BOTH)) || (state == (AssociationState.CONFIGURING)))
								dot.setColor(Color.argb(255, 0, 200, 255));

							if ((state == (AssociationState.WAITING_CONFIG)))
								dot.setColor(Color.argb(255, 0, 255, 200));

							if ((state == (AssociationState.WAITING_MDS)))
								dot.setColor(Color.argb(255, 0, 255, 100));

							if ((state == (AssociationState.OPERATING_PEND)))
								dot.setColor(Color.argb(255, 255, 255, 100));

							if ((state == (AssociationState.OPERATING)))
								dot.setColor(Color.argb(255, 0, 255, 0));

							if ((state == (AssociationState.DISASSOCIATING)))
								dot.setColor(Color.argb(255, 255, 200, 0));

							if ((state == (AssociationState.DISCONNECTED)))
							{
								removeId = key;
								dot.setColor(Color.argb(255, 255, 50, 0));
							}
							
							// Passing the container height as both width and height makes each dot
							// a square as tall as the row.
							dots.addView(dot, dots.getHeight(), dots.getHeight());							
						}
						
						// Removal waits until after the loop, because changing a TreeMap while
						// iterating its keySet throws ConcurrentModificationException.
						if (removeId != null)
							BluetoothPanService.instance.getStates().remove(removeId);
					}
				}
			}

		});
	}
	
	/**
	 * The string resource id serves as both the menu item id and its title, which is why
	 * onOptionsItemSelected compares item ids against R.string values.
	 */
	void addMenuItem(Menu menu, int menuId)
	{
		menu.add(Menu.NONE, menuId, Menu.NONE, getString(menuId));
	}
	
	/**
	 * Child views get the event first, then it always goes to onTouchEvent, so a swipe that starts
	 * over a waveform row still flips pages.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent evt)
	{
		super.dispatchTouchEvent(evt);
		return onTouchEvent(evt);
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        ((HealthAtHomeApplication) getApplication()).getAppComponent().injectMeasurementLogActivity(this);

		setContentView(R.layout.measure_log);
		getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#000000")));
		setTitle(R.string.app_name);
		getActionBar().setDisplayShowHomeEnabled(true); 
		getActionBar().setLogo(R.drawable.lni_logo_40);
		getActionBar().setDisplayUseLogoEnabled(true);

		activeContext = this;
		context = this;
		activity = this;
		
		// Starting an already running service only delivers another start command to it, so
		// calling this on every onCreate is harmless.
		startService(new Intent(this, BluetoothPanService.class));
		
		viewFlipper = (ViewFlipper) findViewById(R.id.viewflipper);
		
		if (settings.isSaveApduDumps())
			NexusAgent.setLabel(getFilesDir().toString());

		if (rtsaList == null)
		{
			rtsaList = (ListView) findViewById(R.id.rtsalist);

			// The base adapter starts with its own empty list. The loop re-adds any views still
			// held in the static list.
			adapter = new RtsaAdapter(context, R.layout.waveform_layout, waveFormViews);
			rtsaList.setAdapter(adapter);

			for (WaveFormView wfv : waveFormViews)
				adapter.add(wfv);
		}
		

		// If permission is missing, dialog 3 is shown, and its close button requests the
		// permission. If permission is granted but GPS is off, dialog 4 is shown, and its button
		// opens location settings. Either way, dialogId returns to 100 afterwards.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
			{
				dialogMessage = getString(R.string.wtfgoogle);
				dialogId = 3;
				
				showDialog(dialogId);
				dialogId = 100;
			}
			else
			{
				LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
				{
					dialogMessage = getString(R.string.wtfgoogle_gps);
					dialogId = 4;
					
					showDialog(dialogId);
					dialogId = 100;
				}
			}
		}
	}

	/**
	 * The id is captured as final so the close button can start the matching follow-up for ids 3
	 * and 4. Outside touches do not dismiss the dialog, so the button is the only way out.
	 */
	@Override
	protected Dialog onCreateDialog(final int id)
	{
		Log.d("MeasurementLog", "Starting builder for dialog id " + id);
		Log.d("MeasurementLog", "Response:\n" + dialogMessage);

		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.dialog, null);

		TextView message = (TextView) layout.findViewById(R.id.dialogMessage);
		message.setText(dialogMessage);

		AlertDialog dialog = new AlertDialog.Builder(this).setView(layout).setNegativeButton("Close dialog " + id, new DialogInterface.OnClickListener()
		{

			public void onClick(DialogInterface dlg, int arg1)
			{
				if (arg1 == DialogInterface.BUTTON_NEGATIVE)
				{
					dlg.cancel();
					
					switch(id)
					{
					case 3:
						requestLocationPermission();
						break;
					case 4:
						openLocationSettings();
						break;
					}
				}
			}

		}).create();

		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Items are added in a fixed order. The BLE scan entry appears only on API 18 and later,
		// and only when the device reports Low Energy support.
		final boolean result = super.onCreateOptionsMenu(menu);
		
		addMenuItem(menu, R.string.cro_menu);
		addMenuItem(menu, R.string.manage_devices);
		addMenuItem(menu, R.string.select_specializations);
		addMenuItem(menu, R.string.clear_measurements);
		addMenuItem(menu, R.string.clear_configurations);
		addMenuItem(menu, R.string.advanced_settings);
		addMenuItem(menu, R.string.connect_ble_devices);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && BluetoothUtil.isLowEnergySupported(context))
			addMenuItem(menu, R.string.scan_connect_btle_devices);
		addMenuItem(menu, R.string.disconnect_devices);
		addMenuItem(menu, R.string.access_healthlinkexchange);
		addMenuItem(menu, R.string.select_options);
		addMenuItem(menu, R.string.dump_dialog);
		addMenuItem(menu, R.string.terminate);
		addMenuItem(menu, R.string.about_dialog);
		
		return result;
	}

	@Override
	public void onDestroy()
	{
		Log.i("MeasurementLog", "Measurement Log Activity has been destroyed.");

		// Both collections are cleared under the same lock that showRtsa and the receiver use for
		// rtsaIds.
		synchronized (rtsaIds)
		{
			rtsaIds.clear();
			waveFormViews.clear();
		}

		super.onDestroy();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;
		
		// This item sits outside the else-if chain below and leaves result false, even though it
		// starts MainActivity.
		if(item.getItemId() == R.string.cro_menu){
			startActivity(new Intent(this, com.talnoria.ahd.material.controller.MainActivity.class));
		}
		
		if (item.getItemId() == R.string.clear_configurations)
		{
			result = true;

			ConfigurationDatabase cdb = new ConfigurationDatabase(this);
			cdb.clearConfigurations();
		}
		else if (item.getItemId() == R.string.manage_devices)
		{
			result = true;
			
			Intent intent = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
			// With NO_HISTORY the launched screen is dropped from the back stack once the user
			// leaves it, so Back returns here.
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(intent);
		}
		else if (item.getItemId() == R.string.connect_ble_devices)
		{
			result = true;
			
			Intent intent = new Intent(this, ConnectToBTDevice.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(intent);
		}
		else if (item.getItemId() == R.string.advanced_settings)
		{
			Intent intent = new Intent(this, WanSettingsActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			
			result = true;
			
			startActivity(intent);
		}
		else if (item.getItemId() == R.string.access_healthlinkexchange)
		{
			Intent intent = new Intent(this, HleWebActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			result = true;
			
			startActivity(intent);
		}
		else if (item.getItemId() == R.string.select_specializations)
		{
			Intent intent = new Intent(this, SpecializationsActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			result = true;
			
			startActivity(intent);
		}
		else if (item.getItemId() == R.string.dump_dialog)
		{
			Intent intent = new Intent(this, APDUDump.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			result = true;
			
			startActivity(intent);
		}
		else if (item.getItemId() == R.string.about_dialog)
		{
			Intent intent = new Intent(this, AboutDialog.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			result = true;
			
			startActivity(intent);
		}
		else if (item.getItemId() == R.string.clear_measurements)
		{
			result = true;

			RealmHelper.deleteAll();
		}
		else if (item.getItemId() == R.string.scan_connect_btle_devices)
		{
			result = true;

			startActivity(new Intent(this, ScanForBtleDevices.class).putExtra("AutoConnect", true));
		}
		else if (item.getItemId() == R.string.disconnect_devices)
		{
			result = true;

			startActivity(new Intent(this, DisconnectDevices.class).putExtra("EmpaticaServiceStarted", false));
		}
		else if (item.getItemId() == R.string.select_options)
		{
			result = true;

			startActivity(new Intent(this, SelectOptions.class));
		}
		else if (item.getItemId() == R.string.terminate)
		{
			result = true;

			// Stops the service before finishing; onDestroy then clears the static waveform state.
			stopService(new Intent(this, BluetoothPanService.class));
			finish();
		}

		return result;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		Log.i("MeasurementLog", "Measurement Log Activity has Paused.");

		// Pairs with the registration in onResume. Broadcasts sent while paused are not delivered
		// to this receiver, which is why onResume refreshes the dots.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		Log.i("MeasurementLog", "Unregistrations of Broadcast managers completed. Returning from onPause().");
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Runs whatever the grant result. It checks GPS and, if GPS is off, shows dialog 4 with a
		// post-increment, which leaves dialogId at 5.
		if (requestCode == 1)
		{
			dialogId = 100;
			
			LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
			{
				dialogMessage = getString(R.string.wtfgoogle_gps);
				dialogId = 4;
				
				showDialog(dialogId++);				
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		Log.i("MeasurementLog", "Measurement Log Activity has Resumed.");

		// These six actions must match the ones the senders broadcast; the receiver then branches
		// on extras.
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("Display RTSA");
		intentFilter.addAction("Display Status");
		intentFilter.addAction("Display Message");
		intentFilter.addAction("Hdata Status");
		intentFilter.addAction("Remove Dialogs");
		intentFilter.addAction("APS command");

		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);
		
		refreshStatusIcons();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		Log.i("MeasurementLog", "Measurement Log Activity has Started.");

		// Lets the user's rotation setting apply each time the activity becomes visible.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);

	}

	@Override
	public void onStop()
	{
		super.onStop();
		Log.i("MeasurementLog", "Measurement Log Activity has Stopped.");
	}

	/**
	 * A swipe must move more than 200 pixels. For example, down at 100 and up at 350 is a right
	 * swipe of 250, which calls showNext unless the first page is showing. A left swipe calls
	 * showPrevious unless page 1 is showing or no waveforms exist. Blocked swipes return true.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean result = true;
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				touchDownX = event.getX();
				break;
			case MotionEvent.ACTION_UP:
				float currentX = event.getX();

				if (touchDownX < currentX)
				{
					if ((touchDownX + 200 >= currentX) || (viewFlipper.getDisplayedChild() == 0))
						break;
					viewFlipper.showNext();
				}

				if (touchDownX > currentX)
				{
					if ((touchDownX - 200 <= currentX) || (viewFlipper.getDisplayedChild() == 1) || waveFormViews.isEmpty())
						break;
					viewFlipper.showPrevious();
				}

				// A completed flip (or no horizontal movement) is reported as not handled
				result = false;
				break;

			default:
				break;
		}
		return result;
	}
	
	/**
	 * Keeps a reference to the shared static list so getView can return the stored view objects
	 * themselves as rows.
	 */
	public class RtsaAdapter extends ArrayAdapter<WaveFormView>
	{
		Context context = null;
		List<WaveFormView> waveForms = null;

		public RtsaAdapter(Context context, int textViewResourceId, List<WaveFormView> waveFormViews)
		{
			super(context, textViewResourceId);
			this.context = context;
			this.waveForms = waveFormViews;
			Log.d("MeasurementLog", "Creating RtsaAdapter");
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			Log.d("MeasurementLog", "getView() called with: " + "position = [" + position + "], convertView = [" + convertView + "], parent = [" + parent + "]");

			// Recycled rows can be cast safely because this adapter only hands out WaveFormView
			// objects as rows.
			WaveFormView wfr = (WaveFormView) convertView;

			if (wfr == null)
			{
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
				View layout = inflater.inflate(R.layout.waveform_layout, parent, false);

				wfr = (WaveFormView) layout.findViewById(R.id.waveformview);
			}

			// onCreate and showRtsa add views to the adapter in list-index order, so an adapter
			// position equals the index in waveForms. The inflated view is returned only for a
			// position past the end of the list.
			if (position < waveForms.size())
				return waveForms.get(position);

			return wfr;
		}
	}
}
