/*
 * Shows a form that creates a new Patient2 record in Realm or edits the one given to newInstance.
 * On the very first run it also collects account settings, which go into shared preferences.
 * onAttach opens the Realm and preferences and requires the host to implement
 * FragmentInteractionListener. onCreateView binds the views, fills them from the patient or sets
 * up first-patient mode when the store is empty, then applies any saved instance state. Submitting
 * reads the fields, maps the authority label back to its value, validates, and writes the patient
 * in one Realm transaction; callers tell create from edit by checking the patient field before and
 * after submitForm.
 */
package com.talnoria.ahd.material.controller;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.Toast;

import com.talnoria.ahd.material.model.Patient2;
import com.talnoria.ahd.material.view.ClickToSelectEditText;
import com.talnoria.devicefire.R;

import io.realm.Realm;
import io.realm.RealmQuery;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link AddModifyPatientFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class AddModifyPatientFragment extends Fragment {
	private EditText firstNameView;
	private EditText lastNameView;
	private EditText patientIdView;
	private EditText operatorIdView;
	private EditText dateOfBirthView;
	private EditText accountNameView, accountPasswordView;
	private EditText programNameView;
	private EditText businessPartnerNameView;
	private EditText authorityIdView;
	private ClickToSelectEditText<String> authorityTypeView;
	/**
	 * Parallel arrays loaded from resources in onCreateView: the label at index i is shown for the
	 * value at index i, and the two lookups below depend on that pairing.
	 */
	private String[] authorityTypeValues;
	private String[] authorityTypeLabels;
	private Switch currentPatientSwitch;
	private ImageView notifierView;
	/**
	 * Two-digit year pattern; on parsing, Java places a "yy" year within 80 years before and 20
	 * years after the current date.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy", Locale.getDefault());
	/**
	 * Kept apart from the text box because the box only shows the formatted date. It stays null
	 * until the date is picked, taken from the patient or restored, and savePatient stores
	 * whatever it holds.
	 */
	private Date dateOfBirth;
	private Realm realm;
	private FragmentInteractionListener listener;
	private SharedPreferences preferences;
	/**
	 * Null means the form creates a new record; savePatient sets it to the created object, so
	 * after a successful submit it is never null.
	 */
	private Patient2 patient;
	/**
	 * True only in first-patient mode; it gates account validation and the preference writes in
	 * submitForm.
	 */
	private boolean accountFieldsShown = false;

	/**
	 * Passing null opens an empty form for a new patient.
	 */
	public static AddModifyPatientFragment newInstance(Patient2 patient) {
		AddModifyPatientFragment fragment = new AddModifyPatientFragment();
		fragment.patient = patient;
		return fragment;
	}

	/**
	 * The operator ID box shows the patient's stored password, matching savePatient, which stores
	 * that box into setPassword. The authority type is shown by its label so submitForm can map it
	 * back.
	 */
	private void populateFields() {
		firstNameView.setText(patient.getFirstName());
		lastNameView.setText(patient.getLastName());
		patientIdView.setText(patient.getIdNumber());
		operatorIdView.setText(patient.getPassword());

		Date dob = patient.getDateOfBirth();
		if (dob != null) {
			dateOfBirthView.setText(dateFormat.format(dob));
			dateOfBirth = dob;
		}

		authorityTypeView.setText(authorityTypeLabel(patient.getAssigningAuthorityType()));
		authorityIdView.setText(patient.getAssigningAuthorityId());
		// On when the current-patient preference holds this patient's uid; a missing preference
		// reads as an empty string.
		currentPatientSwitch.setChecked(
				preferences.getString(getString(R.string.lni_pref_key_current_patient), "")
						.equals(patient.getUid()));
		// With only one stored patient, the switch is forced on and hidden so that patient cannot
		// be unset as current.
		if (realm.where(Patient2.class).count() == 1)
			hideCurrentPatientSwitch();

	}

	/**
	 * A missing key keeps the current text. dateOfBirth is restored from its saved time; without
	 * it the text is re-parsed, and on a parse failure the previous value stays.
	 */
	private void restoreState(Bundle savedInstanceState) {
		// Runs after populateFields or setupFirstPatient, so saved text overrides values just
		// copied from the stored patient.
		accountNameView.setText(savedInstanceState.getString("accountNameView",
				accountNameView.getText().toString()));
		accountPasswordView.setText(savedInstanceState.getString("accountPasswordView",
				accountPasswordView.getText().toString()));
		programNameView.setText(savedInstanceState.getString("programNameView",
				programNameView.getText().toString()));
		businessPartnerNameView.setText(savedInstanceState.getString("businessPartnerNameView",
				businessPartnerNameView.getText().toString()));

		firstNameView.setText(savedInstanceState.getString("patientFirstNameView",
				firstNameView.getText().toString()));
		lastNameView.setText(savedInstanceState.getString("patientLastNameView",
				lastNameView.getText().toString()));
		patientIdView.setText(savedInstanceState.getString("patientIdView",
				patientIdView.getText().toString()));
		operatorIdView.setText(savedInstanceState.getString("operatorIdView",
				operatorIdView.getText().toString()));
		dateOfBirthView.setText(savedInstanceState.getString("patientDOBView",
				dateOfBirthView.getText().toString()));
		if (savedInstanceState.containsKey("patientDOB")) {
			dateOfBirth = new Date(savedInstanceState.getLong("patientDOB"));
		} else if (!dateOfBirthView.getText().toString().isEmpty()) {
			try {
				dateOfBirth = dateFormat.parse(dateOfBirthView.getText().toString());
			} catch (ParseException pe) {
				Log.e("AddModifyPatientFrag", "onCreateView: ", pe);
			}
		}
		// The default is the state set just before, so a forced-on, hidden switch stays on when
		// the key is absent.
		currentPatientSwitch.setChecked(
				savedInstanceState.getBoolean("currentPatientView", currentPatientSwitch.isChecked()));
	}

	/**
	 * First-patient mode: account fields become required, the patient is always made current, and
	 * the first_patient section with its skip button is shown.
	 */
	private void setupFirstPatient(View view) {
		accountFieldsShown = true;
		hideCurrentPatientSwitch();
		view.findViewById(R.id.first_patient).setVisibility(View.VISIBLE);
		Button skipButton = (Button) view.findViewById(R.id.skip_button);
		// Skip fills every field with resource defaults, submits, and then calls onFormCompleted
		// whether or not submitForm saved anything.
		skipButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// STS account defaults
				String accountDefault = getString(R.string.wan_sts_account_default);
				String accountPassword = getString(R.string.account_password);
				String programDefault = getString(R.string.wan_sts_program_default);
				String businessPartnerDefault = getString(R.string.wan_sts_business_partner_default);

				// Patient defaults
				String givenNameDefault = getString(R.string.wan_givenname_default);
				String familyNameDefault = getString(R.string.wan_familyname_default);
				String patientIdDefault = getString(R.string.wan_pid_default);
				String patientIdAuthTypeDefault = getString(R.string.wan_assigning_auth_type_default);
				String patientIdAuthDefault = getString(R.string.wan_assigning_auth_default);

				firstNameView.setText(givenNameDefault);
				lastNameView.setText(familyNameDefault);
				// Set directly because the date text box is not updated here; the stored birth
				// date becomes the start of the epoch.
				dateOfBirth = new Date(0);
				patientIdView.setText(patientIdDefault);
				// Blank, so the saved patient's password is an empty string.
				operatorIdView.setText("");
				// The default is a type value; it is turned into its label because submitForm maps
				// labels, not values, back to types.
				authorityTypeView.setText(authorityTypeLabel(patientIdAuthTypeDefault));
				authorityIdView.setText(patientIdAuthDefault);

				accountNameView.setText(accountDefault);
				accountPasswordView.setText(accountPassword);
				programNameView.setText(programDefault);
				businessPartnerNameView.setText(businessPartnerDefault);
				submitForm();
				listener.onFormCompleted();
			}
		});
	}

	/**
	 * Every write happens inside one transaction. A new object is created only when no patient is
	 * being edited.
	 */
	private void savePatient(String firstName, String lastName, String idNumber, String password,
	                         String authorityType, String authority, boolean currentPatient) {
		realm.beginTransaction();
		if (patient == null) {
			// Generate a unique client ID
			String clientIDCandidate = UUID.randomUUID().toString();
			// Draws fresh UUIDs until none matches an existing uid, so the new record's uid is
			// unique in the store.
			while (realm.where(Patient2.class).equalTo("uid", clientIDCandidate).count() > 0) {
				clientIDCandidate = UUID.randomUUID().toString();
			}

			// createObject and initUid must run inside the open transaction.
			patient = realm.createObject(Patient2.class);
			patient.initUid(clientIDCandidate);
		}
		patient.setFirstName(firstName);
		patient.setLastName(lastName);
		patient.setIdNumber(idNumber);
		patient.setPassword(password);
		patient.setDateOfBirth(dateOfBirth);
		patient.setAssigningAuthorityId(authority);
		patient.setAssigningAuthorityType(authorityType);
		realm.commitTransaction();

		// The listener hears about the save only when the current-patient switch was on; it gets
		// the uid, not the ID number.
		if (currentPatient) {
			listener.onPatientSaved(patient.getUid());
		}

	}


	/**
	 * The calendar is shared by both date listeners in onCreateView. It starts at today, and each
	 * pick is written into it, so the dialog reopens on the last chosen date.
	 */
	private void showDatePicker(final Calendar calendar, final View view) {
		DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker datePicker, int year,
			                      int monthOfYear, int dayOfMonth) {
				calendar.set(Calendar.YEAR, year);
				calendar.set(Calendar.MONTH, monthOfYear);
				calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				AddModifyPatientFragment.this.dateOfBirth = calendar.getTime();
				// Clears any error on the field now that a date exists.
				dateOfBirthView.setError(null);
				dateOfBirthView.setText(dateFormat.format(dateOfBirth));

				// Move focus to the next field
				view.requestFocus();
				view.callOnClick();

			}
		};

		// Calendar.MONTH is zero-based, as DatePickerDialog expects, and Calendar.DATE is the same
		// field as DAY_OF_MONTH.
		new DatePickerDialog(getActivity(), date,
				calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DATE)).show();
	}

	private boolean isNullOrEmpty(String string) {
		return string == null || string.isEmpty();
	}

	/**
	 * Every field is checked instead of stopping at the first failure, so all empty fields get the
	 * required-field error at once.
	 */
	private boolean validateAccountFields(String accountName, String accountPassword,
	                                      String programName, String businessPartnerName) {
		final String reqField = getString(R.string.err_required_field);
		boolean okay = true;
		if (isNullOrEmpty(accountName)) {
			accountNameView.setError(reqField);
			okay = false;
		}
		if (isNullOrEmpty(accountPassword)) {
			accountPasswordView.setError(reqField);
			okay = false;
		}
		if (isNullOrEmpty(programName)) {
			programNameView.setError(reqField);
			okay = false;
		}
		if (isNullOrEmpty(businessPartnerName)) {
			businessPartnerNameView.setError(reqField);
			okay = false;
		}
		return okay;
	}

	/**
	 * The arguments come from getText().toString() and are assumed non-null. The authority ID and
	 * type are not required, so empty ones still take part in the duplicate check.
	 */
	private boolean validatePatientFields(String patientFirstName, String patientLastName,
			String patientId, String patientIdAuthorityId, String patientIdAuthorityType) {
		final String reqField = getString(R.string.err_required_field);
		boolean okay = true;
		if (patientFirstName.isEmpty()) {
			firstNameView.setError(reqField);
			okay = false;
		}
		if (patientLastName.isEmpty()) {
			lastNameView.setError(reqField);
			okay = false;
		}
		if (patientId.isEmpty()) {
			patientIdView.setError(reqField);
			okay = false;
		}
		// Verify that this isn't going to create a duplicate
		RealmQuery<Patient2> query = realm.where(Patient2.class)
				.equalTo("idNumber", patientId)
				.equalTo("assigningAuthorityId", patientIdAuthorityId)
				.equalTo("assigningAuthorityType", patientIdAuthorityType);

		// Example: editing patient A whose ID, authority ID and type are unchanged matches A
		// itself, so no error is set; the same values on a new form, where patient is null, are
		// rejected.
		if (query.count() != 0) {
			// The given ID is taken, unless it belongs to this patient
			if (patient == null || !patient.equals(query.findFirst())) {
				patientIdView.setError(getString(R.string.err_duplicate_patient));
				okay = false;
				authorityTypeView.setError(getString(R.string.err_duplicate_patient));
				authorityIdView.setError(getString(R.string.err_duplicate_patient));
			}
		}
		return okay;
	}


	/**
	 * The field shows labels and submitForm maps them back, so a stored type value is shown by its
	 * label; a value with no label is shown as it is.
	 */
	private String authorityTypeLabel(String authorityType) {
		// Example: if the stored value sits at index 1 of the values array, the label at index 1
		// is returned; a value not in the array, including null, returns -1 here and is shown
		// unchanged.
		int index = Arrays.asList(authorityTypeValues).indexOf(authorityType);
		return index < 0 ? authorityType : authorityTypeLabels[index];
	}

	private void hideCurrentPatientSwitch() {
		// Checked before hiding, so submitForm treats the patient as current even though the user
		// cannot see the switch.
		currentPatientSwitch.setChecked(true);
		currentPatientSwitch.setVisibility(View.GONE);
	}

	/**
	 * Validation errors are shown on the views and nothing is returned. Callers detect a save of a
	 * new patient by the patient field changing from null.
	 */
	private void submitForm() {
		String firstName = firstNameView.getText().toString();
		String lastName = lastNameView.getText().toString();
		String patientId = patientIdView.getText().toString();
		String operatorId = operatorIdView.getText().toString();
		String authorityTypeLabel = authorityTypeView.getText().toString();
		String authorityType = "";
		int index = 0;
		// Maps the shown label back to its type value. A label that matches none, such as an empty
		// box, leaves the type as an empty string.
		while (index < authorityTypeLabels.length) {
			if (authorityTypeLabels[index].equals(authorityTypeLabel)) {
				authorityType = authorityTypeValues[index];
				break;
			}
			index++;
		}
		String authority = authorityIdView.getText().toString();
		boolean currentPatient = currentPatientSwitch.isChecked();

		// Both validations always run when account fields are shown, so errors appear on patient
		// and account fields together.
		final boolean patientFieldsOkay = validatePatientFields(firstName, lastName, patientId,
				authority, authorityType);
		boolean accountFieldsOkay = true;

		if (accountFieldsShown) {
			String accountName = accountNameView.getText().toString();
			String accountPassword = accountPasswordView.getText().toString();
			String programName = programNameView.getText().toString();
			String businessPartnerName = businessPartnerNameView.getText().toString();
			// Validate
			accountFieldsOkay = validateAccountFields(accountName, accountPassword,
					programName, businessPartnerName);

			// Account preferences are written whenever these four fields pass, even if patient
			// validation failed.
			if (accountFieldsOkay) {
				// Save if valid
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString(getString(R.string.wan_sts_account_key), accountName);
				editor.putString(getString(R.string.wan_sts_pass_key), accountPassword);
				editor.putString(getString(R.string.wan_sts_program_key), programName);
				editor.putString(getString(R.string.wan_sts_business_partner_key), businessPartnerName);
				// apply writes the preferences in the background without blocking the UI.
				editor.apply();
			}
		}

		if (patientFieldsOkay && accountFieldsOkay) {
			savePatient(firstName, lastName, patientId, operatorId, authorityType, authority,
					currentPatient);

			showSavedIndicator();
		}
	}

	/**
	 * Shows a check mark for one second, then clears it. It is skipped when the fragment is no
	 * longer attached to an activity.
	 */
	private void showSavedIndicator() {
		FragmentActivity activity = getActivity();
		if (activity != null) {
			notifierView.setImageDrawable(activity.getDrawable(R.drawable.ic_check_black_24dp));
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					notifierView.setImageDrawable(null);
				}
			}, 1000);
		}
	}

	/**
	 * The Realm opened here is closed in onDetach. A host that does not implement the listener
	 * interface fails at attach time with a RuntimeException.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		realm = Realm.getDefaultInstance();
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		if (context instanceof FragmentInteractionListener) {
			listener = (FragmentInteractionListener) context;
		} else {
			throw new RuntimeException(context.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		Log.d("AddModifyPatientFrag", "onCreateView() called with: inflater = ["
				+ inflater + "], container = [" + container + "], savedInstanceState = ["
				+ savedInstanceState + "]");

		setHasOptionsMenu(true);
		// The arrays and views must be set up before populateFields or setupFirstPatient runs,
		// because both call authorityTypeLabel and change the switch.
		View view = inflater.inflate(R.layout.fragment_add_user, container, false);
		firstNameView = (EditText) view.findViewById(R.id.patient_given_name);
		lastNameView = (EditText) view.findViewById(R.id.patient_family_name);
		patientIdView = (EditText) view.findViewById(R.id.patient_id);
		operatorIdView = (EditText) view.findViewById(R.id.operator_id);
		dateOfBirthView = (EditText) view.findViewById(R.id.patient_dob);
		// With no key listener the date cannot be typed, only picked.
		dateOfBirthView.setKeyListener(null);
		authorityIdView = (EditText) view.findViewById(R.id.patient_authority_id);
		accountNameView = (EditText) view.findViewById(R.id.account_name);
		accountPasswordView = (EditText) view.findViewById(R.id.account_password);
		programNameView = (EditText) view.findViewById(R.id.program_name);
		businessPartnerNameView = (EditText) view.findViewById(R.id.business_partner_name);


		notifierView = (ImageView) view.findViewById(R.id.notifier);
		authorityTypeView = (ClickToSelectEditText<String>) view.findViewById(R.id.patient_authority_type);
		authorityTypeValues = getResources().getStringArray(R.array.listAuthTypeValues);
		authorityTypeLabels = getResources().getStringArray(R.array.listAuthTypeLabels);
		authorityTypeView.setLabels(Arrays.asList(authorityTypeLabels));
		currentPatientSwitch = (Switch) view.findViewById(R.id.current_patient);
		Log.d("AddModifyPatientFrag", "onCreateView: patient count:" + realm.where(Patient2.class).count());

		// An existing patient opens edit mode, an empty store opens first-patient mode, and
		// otherwise a blank form adds another patient.
		if (patient != null) {
			populateFields();
		} else if (realm.where(Patient2.class).count() == 0) {
			setupFirstPatient(view);
		}

		if (savedInstanceState != null) {
			restoreState(savedInstanceState);
		}


		View submitButton = view.findViewById(R.id.add_user_button);
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Recorded before submitForm, because a successful save of a new patient sets the
				// patient field.
				boolean creatingNewPatient = (patient == null);
				submitForm();
				Context context = getContext();
				// The toast appears only when this submit created a new record.
				if (creatingNewPatient && patient != null && context != null) {
					Toast.makeText(context, R.string.add_patient_toast,
							Toast.LENGTH_SHORT).show();
				}
				// In edit mode, patient is already set, so onFormCompleted is called even if
				// validation failed.
				if (patient != null) {
					listener.onFormCompleted();
				}
			}
		});

		final Calendar mCalendar = Calendar.getInstance();
		dateOfBirthView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showDatePicker(mCalendar, patientIdView);
			}
		});
		// Opening on focus gain also covers moving into the field by keyboard, not only by
		// tapping.
		dateOfBirthView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					showDatePicker(mCalendar, patientIdView);
				} // Otherwise ignore the loss of focus
			}
		});
		return view;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Pairs with the Realm opened in onAttach; the listener is cleared so no callback reaches
		// a detached host.
		realm.close();
		listener = null;
	}

	/**
	 * Every menu item is hidden each time the menu is prepared while this fragment is active.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Hide all the buttons
		for (int i = 0; i< menu.size(); i++) {
			menu.getItem(i).setVisible(false);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.d("AddModifyPatientFrag", "onSaveInstanceState() called with: outState = ["
				+ outState + "]");
		// Keys must match those read in restoreState. patientDOB is written only when a date is
		// set, so restoreState otherwise parses the date text.
		outState.putString("accountNameView", accountNameView.getText().toString());
		outState.putString("accountPasswordView", accountPasswordView.getText().toString());
		outState.putString("programNameView", programNameView.getText().toString());
		outState.putString("businessPartnerNameView", businessPartnerNameView.getText().toString());

		outState.putString("patientFirstNameView", firstNameView.getText().toString());
		outState.putString("patientLastNameView", lastNameView.getText().toString());
		outState.putString("patientIdView", patientIdView.getText().toString());
		outState.putString("operatorIdView", operatorIdView.getText().toString());
		outState.putString("patientDOBView", dateOfBirthView.getText().toString());
		if (dateOfBirth != null) {
			outState.putLong("patientDOB", dateOfBirth.getTime());
		}
		outState.putBoolean("currentPatientView", currentPatientSwitch.isChecked());
	}

	/**
	 * This interface must be implemented by activities that contain this
	 * fragment to allow an interaction in this fragment to be communicated
	 * to the activity.
	 */
	public interface FragmentInteractionListener {
		/**
		 * Called after a submit that leaves a patient set, and after the first-run skip button.
		 */
		void onFormCompleted();
		/**
		 * Gets the saved patient's uid, and only when that patient is marked current.
		 */
		void onPatientSaved(String patientId);
	}
}
