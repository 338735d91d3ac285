/*
 * Static helpers that find Bluetooth devices and turn them into display strings and hex text.
 * Paired devices come from the default adapter through getBondedDevices, which the address, name,
 * address-list and type-list lookups all call. Devices connected over HDP come from
 * HealthAdapter.getHealth(), with an empty list when no health profile is available. BTLE type
 * names depend on the shared btleManager, so setBtleManager must run before getDeviceTypeName or
 * any method that calls it (getConnectedDeviceNames with withType, getDeviceTypeNames). The list
 * methods return null rather than an empty array when nothing is found.
 */
package com.talnoria.ahd.hdpadapter.channel;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHealth;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.talnoria.ahd.hdpadapter.btle.BtleConnectionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public abstract class BluetoothUtils
{
	/** Bluetooth Tag for Log messages */
    private static final String TAG = BluetoothUtils.class.getName();
    /**
     * Shared across all callers; written only by setBtleManager and dereferenced without a null
     * check in getDeviceTypeName.
     */
    private static BtleConnectionManager btleManager=null;

	/**
	 * Hexadecimal digits used when formatting single bytes.
	 */
	private static final char[] HEX_DIGIT_CHARS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};


	/**
	 * Same digits as HEX_DIGIT_CHARS; this copy serves toHexString and is visible to subclasses.
	 */
	protected static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	     /**
	      * 
	      * Finds a device amongst the list of "paired" Bluetooth devices.
	      *
	      * @param address - the address of the device to find
	      * @return The paired BluetoothDevice with the given address, or null if none matches
	      */
	     public static BluetoothDevice findDeviceByAddress(String address)
	     {
	       // Stays null when the address is null, no adapter exists, nothing is paired or no
	       // address matches.
	       BluetoothDevice device = null;
	 
	       if (address != null)
	       {
	         // Search the list of paired devices.
	         BluetoothDevice[] btDeviceList = getBondedDevices();
	 
	         if ((btDeviceList != null) && (btDeviceList.length > 0))
	         {
	           for (BluetoothDevice d : btDeviceList)
	           {
				// The match is exact and case-sensitive, unlike isBonded, which ignores case; the
				// first matching paired device wins.
				String baCompare = new String(d.getAddress());
				if (address.equals(baCompare)) {
					device = d;
					break;
				}
	           }
	         }
	       }
	 
	       return device;
	     }
	     
	     /**
	      * Maps a health device type code to a human readable device name.
	      * <p>
	      * The code 0x1000 was created to categorize devices with multiple functions.
	      * @param deviceTypeCode - device type code as a hexadecimal number
	      * @return the human readable name corresponding to the device type specified by the code argument
	      * or null if the code is not recognized.
	      */
	     public static String getHealthDeviceName(int deviceTypeCode){
	         String deviceName = null;

	         // Any code without a case here leaves deviceName null; for example 0x1007 gives
	         // "Blood Pressure Cuff" and 0x1001 gives null.
	         switch (deviceTypeCode) {
	         case 0x1000:
	             deviceName = "Multi-function device";
	             break;
	         case 0x1004:
	             deviceName = "Pulse Oximeter";
	             break;
	         case 0x1006:
	             deviceName = "One to Three-lead ECG";
	             break;
	         case 0x1007:
	             deviceName = "Blood Pressure Cuff";
	             break;
	         case 0x1008:
	             deviceName = "Thermometer";
	             break;
	         case 0x100d:
	             deviceName = "Respiration rate monitor";
	             break;
	         case 0x100f:
	             deviceName = "Weigh Scale";
	             break;
	         case 0x1011:
	             deviceName = "Glucometer";
	             break;
	         case 0x1012:
	             deviceName = "International Normalized Ratio (INR)";
	             break;
	         case 0x1013:
	             deviceName = "Insulin Pump";
	             break;
	         case 0x1014:
	             deviceName = "Body Composition Analyzer";
	             break;
	         case 0x1015:
	             deviceName = "Peak Flow meter";
	             break;
	         case 0x1029:
	         	deviceName = "Cardio device";
	         	break;
	         case 0x102a:
	         	deviceName = "Strength & Fitness";
	         	break;
	         case 0x1047:
	             deviceName = "Independent Living Hub";
	             break;
	         case 0x1048:
	             deviceName = "Medication Monitor";
	             break;
	         case 0x1068:
	             deviceName = "Step counter";
	             break;
	         case 0x1075:
	             deviceName = "Fall sensor";
	             break;
	         case 0x1076:
	             deviceName = "Person sensor";
	             break;
	         case 0x1077:
	             deviceName = "Smoke sensor";
	             break;
	         case 0x1078:
	             deviceName = "Carbon Monoxide sensor";
	             break;
	         case 0x1079:
	             deviceName = "Water sensor";
	             break;
	         case 0x107a:
	             deviceName = "Gas sensor";
	             break;
	         case 0x107b:
	             deviceName = "Motion sensor";
	             break;
	         case 0x107c:
	             deviceName = "Property exit sensor";
	             break;
	         case 0x107d:
	             deviceName = "Enuresis sensor";
	             break;
	         case 0x107e:
	             deviceName = "Contact closure sensor";
	             break;
	         case 0x107f:
	             deviceName = "Usage sensor";
	             break;
	         case 0x1080:
	             deviceName = "Switch sensor";
	             break;
	         case 0x1081:
	             deviceName = "Dosage sensor";
	             break;
	         case 0x1082:
	             deviceName = "Temperature sensor";
	             break;
	         case 0x108c:
	             deviceName = "Electrocardiogram trace";
	             break;
	         case 0x108d:
	             deviceName = "Electrocardiogram Heart Rate";
	             break;
	         }

	         return deviceName;
	     }
	     
	     /**
	      * Formats a byte array into a human readable array of hexadecimal values enclosed
	      * within {@code {} } and separated by commas
	      * @param rgb - the byte array to format
	      * @return a string describing the entire array
	      */
	     public static String formatBytes(byte[] rgb)
	     {
	         // Example: {0x01, (byte)0xAB} builds "{" then " 0x01", ",", " 0xAB", then " }",
	         // giving "{ 0x01, 0xAB }"; a null or empty array gives "{ }".
	         StringBuffer sb = new StringBuffer("{");
	 
	         if ((null != rgb) && (0 < rgb.length))
	         {
	             // The first element is written before the loop so commas go only between
	             // elements.
	             sb.append(toHexChars(rgb[0]));
	 
	             for (int i = 1; i < rgb.length; i++)
	             {
	                 sb.append(',');
	                 sb.append(toHexChars(rgb[i]));
	             }
	         }
	 
	         sb.append(" }");
	         
	         return sb.toString();
	     }
	 
	     private static char[] toHexChars(int value)
	     {
	         // The byte arrives sign-extended, so both nibbles are masked with 0xf; for (byte)0xAB
	         // = -85, (-85 >> 4) & 0xf = 10 gives 'A' and -85 & 0xf = 11 gives 'B'.
	         return new char[]{' ', '0', 'x', HEX_DIGIT_CHARS[((value >> 4) & 0xf)], HEX_DIGIT_CHARS[value & 0xf]};
	     }
	     
	 	/**
	 	 * Gets the paired BT devices.
	 	 *
	 	 * @return A list of paired devices, or null if there is no Bluetooth adapter
	 	 */
	     public static BluetoothDevice[] getBondedDevices()
	     {
	        BluetoothDevice[] btDevices = null;
	        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
	        
	        // Without an adapter the result stays null, which callers treat differently from an
	        // empty array of paired devices.
	        if (btAdapter != null){
	        	btDevices = btAdapter.getBondedDevices().toArray(new BluetoothDevice[0]);
	        }
	 
	        return btDevices;
	     }
		
		/**
		 * Gets the list of Bluetooth devices connected over GATT
		 * @param app the context used to reach the Bluetooth service
		 * @return list of BluetoothDevice devices
		 */
	 	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
		public static List<BluetoothDevice> getConnectedHealthDevices(Context app){
			List<BluetoothDevice> devices = null;			
			// Requires API 18; the list holds devices connected over GATT, not over HDP.
			BluetoothManager btManager = (BluetoothManager)app.getSystemService(Context.BLUETOOTH_SERVICE);
			
			devices = btManager.getConnectedDevices(BluetoothProfile.GATT);
			
			return devices;
		}

		/**
		 * Must be called before getDeviceTypeName, which uses this manager to look up a device's
		 * service UUID.
		 */
		public static void setBtleManager(BtleConnectionManager btleConnectionManager) {
			btleManager=btleConnectionManager;
		}
	
		/**
	 	 * Checks whether a given device is currently "paired" with this phone or not
	 	 *
	 	 * @param btDevice Bluetooth device of interest
	 	 *
	 	 * @return boolean: true if the device is paired, false otherwise
	 	 */
	     public static boolean isBonded(BluetoothDevice btDevice)
	     {
	        boolean isBonded = false;
	        BluetoothDevice[] btDevices = getBondedDevices();
	        // No adapter means nothing can be paired, so false is returned before btDevice is
	        // read.
	        if (btDevices == null) {
	            return false;
	        }
	 
	        for (BluetoothDevice d : btDevices)
	        {
	            // Addresses are compared ignoring case; btDevice must be non-null.
	            if (d.getAddress().equalsIgnoreCase(btDevice.getAddress()))
	            {
	               isBonded = true;
	               break;
	            }
	        }
	 
	        return isBonded;
	     }
		
	public static String[] getConnectedDeviceNames(boolean withType){
		String[] connectedDevices=null;

		// An empty list makes the method return null, not a zero-length array; with withType each
		// device's BTLE type name is needed, so btleManager must already be set.
		List<BluetoothDevice> devices = getConnectedHdpDevices();
		
		if (!devices.isEmpty()){
			int counter=0;
			connectedDevices=new String[devices.size()];
			for(BluetoothDevice device : devices){
				String deviceTypeString=BluetoothUtils.getDeviceTypeName(device);
				Log.i(TAG, "Device friendly name is "+device.getName()+" Type:"+deviceTypeString);
				// For example, a device named "Scale" whose UUID matches no known service gives
				// "Scale Type: " with withType, or "Scale" without.
				connectedDevices[counter++]=(withType)?device.getName()+" Type: "+deviceTypeString:device.getName();
			}
		}
		return connectedDevices;
		
	}//end getConnectedDeviceName

	/**
	 * The health device type of each device connected over HDP, in the order of
	 * getConnectedDeviceNames.
	 */
	public static String[] getConnectedDeviceTypes(){
		String[] connectedTypes=null;
		// The list is fetched again here, so indexes line up with getConnectedDeviceNames only if
		// connections do not change between the two calls.
		List<BluetoothDevice> devices = getConnectedHdpDevices();
		if (!devices.isEmpty()){
			int counter=0;
			connectedTypes=new String[devices.size()];
			for(BluetoothDevice device : devices){
				// Uses the classic class-of-device code, not the BTLE service UUID, so names can
				// differ from getConnectedDeviceNames' type text.
				connectedTypes[counter++]=getHealthTypeName(device.getBluetoothClass().getDeviceClass());
			}
		}
		return connectedTypes;
	}
	
	/**
	 * The devices connected over HDP; none without the health profile (Android 10 and later have
	 * none).
	 */
	private static List<BluetoothDevice> getConnectedHdpDevices(){
		BluetoothHealth healthInterest = HealthAdapter.getHealth();
		// A fresh empty list lets callers call isEmpty() without a null check.
		return healthInterest == null ? new ArrayList<BluetoothDevice>() : healthInterest.getConnectedDevices();
	}

	public static BluetoothDevice findConnectedDeviceByName(String deviceName){
		BluetoothDevice deviceFound = null;

		BluetoothHealth healthInterest = HealthAdapter.getHealth();
		
		// Falls back to an empty list when the health profile is missing, so the loop below simply
		// finds nothing.
		List<BluetoothDevice> connectedDevices = healthInterest == null ? new ArrayList<BluetoothDevice>() : healthInterest.getConnectedDevices();
		
		if ((connectedDevices != null) && (connectedDevices.size()>0))
        {
          for (BluetoothDevice device : connectedDevices)
          {
			String devName=device.getName();
			// Matching ignores case and returns the first hit; deviceName must be non-null, and a
			// device with a null name never matches.
			if (deviceName.equalsIgnoreCase(device.getName())) {
				deviceFound = device;
				return deviceFound;
			}
          }
        }
		return null;
		
	}//end findConnectedDeviceByName
	
	/**
	 * Keys on the full device class (major plus minor bits); any other health minor class or
	 * non-health class gives "No defined health type".
	 */
	private static String getHealthTypeName(int type){
		switch(type){
		case BluetoothClass.Device.HEALTH_BLOOD_PRESSURE: 
			return "Blood Pressure meter";
		case BluetoothClass.Device.HEALTH_GLUCOSE:
			return "Glucometer";
		case BluetoothClass.Device.HEALTH_PULSE_OXIMETER:
			return "Pulse Oximeter";
		case BluetoothClass.Device.HEALTH_THERMOMETER:
			return "Thermometer";
		case BluetoothClass.Device.HEALTH_UNCATEGORIZED:
			return "Uncategorized health device";
		case BluetoothClass.Device.HEALTH_WEIGHING:
			return "Weigh Scale";
		default:
			return "No defined health type";
		}
	}//end get name method
	
	/**
	 * Converts a byte array into a string of uppercase hex characters.
	 * @param bytes the bytes to convert
	 * @return the hex string
	 */
	public static String toHexString(byte[] bytes) {
        // Two characters per byte; an empty array gives "" and a null array throws when its length
        // is read.
        char[] hexChars = new char[bytes.length * 2];
        int v;
        for (int j = 0; j < bytes.length; j++) {
        	// Masking with 0xFF removes sign extension so v is 0 to 255; for (byte)0xA0, v = 160,
        	// 160 >>> 4 = 10 gives 'A' and 160 & 0x0F = 0 gives '0', so {0x0F, (byte)0xA0} gives
        	// "0FA0".
        	v = bytes[j] & 0xFF;
        	hexChars[j * 2] = HEX_DIGITS[v >>> 4];
        	hexChars[j * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }
       
    	return new String(hexChars);
	}
	
	public static boolean supportsBtle(BluetoothDevice device){
		// getType() exists only from API 18, so older systems report no BTLE support without
		// asking the device.
		if (Build.VERSION.SDK_INT >= 18){
			return isBtle(device); 
		}else{
			 return false;
		}
	}
	
	public static String[] getDeviceAddresses(){
		String[] connectedDevices=null;
		BluetoothDevice[] devices = getBondedDevices();
		
		
		// Null when there is no adapter or no paired device; otherwise one address per paired
		// device in bonded order.
		if(devices!=null){
			Log.i(TAG, "There are "+devices.length+" devices found");
			if (devices.length>0){
				connectedDevices=new String[devices.length];
				int counter=0;
				for(BluetoothDevice device : devices){
					
					int deviceType=device.getBluetoothClass().getMajorDeviceClass();
					// Both branches store the address; only the log text says whether the device
					// is in the health major class.
					if (deviceType==BluetoothClass.Device.Major.HEALTH){
						Log.i(TAG, "Device Address is "+device.getAddress());
						connectedDevices[counter++]=device.getAddress();
					}else{
						Log.i(TAG, "Device Address for non-Health classes device is "+device.getAddress());
						connectedDevices[counter++]=device.getAddress();
					}
				}
			}
		}
		return connectedDevices;
	}
	
	
	public static String[] getDeviceNames(){
		String[] connectedDevices=null;
		BluetoothDevice[] devices = getBondedDevices();
		if(devices!=null){
			Log.i(TAG, "There are "+devices.length+" devices found");
			if (devices.length>0){
				connectedDevices=new String[devices.length];
				int counter=0;
				for(BluetoothDevice device : devices){
					int deviceType=device.getBluetoothClass().getMajorDeviceClass();
					if (deviceType==BluetoothClass.Device.Major.HEALTH){
						Log.i(TAG, "Device friendly name is "+device.getName());
						// The slot is written first and then rewritten with a prefix below, which
						// is why counter advances only after both steps.
						connectedDevices[counter]=device.getName();
						
					}else{
						Log.i(TAG, "Device friendly name for non-Health classes device is "+device.getName());
						connectedDevices[counter]=device.getName();
						
					}
					// From API 18 the prefix names the link type, e.g. a classic device "Cuff"
					// becomes "BT: Cuff" and an LE one "BTLE: Cuff"; below that every device gets
					// "BT: ".
					if (Build.VERSION.SDK_INT >= 18 ){
						connectedDevices[counter]=getConnectionPrefix(device)+connectedDevices[counter];	
					}else{
						connectedDevices[counter]="BT: "+connectedDevices[counter];
					}
					counter++;
				}
			}
		}
		return connectedDevices;
	}
	
	@TargetApi(18)
	private static boolean isBtle(BluetoothDevice device){
		//Both LE and dual mode devices count as BTLE
		return (device.getType()==BluetoothDevice.DEVICE_TYPE_LE||device.getType()==BluetoothDevice.DEVICE_TYPE_DUAL);
	}
	
	public static String[] getDeviceTypeNames(){
		
		String[] connectedDevices=null;
		BluetoothDevice[] devices = getBondedDevices();
		if(devices!=null){
			Log.i(TAG, "There are "+devices.length+" devices found");
			if (devices.length>0){
				connectedDevices=new String[devices.length];
				int counter=0;
				for(BluetoothDevice device : devices){
					// BTLE-capable devices get " Type: " plus their GATT service name, e.g. "
					// Type: Glucometer", or " Type: " alone when nothing matches; others get a
					// class-of-device name such as "Thermometer".
					if ((Build.VERSION.SDK_INT >= 16)&&(supportsBtle(device))){
						String deviceTypeString=BluetoothUtils.getDeviceTypeName(device);
						connectedDevices[counter++]=" Type: "+deviceTypeString;
					}
					else {
						connectedDevices[counter++]=BluetoothUtils.getHealthTypeName(device.getBluetoothClass().getDeviceClass());
					}
					
				}
			}
		}
		return connectedDevices;
	}//end getDeviceTypeNames
	
	@TargetApi(18)
	private static String getConnectionPrefix(BluetoothDevice device){
		
		// Any getType() value outside the four checked leaves the prefix empty, so the name is
		// shown bare.
		String prefix="";
		if (device.getType()==BluetoothDevice.DEVICE_TYPE_LE){
			prefix="BTLE: ";
		}
		else if (device.getType()==BluetoothDevice.DEVICE_TYPE_DUAL){
			prefix="BT and BTLE: ";
		}
		else if(device.getType()==BluetoothDevice.DEVICE_TYPE_CLASSIC){
			prefix="BT: ";
		}
		else if (device.getType()==BluetoothDevice.DEVICE_TYPE_UNKNOWN){
			prefix="Unknown Bluetooth: ";
		}
		return prefix;
		
	}//end getConnectionPrefix
	
	@TargetApi(18)  
	public static String getDeviceTypeName(BluetoothDevice device){
		String name="";
		
		// btleManager must be set beforehand; a null UUID from it leaves the name empty.
		UUID deviceUuid = btleManager.getDeviceUuid(device);
		if(deviceUuid!=null){
			// Each standard service UUID places a 16-bit number into the Bluetooth Base UUID: high
			// bits 0x0000XXXX00001000, low bits 0x800000805F9B34FB, so 0x1810 forms
			// 00001810-0000-1000-8000-00805F9B34FB.
			UUID bpUuid= new UUID(0x181000001000L, 0x800000805F9B34FBL);
			UUID glucoseUuid= new UUID(0x180800001000L, 0x800000805F9B34FBL);
			UUID healthThermometryUuid= new UUID(0x180900001000L, 0x800000805F9B34FBL);
			UUID heartRateUuid= new UUID(0x180D00001000L, 0x800000805F9B34FBL);
			UUID weighScaleUuid= new UUID(0x181D00001000L, 0x800000805F9B34FBL);
			UUID pulseOxometerUuid= new UUID(0x182200001000L, 0x800000805F9B34FBL);
			
			// These two are full 128-bit UUIDs given as signed long halves and are matched only by
			// equality.
			UUID aAndDProprietary = new UUID(2540946083557940991L, -9166231519349867125L);
			UUID noninProprietary = new UUID(5091724961318375906L, -8404279843254581989L);
			
			
			// Comparisons run in order and stop at the first equal UUID; equality needs all 128
			// bits to match.
			if (deviceUuid.equals(bpUuid)){
				name="Blood Pressure Meter";
				
			}else if(deviceUuid.equals(glucoseUuid)){
				name="Glucometer";
				 
			}else if(deviceUuid.equals(healthThermometryUuid)){
				name="Health Thermometer";		
			}else if(deviceUuid.equals(heartRateUuid)){
				name="Heart Rate monitor";	
			}else if(deviceUuid.equals(weighScaleUuid)){
				name="Weigh Scale";	
			}else if(deviceUuid.equals(pulseOxometerUuid)){
				name="Pulse Oximeter";	
			}else if(deviceUuid.equals(aAndDProprietary)){
				name="A&D Proprietary Weigh scale";	
			}else if(deviceUuid.equals(noninProprietary)){
				name="Nonin Proprietary Pulse Oximeter";	
			}
			else{
				// An unmatched UUID also yields "", the same result as a null UUID, so callers
				// cannot tell the two apart.
				name="";
			}
		}
		return name;
  }//end get device type
	
}//end utility class
