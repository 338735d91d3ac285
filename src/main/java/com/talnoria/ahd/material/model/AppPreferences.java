/*
 * Reads and writes the app's settings in SharedPreferences, resolving each key from a string
 * resource on every call. Getters supply a default when the key is absent; setters put one value
 * on the editor created in the constructor and commit it synchronously. Lists and maps are stored
 * as JSON text and parsed on each read. The exception is the rejected-configuration list, which is
 * parsed once into a static list shared by every instance and written back by
 * saveRejectedConfigurations. Static install methods copy bundled raw resources into app-private
 * files only when absent, and initEncryption pushes fixed settings into ServiceConfig and
 * PcdMessageGenerator.
 */
package com.talnoria.ahd.material.model;

import com.talnoria.ahd.asn.AsnTypes;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.talnoria.ahd.lni.DeviceJsonMapper;
import com.talnoria.ahd.asn.DeviceUnits;
import com.talnoria.ahd.net.SamlTokenClient;
import com.talnoria.ahd.observation.PcdMessageGenerator;
import com.talnoria.ahd.observation.ServiceConfig;
import com.talnoria.oilbath.DeviceDetails;
import com.talnoria.oilbath.StringPair;
import com.talnoria.devicefire.R;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AppPreferences {
   public static final Object lock = new Object();
   /**
    * Created once; setters reuse it, and each commit writes everything put on it so far before
    * returning.
    */
   private final SharedPreferences.Editor editor;
   private final SharedPreferences prefs;
   private final Context context;

   @SuppressLint({"CommitPrefEdits"})
   private static List<Integer> rejectedConfigurations;

   /**
    * Context is kept because each key is a string resource resolved through getString on every
    * call.
    */
   public AppPreferences(SharedPreferences prefs, Context context) {
      this.prefs = prefs;
      this.context = context;
      this.editor = prefs.edit();
   }

   /**
    * Adds the code only when wanted and absent, and removes it only when unwanted and present, so
    * calling it twice changes nothing. List.remove drops only the first occurrence, so a list
    * already holding the code twice keeps one copy after removal.
    */
   private static void updateCapabilityList(boolean shouldHave, AsnTypes.Code measurement, List<AsnTypes.Code> capabilities) {
      if (shouldHave && !capabilities.contains(measurement)) {
         capabilities.add(measurement);
      } else if (!shouldHave && capabilities.contains(measurement)) {
         capabilities.remove(measurement);
      }

   }

   /**
    * Returns false and shows a long toast when copying throws IOException.
    */
   public static boolean installRootFile(Context context) {
      boolean success = true;

      try {
         // When root.xml already exists in private storage, nothing is copied and true is
         // returned.
         copyRawResource("root.xml", R.raw.root, context);
      } catch (IOException e) {
         Toast.makeText(context, R.string.security_files_error, Toast.LENGTH_LONG).show();
         Log.e("HealthAtHomePreferences", "IOException loading the HDATA root.xml file. Message: " + e.getMessage());
         success = false;
      }

      return success;
   }

   // Copies the raw resource into app-private storage unless the file already exists there.
   private static boolean copyRawResource(String destFileName, int resource, Context context) throws IOException {
      // Never becomes false on a returned path: both failure branches rethrow, so the method
      // either returns true or throws.
      boolean success = true;

      try {
         // Opening and immediately closing the file only tests whether it exists;
         // FileNotFoundException is the signal to copy.
         context.openFileInput(destFileName).close();
      } catch (FileNotFoundException notFound) {
         Log.i("HealthAtHomePreferences", "The File needs to be loaded");
         // Reached only when the destination file is missing.
         InputStream inputStream = context.getResources().openRawResource(resource);
         FileOutputStream outputStream = null;

         try {
            // The copy is readable only by this app.
            outputStream = context.openFileOutput(destFileName, Context.MODE_PRIVATE);
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            outputStream.write(buffer);
            Log.i("HealthAtHomePreferences", "The file " + destFileName + " was created at location " + context.getFilesDir().getAbsolutePath());
            outputStream.close();
            inputStream.close();
         } catch (FileNotFoundException e) {
            Log.e("HealthAtHomePreferences", "Could not create a file for writing. Message: " + e.getMessage());
            success = false;
            throw e;
         } catch (IOException e) {
            Log.e("HealthAtHomePreferences", "IOException handling file from raw resource. Message: " + e.getMessage());
            success = false;
            // Removes the partly written file; otherwise the existence probe above would treat it
            // as installed on the next call.
            context.deleteFile(destFileName);
            throw e;
         } finally {
            if (outputStream != null) {
               outputStream.close();
            }

            inputStream.close();
         }
      }

      return success;
   }

   /**
    * Copies the trust store and then the key store under names taken from string resources. If the
    * first copy throws, the second is not attempted, a long toast is shown and false is returned.
    */
   public static boolean installTrustStoreFiles(Context context) {
      boolean success = true;

      try {
         copyRawResource(context.getString(R.string.truststore_filename), R.raw.androidtruststore, context);
         copyRawResource(context.getString(R.string.keystore_filename), R.raw.androidkeystore, context);
      } catch (IOException e) {
         Toast.makeText(context, R.string.security_files_error, Toast.LENGTH_LONG).show();
         Log.e("HealthAtHomePreferences", "IOException loading TrustStore files. Message: " + e.getMessage());
         success = false;
      }

      return success;
   }

   public static boolean installSamlToken(Context context) {
      boolean success = true;

      try {
         copyRawResource(context.getString(R.string.samltoken_filename), R.raw.samltoken, context);
         // Runs whether the file was just copied or already present, and receives the absolute
         // path under the app's files directory.
         SamlTokenClient.loadOverrideSamlToken(context.getFilesDir().getAbsolutePath() + "/" + context.getString(R.string.samltoken_filename));
      } catch (IOException e) {
         // The SAML failure shows its own toast message, unlike the root and trust store
         // installers.
         Toast.makeText(context, R.string.samltoken_file_error, Toast.LENGTH_LONG).show();
         Log.e("HealthAtHomePreferences", "IOException loading SAML Token. Message: " + e.getMessage());
         success = false;
      }

      return success;
   }

   public String getSecurityKey() {
      // Returns null when the key is unset, as do the other string getters here except
      // getWanStsClaim.
      return this.prefs.getString(this.context.getString(R.string.security_key), null);
   }

   public String getWanUrl() {
      return this.prefs.getString(this.context.getString(R.string.wan_url_key), null);
   }

   public String getWanStsClaim() {
      // An unset key gives an empty string, not null.
      return this.prefs.getString(this.context.getString(R.string.wan_sts_claim_key), "");
   }

   public String getWanStsPass() {
      return this.prefs.getString(this.context.getString(R.string.wan_sts_pass_key), null);
   }

   public String getWanStsUrl() {
      return this.prefs.getString(this.context.getString(R.string.wan_sts_url_key), null);
   }

   public String getWanStsAccount() {
      return this.prefs.getString(this.context.getString(R.string.wan_sts_account_key), null);
   }

   public String getWanStsProgram() {
      return this.prefs.getString(this.context.getString(R.string.wan_sts_program_key), null);
   }

   public String getWanStsBusinessPartner() {
      return this.prefs.getString(this.context.getString(R.string.wan_sts_business_partner_key), null);
   }

   public String getWanStsUsername() {
      String account = this.getWanStsAccount();
      String program = this.getWanStsProgram();
      String businessPartner = this.getWanStsBusinessPartner();
      return account != null && program != null && businessPartner != null ? (new StringBuilder(account)).append("@").append(program).append(".").append(businessPartner).toString() : null;
   }

   /**
    * Stored as one JSON object whose member names are the map keys and whose values are objects
    * holding "address" and "pin". An unset key gives an empty map; the result is unmodifiable and
    * rebuilt on each call.
    */
   public Map<String, StringPair> getAutopairMap() {
      String autopairJson = this.prefs.getString(this.context.getString(R.string.lni_pref_key_autopair_map), null);
      Map<String, StringPair> autopairMap = new HashMap();
      if (autopairJson != null) {
         Iterator iterator = Json.parse(autopairJson).asObject().iterator();

         while(iterator.hasNext()) {
            JsonObject.Member entry = (JsonObject.Member)iterator.next();
            JsonObject obj = entry.getValue().asObject();
            String address = obj.get("address").asString();
            String password = obj.get("pin").asString();
            autopairMap.put(entry.getName(), new StringPair(address, password));
         }
      }

      return Collections.unmodifiableMap(autopairMap);
   }

   /**
    * Counterpart of getAutopairMap: one member per key, holding the pair as "address" and "pin".
    * The whole object replaces the stored one.
    */
   public void setAutopairMap(Map<String, StringPair> autopairMap) {
      JsonObject obj = new JsonObject();
      for (Map.Entry<String, StringPair> entry : autopairMap.entrySet()) {
         obj.add(entry.getKey(), new JsonObject().add("address", entry.getValue().getFirst())
               .add("pin", entry.getValue().getSecond()));
      }
      this.editor.putString(this.context.getString(R.string.lni_pref_key_autopair_map), obj.toString()).commit();
   }

   /**
    * Each array element is read as an integer. The list is read once and then shared, so that its
    * callers' changes are seen by all of them; ConfigReset stores it. It is empty when the key is
    * unset.
    */
   public List<Integer> getRejectedConfigurations() {
      // Locks on the class because the cached list is static and shared by all instances, so two
      // first calls cannot both fill it.
      synchronized (AppPreferences.class) {
         if (rejectedConfigurations == null) {
            rejectedConfigurations = new ArrayList<>();
            String rejectJson = this.prefs.getString(this.context.getString(R.string.lni_pref_key_configurations_to_reject), null);
            if (rejectJson != null) {
               // Every element is read with asInt, so each must be a JSON number.
               for (JsonValue element : Json.parse(rejectJson).asArray()) {
                  rejectedConfigurations.add(element.asInt());
               }
            }
         }
         // The live static list is returned, not a copy.
         return rejectedConfigurations;
      }
   }

   /**
    * Returns a fresh unmodifiable list on each call; it is empty when the key is unset.
    */
   public List<String> getWhitelist() {
      List<String> whitelist = new ArrayList();
      String whitelistJson = this.prefs.getString(this.context.getString(R.string.lni_pref_key_whitelist), null);
      if (whitelistJson != null) {
         for (JsonValue element : Json.parse(whitelistJson).asArray()) {
            whitelist.add(element.asString());
         }
      }

      return Collections.unmodifiableList(whitelist);
   }

   /**
    * Counterpart of getWhitelist; the whole array replaces the stored one.
    */
   public void setWhitelist(List<String> whitelist) {
      JsonArray arr = new JsonArray();
      for (String address : whitelist) {
         arr.add(address);
      }
      this.editor.putString(this.context.getString(R.string.lni_pref_key_whitelist), arr.toString()).commit();
   }

   /**
    * An unset key yields an empty immutable list. Otherwise DeviceJsonMapper turns each array
    * element into a DeviceDetails, and the result is wrapped as unmodifiable.
    */
   public List<DeviceDetails> getDeviceInformationList() {
      List devices;
      String deviceJson = this.prefs.getString(this.context.getString(R.string.lni_pref_key_device_information_list), null);
      if (deviceJson == null) {
         devices = Collections.emptyList();
      } else {
         JsonArray arr = Json.parse(deviceJson).asArray();
         devices = new ArrayList();

         for (JsonValue element : arr) {
            devices.add(DeviceJsonMapper.jsonToDevice(element.asObject()));
         }

         devices = Collections.unmodifiableList(devices);
      }

      return devices;
   }

   /**
    * Stored as a string; getStreamRate parses it back.
    */
   public void setStreamRate(int rate) {
      this.editor.putString(this.context.getString(R.string.stream_rate_key), String.valueOf(rate)).commit();
   }

   /**
    * Replaces the whole stored array with the given one.
    */
   public void setDeviceInformationJson(JsonArray arr) {
      this.editor.putString(this.context.getString(R.string.lni_pref_key_device_information_list), arr.toString()).commit();
   }

   /**
    * Sets process-wide ServiceConfig values: version, device, mode, one handle, payload limit,
    * four codes and a session id. It then configures PcdMessageGenerator with the hex session
    * string and the reduce-WAN-data setting as read at this call.
    */
   public void initEncryption(String securityKey) {
      ServiceConfig.version = "5.0";
      ServiceConfig.setDevice(DeviceUnits.code7946);
      ServiceConfig.setMode(120000000);
      ServiceConfig.addHandle(0, DeviceUnits.pulseOximeter);
      ServiceConfig.setMaxPayloadSize(32768);
      ServiceConfig.addCode(0);
      ServiceConfig.addCode(3);
      ServiceConfig.addCode(2);
      ServiceConfig.addCode(6);
      String sessionIdStr = Integer.toHexString(15523389) + Long.toHexString(336489295153L);
      Long sessionId = -1378597029230203599L;
      ServiceConfig.setSessionId(sessionId);
      PcdMessageGenerator.configure(sessionIdStr, this.isReduceWanData());
   }

   /**
    * Edits the caller's list in place, one specialization per toggle: sixteen toggles, ten
    * defaulting on and six off. Codes not named here are left alone. With no toggles stored and an
    * empty list, the result holds the ten default-on codes in the order of these calls.
    */
   public void collectEnabledMeasurements(List<AsnTypes.Code> capabilities) {
      updateCapabilityList(this.prefs.getBoolean(this.context.getString(R.string.strength_key), false), DeviceUnits.strengthFitness, capabilities);
      updateCapabilityList(this.prefs.getBoolean(this.context.getString(R.string.sabte_key), true), DeviceUnits.sleepApnoeaTherapy, capabilities);
      updateCapabilityList(this.prefs.getBoolean(this.context.getString(R.string.cardio_key), true), DeviceUnits.cardiometer, capabilities);
      updateCapabilityList(this.prefs.getBoolean(this.context.getString(R.string.glucose_key), true), DeviceUnits.glucometer, capabilities);
      updateCapabilityList(this.prefs.getBoolean(this.context.getString(R.string.bp_key), true), DeviceUnits.bloodPressureCuff, capabilities);
      updateCapabilityList(this.prefs.getBoolean(this.context.getString(R.string.pulse_ox_key), true), DeviceUnits.pulseOximeter, capabilities);
      updateCapabilityList(this.prefs.getBoolean(this.context.getString(R.string.scale_key), true), DeviceUnits.weighScale, capabilities);
      updateCapabilityList(this.prefs.getBoolean(this.context.getString(R.string.bca_key), true), DeviceUnits.bodyCompositionAnalyzer, capabilities);
      updateCapabilityList(this.prefs.getBoolean(this.context.getString(R.string.ecg_key), true), DeviceUnits.oneToThreeLeadEcg, capabilities);
      updateCapabilityList(this.prefs.getBoolean(this.context.getString(R.string.thermometer_key), true), DeviceUnits.thermometer, capabilities);
      updateCapabilityList(this.prefs.getBoolean(this.context.getString(R.string.resp_rate_key), false), DeviceUnits.respirationRateMonitor, capabilities);
      updateCapabilityList(this.prefs.getBoolean(this.context.getString(R.string.inr_key), false), DeviceUnits.inrMonitor, capabilities);
      updateCapabilityList(this.prefs.getBoolean(this.context.getString(R.string.insulin_pump_key), false), DeviceUnits.insulinPump, capabilities);
      updateCapabilityList(this.prefs.getBoolean(this.context.getString(R.string.act_hub_key), false), DeviceUnits.independentLivingHub, capabilities);
      updateCapabilityList(this.prefs.getBoolean(this.context.getString(R.string.peak_flow_key), false), DeviceUnits.peakFlowMeter, capabilities);
      updateCapabilityList(this.prefs.getBoolean(this.context.getString(R.string.amm_key), true), DeviceUnits.medicationMonitor, capabilities);
   }

   public void setUseCapabilityExchangeUrls(boolean value) {
      this.editor.putBoolean(this.context.getString(R.string.lni_pref_key_use_capability_exchange_urls), value).commit();
   }

   public boolean isUseCapabilityExchangeUrls() {
      return this.prefs.getBoolean(this.context.getString(R.string.lni_pref_key_use_capability_exchange_urls), false);
   }

   /**
    * Converts each device with DeviceJsonMapper and stores the array through
    * setDeviceInformationJson, replacing the previous list.
    */
   public void setDeviceInformationList(List<DeviceDetails> selected) {
      JsonArray arr = new JsonArray();
      Iterator iterator = selected.iterator();

      while(iterator.hasNext()) {
         DeviceDetails device = (DeviceDetails)iterator.next();
         arr.add(DeviceJsonMapper.deviceToJson(device));
      }

      this.setDeviceInformationJson(arr);
   }

   public void setWhitelistingEnabled(boolean value) {
      this.editor.putBoolean(this.context.getString(R.string.lni_pref_key_whitelisting_enabled), value).commit();
   }

   public boolean isWhitelistingEnabled() {
      return this.prefs.getBoolean(this.context.getString(R.string.lni_pref_key_whitelisting_enabled), false);
   }

   public void setSendToWan(boolean value) {
      this.editor.putBoolean(this.context.getString(R.string.send_to_wan_key), value).commit();
   }

   public boolean isSendToWan() {
      // Defaults to true while the key is absent, unlike isSendToHdata and isSendFhir, which
      // default to false.
      return this.prefs.getBoolean(this.context.getString(R.string.send_to_wan_key), true);
   }

   public void setReduceWanData(boolean value) {
      this.editor.putBoolean(this.context.getString(R.string.reduce_wandata_key), value).commit();
   }

   public boolean isSendToHdata() {
      return this.prefs.getBoolean(this.context.getString(R.string.send_to_hdata_key), false);
   }

   public void setSaveApduDumps(boolean value) {
      this.editor.putBoolean(this.context.getString(R.string.lni_pref_key_save_apdu_dumps), value).commit();
   }

   /**
    * Stores the shared list that getRejectedConfigurations hands out, in the form that it reads.
    */
   public void saveRejectedConfigurations() {
      JsonArray arr = new JsonArray();
      // Iterates while holding the shared list's own monitor, not the class lock used to fill it.
      // Code that changes the list while holding the same monitor cannot interleave with this
      // copy.
      synchronized (getRejectedConfigurations()) {
         for (Integer id : getRejectedConfigurations()) {
            arr.add(id);
         }
      }
      // Stored in the integer-array form that getRejectedConfigurations parses.
      this.editor.putString(this.context.getString(R.string.lni_pref_key_configurations_to_reject), arr.toString()).commit();
   }

   public void setSavePcd01Dumps(boolean value) {
      this.editor.putBoolean(this.context.getString(R.string.lni_pref_key_save_pcd01_dumps), value).commit();
   }

   public boolean isSendPcd01() {
      return this.prefs.getBoolean(this.context.getString(R.string.send_pcd01_key), true);
   }

   public void setSerializeConfig(boolean value) {
      this.editor.putBoolean(this.context.getString(R.string.lni_pref_key_serialize_config), value).commit();
   }

   public boolean isSendFhir() {
      return this.prefs.getBoolean(this.context.getString(R.string.send_fhir_key), false);
   }

   public void setAutoBtleConnect(boolean value) {
      this.editor.putBoolean(this.context.getString(R.string.lni_pref_key_auto_btle_connect), value).commit();
   }

   public boolean isSupportAps() {
      return this.prefs.getBoolean(this.context.getString(R.string.support_aps_key), true);
   }

   public void setDirectBtleConnect(boolean value) {
      this.editor.putBoolean(this.context.getString(R.string.lni_pref_key_direct_btle_connect), value).commit();
   }

   public boolean isStreamWanData() {
      return this.prefs.getBoolean(this.context.getString(R.string.stream_wandata_key), false);
   }

   public void setGetStoredMeasurements(boolean value) {
      this.editor.putBoolean(this.context.getString(R.string.lni_pref_key_get_stored_measurements), value).commit();
   }

   public boolean isReduceWanData() {
      // Also read by initEncryption, which hands the value to PcdMessageGenerator.
      return this.prefs.getBoolean(this.context.getString(R.string.reduce_wandata_key), false);
   }

   public void setDeleteStoredMeasurements(boolean value) {
      this.editor.putBoolean(this.context.getString(R.string.lni_pref_key_delete_stored_measurements), value).commit();
   }

   public boolean isIncludeUac() {
      return this.prefs.getBoolean(this.context.getString(R.string.include_uac_key), true);
   }

   public int getStreamRate() {
      // Parsed from the stored string, with "1" when unset, and 0 is turned into 1: "0" gives 1
      // and "5" gives 5. Negative values pass through unchanged; non-numeric text throws
      // NumberFormatException.
      int ret = Integer.valueOf(this.prefs.getString(this.context.getString(R.string.stream_rate_key), "1"));
      if (ret == 0) {
         ret = 1;
      }

      return ret;
   }

   public void setAutoconnectStaticRandom(boolean value) {
      this.editor.putBoolean(this.context.getString(R.string.lni_pref_key_autoconnect_to_static_random_addresses), value).commit();
   }

   public void setAutopairingEnabled(boolean value) {
      this.editor.putBoolean(this.context.getString(R.string.lni_pref_key_autopairing_enabled), value).commit();
   }

   public boolean isSavePcd01Dumps() {
      return this.prefs.getBoolean(this.context.getString(R.string.lni_pref_key_save_pcd01_dumps), true);
   }

   /**
    * Whether the manager logs the APDUs it receives and sends.
    */
   public boolean isLogMessages() {
      return this.prefs.getBoolean(this.context.getString(R.string.log_moxp_key), false);
   }

   public boolean isSaveApduDumps() {
      return this.prefs.getBoolean(this.context.getString(R.string.lni_pref_key_save_apdu_dumps), false);
   }

   public boolean isSerializeConfig() {
      return this.prefs.getBoolean(this.context.getString(R.string.lni_pref_key_serialize_config), true);
   }

   public boolean isAutoBtleConnect() {
      return this.prefs.getBoolean(this.context.getString(R.string.lni_pref_key_auto_btle_connect), true);
   }

   public boolean isDirectBtleConnect() {
      return this.prefs.getBoolean(this.context.getString(R.string.lni_pref_key_direct_btle_connect), true);
   }

   public boolean isGetStoredMeasurements() {
      return this.prefs.getBoolean(this.context.getString(R.string.lni_pref_key_get_stored_measurements), true);
   }

   public boolean isDeleteStoredMeasurements() {
      return this.prefs.getBoolean(this.context.getString(R.string.lni_pref_key_delete_stored_measurements), true);
   }

   public boolean isAutoconnectStaticRandom() {
      return this.prefs.getBoolean(this.context.getString(R.string.lni_pref_key_autoconnect_to_static_random_addresses), true);
   }

   public boolean isAutopairingEnabled() {
      // Defaults to false, unlike most of the connection flags above, which default to true.
      return this.prefs.getBoolean(this.context.getString(R.string.lni_pref_key_autopairing_enabled), false);
   }

   public String getFhirBaseUrl() {
      // Null when unset; the FHIR getters below follow the same pattern, and both FHIR flags
      // default to false.
      return this.prefs.getString(this.context.getString(R.string.fhir_base_url_key), null);
   }

   public boolean isFhirCapabilityExchangeEnabled() {
      return this.prefs.getBoolean(this.context.getString(R.string.fhir_capability_exchange_enabled_key), false);
   }

   public boolean isFhirOauthEnabled() {
      return this.prefs.getBoolean(this.context.getString(R.string.fhir_oauth_enabled_key), false);
   }

   public String getFhirOauthUrl() {
      return this.prefs.getString(this.context.getString(R.string.fhir_oauth_url_key), null);
   }

   public String getFhirOauthUser() {
      return this.prefs.getString(this.context.getString(R.string.fhir_oauth_user_key), null);
   }

   public String getFhirOauthPass() {
      // Read as plain text from SharedPreferences; null when unset.
      return this.prefs.getString(this.context.getString(R.string.fhir_oauth_pass_key), null);
   }
}
