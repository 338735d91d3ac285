package com.talnoria.oilbath;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.talnoria.devicefire.R;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import pl.polidea.treeview.TreeViewList;
import pl.polidea.treeview.c_2;
import pl.polidea.treeview.g;
import pl.polidea.treeview.j;

/**
 * Show all received APDUS, and have ability to show history (dump to screen)
 * 
 */
@Deprecated
public class APDUDump extends Activity {
	private TreeNodeAdapter treeAdapter;
	
	private j<Long> treeNodeCollection = null;
	private g<Long> treeStateManager;
	private final Set<Long> selectedIds = new HashSet<Long>();
	private ArrayAdapter<String> apduAdapter, pcd01Adapter, currentAdapter;
	
	// --------  File dialog Stuff --------------
	
	/**
	 * Filter an array of strings by a given suffix
	 * @param allFiles the array of Strings to filter
	 * @param filter the suffix to select by
	 * @return the accepted strings in an Arraylist
	 */
	private ArrayList<String> filterFilesBySuffix(String[] allFiles, String filter){
		
		ArrayList<String> result = new ArrayList<String>(allFiles.length);
		for (String filename: allFiles){
			if (filename.endsWith(filter)){
				result.add(filename);
			}
		}
		return result;
	}
	
	/**
	 * Populate the ArrayAdapters with the names of all the files in this apps private
	 * storage suitable for reading
	 */
	private void populateFileAdapters() {
		ArrayList<String> apduList = filterFilesBySuffix(fileList(), ".apdu");
		ArrayList<String> pcd01List = filterFilesBySuffix(fileList(), ".pcd01");
		apduAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, apduList);
		pcd01Adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, pcd01List);
		currentAdapter = apduAdapter;
	}
	
	private void selectLayoutRadio(int buttonId){
		switch (buttonId){
		case R.id.pcd01_radio:
			setTitle(R.string.pcd01_dialog);
			currentAdapter = pcd01Adapter;
			break;
		case R.id.apdu_radio:
			setTitle(R.string.apdu_dialog);
			currentAdapter = apduAdapter;
			break;
		default:
			return;
		}
		treeStateManager.a();
	}
	
	
	/**
	 * Show a dialog allowing the user to select which of their previously recieved
	 * APDUS to view
	 */
	private View.OnClickListener fileSelectorListener = new View.OnClickListener(){
		@Override
		public void onClick(View clicked) {
			AlertDialog.Builder builder = new AlertDialog.Builder(currentAdapter.getContext());
			builder.setTitle("Select a file...")
					.setAdapter(currentAdapter, new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialog, int which) {
							openFile(currentAdapter.getItem(which));
							dialog.dismiss();
						}})
					.create().show();			
		}
	};
	/* -------------------------------------------------------------------------------- */
	
	
	/**
	 * Open a file of the chosen name, and display its content
	 * @param filename the name of the file to read from within the apps private storage
	 */
	private void openFile(String filename){
		try {
			Startable builder;		// Do not need to hold on to these
			if (filename.endsWith(".pcd01")){
				BufferedReader fis = new BufferedReader(new InputStreamReader(openFileInput(filename))); 
				builder = new Hl7TreeBuilder(treeNodeCollection, treeAdapter, fis);
			} else {
				FileInputStream fis = openFileInput(filename);
				builder = new ApduDumper(treeNodeCollection, treeAdapter, fis);
			}
			builder.start();
			
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "Could not open " + filename, Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * Create and add a menu item to menu using the param as a resource to lookup the
	 * display name
	 * @param menu the menu to add the item to
	 * @param resourceId the resource.id of the name
	 */
	void addMenuItem(Menu menu, int resourceId){
		menu.add(0, resourceId, 0, getString(resourceId));
	}
	
	
	/**
	 * The Activity onCreate method, called at Activity creation, or recreation after re-fire after a
	 * configuration change.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.apdu);
		
		/* Create the tree model */
		treeNodeCollection = new c_2<Long>();
		treeStateManager = new g<Long>(treeNodeCollection);
		
		@SuppressWarnings("deprecation")
		TreeViewList treeView = (TreeViewList) findViewById(R.id.treeView);
		treeAdapter = new TreeNodeAdapter(this, selectedIds, treeNodeCollection, 4);
		treeView.setAdapter(treeAdapter);  
		treeView.setCollapsible(true);
		treeView.setDividerHeight(1);
		
		populateFileAdapters();
		Button fileSelector = (Button)findViewById(R.id.file_selector);
		fileSelector.setOnClickListener(fileSelectorListener);
		
		RadioGroup layoutChooser = (RadioGroup)findViewById(R.id.layout_radio);
		
		/** Selects the adapter matching the checked radio button */
		RadioGroup.OnCheckedChangeListener radioListener = new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				selectLayoutRadio(checkedId);
			}
		};
		// Select initial adapter, then set listener
		selectLayoutRadio(layoutChooser.getCheckedRadioButtonId());
		
		layoutChooser.setOnCheckedChangeListener(radioListener);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean superResult = super.onCreateOptionsMenu(menu);
		addMenuItem(menu, R.string.expand_nodes);
		addMenuItem(menu, R.string.collapse_nodes);
		addMenuItem(menu, R.string.clear_debugging);
		return superResult;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		if (item.getItemId() == R.string.expand_nodes){
			treeNodeCollection.e(null);
		} else if (item.getItemId() == R.string.collapse_nodes){
			treeNodeCollection.f(null);
		} else if (item.getItemId() == R.string.clear_debugging){
			// Delete debug files
			for (String filename: fileList()){
				if (filename.endsWith(".apdu") || filename.endsWith(".pcd01")){
					deleteFile(filename);
				}
			}
			recreate();
		} else {
			result = false;
		}
		return result;
	}


	/**
	 * Return non-configuration data.
	 * Used for managing the TreeView
	 * @see android.app.Activity#onRetainNonConfigurationInstance()
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
	    final TreeNodeAdapter tna = this.treeAdapter;
	    return tna;
	}
}
