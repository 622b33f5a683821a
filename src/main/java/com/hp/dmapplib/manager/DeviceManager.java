package com.hp.dmapplib.manager;

import android.annotation.TargetApi;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.hp.dmapplib.model.DeviceInfo;
import com.hp.dmapplib.model.PeripheralInfo;
import com.hp.dmapplib.utils.LogUtil;
import com.hp.dmapplib.utils.MDMException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Scanner;

/**
 * The Class DeviceManager.
 *
 *
 * Provides means to get all device specific info.
 */
public class DeviceManager {

	/** The Constant TAG. */
	private static final String TAG = DeviceManager.class.getSimpleName();

	/** The instance. */
	private static DeviceManager instance = null;

	/** The application context. */
	private Context mContext = null;

	/** The device policy manager. */
	DevicePolicyManager mDevicePolicyManager;

	/** The telephony manager. */
	TelephonyManager mTelephonyManager;
	
	/** The package manager. */
	PackageManager mPackageManager;

	/**
	 * Instantiates a new device manager.
	 *
	 * @param context
	 *            the context
	 */
	protected DeviceManager(final Context context) {
		// The first context passed to getInstance is kept for the life of the process.
		mContext = context;
		mDevicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		mPackageManager = mContext.getPackageManager();
	}

	/**
	 * Return DeviceManager instance.
	 *
	 * @param context
	 *            the context
	 * @return DeviceManager
	 */
	public static DeviceManager getInstance(final Context context) {
		if (instance == null) {
			instance = new DeviceManager(context);
		}
		return instance;
	}

	/**
	 * Gets the device info.
	 *
	 * @return the device info
	 * @throws MDMException
	 *             the mDM exception
	 */
	public DeviceInfo getDeviceInfo() throws MDMException {
		// Any exception thrown while gathering the fields below is wrapped into an MDMException
		// with code 0, so callers never get a partly filled DeviceInfo.
		final DeviceInfo deviceInfo = new DeviceInfo();

		try {
			final String deviceSerialNo = getDeviceSerialNo();
			final String make = getManufacturer();
			final String model = Build.MODEL;
			final boolean isRooted = getRootedStatus();
			final String processerArch = getProcesserArch();
			final String productCode = getProductCode();
			final String countryCode = getCountryCode();
			

			String info = "Manufacturer: " + make + "\n" + "DeviceInformation :" + "\n"
					+ "Device Serial Number : " + deviceSerialNo + "\n" + "make : " + make + "\n"
					+ "Model : " + model + "\n" + "IsRooted : " + isRooted + "\n" + "processerArch : "
					+ processerArch;

			LogUtil.d(TAG, info);
			
			deviceInfo.setDeviceSerialNo(deviceSerialNo);
			deviceInfo.setMake(make);
			deviceInfo.setModel(model);
			deviceInfo.setRooted(isRooted);
			deviceInfo.setProcessorArchitecture(processerArch);
			deviceInfo.setProductNumber(productCode);
			deviceInfo.setCountryCode(countryCode);
			
			return deviceInfo;

		} catch (Exception e) {
			e.printStackTrace();
			throw new MDMException(MDMException.UNSPECIFIED_EXCEPTION);
		}
	}

	/**
	 * Gets the manufacturer.
	 *
	 * @return String
	 */
	private String getManufacturer() {
		return Build.MANUFACTURER;
	}
	
	/**
	 * Get the product code of the device
	 * 
	 * @return String
	 */
	private String getProductCode() {
		// The board name from Build is what gets reported as the product number.
		return Build.BOARD;
	}
	
	/**
	 * Get the country code of the SIM. If not available returns locale of the device 
	 * 
	 * @return String
	 */
	private String getCountryCode() {
	    // Stays null if the telephony lookup throws, so callers must accept a null country code.
	    String countryCode = null;
	    try {
	        countryCode = mTelephonyManager.getSimCountryIso();
	        // With no SIM country (for example, no SIM inserted), the country of the default
	        // locale is used instead.
	        if(TextUtils.isEmpty(countryCode)) {
	        	countryCode = Locale.getDefault().getCountry();
	        }
	    } catch(Exception e) {
	    	e.printStackTrace();
	    }
	    
	    return countryCode;
	}

	/**
	 * Gets the device serial number.
	 *
	 * @return device serial number
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private String getDeviceSerialNo() {
		// Sources are tried in a fixed order, and each later one is read only while the current
		// value is empty or contains "0000". The first value that passes that test wins.
		String manufacture = Build.MANUFACTURER;
		String serialNo = "";
		LogUtil.d(TAG, "Manufacture: " + manufacture);

		// The vendor property is read only when the manufacturer matches case-insensitively. Every
		// other device starts from an empty value.
		if ("lenovo".equalsIgnoreCase(manufacture)) {
			try {
				final Class<?> c = Class.forName("android.os.SystemProperties");
				final Method get = c.getMethod("get", String.class, String.class);
				serialNo = (String) (get.invoke(c, "ro.lenovosn2", ""));
				LogUtil.d(TAG, "checking serial for lenovo: " + serialNo);
	
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// One try block covers the three property reads, so a reflection failure skips the
		// remaining reads and falls through to Build.SERIAL.
		try {
			if (TextUtils.isEmpty(serialNo) || serialNo.contains("0000")) {
				final Class<?> c = Class.forName("android.os.SystemProperties");
				final Method get = c.getMethod("get", String.class, String.class);
				serialNo = (String) (get.invoke(c, "ril.serialnumber", ""));
				LogUtil.d(TAG, "checking serial for ril: " + serialNo);
			}

			if (TextUtils.isEmpty(serialNo) || serialNo.contains("0000")) {
				final Class<?> c = Class.forName("android.os.SystemProperties");
				final Method get = c.getMethod("get", String.class, String.class);
				serialNo = (String) (get.invoke(c, "ro.serialno", ""));
				LogUtil.d(TAG, "checking serial for ro: " + serialNo);
			}

			if (TextUtils.isEmpty(serialNo) || serialNo.contains("0000")) {
				final Class<?> c = Class.forName("android.os.SystemProperties");
				final Method get = c.getMethod("get", String.class, String.class);
				serialNo = (String) (get.invoke(c, "sys.serialnumber", ""));
				LogUtil.d(TAG, "checking serial for sys: " + serialNo);
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
			
		if (TextUtils.isEmpty(serialNo) || serialNo.contains("0000")) {
			serialNo = Build.SERIAL;
			LogUtil.d(TAG, "checking serial for Build.SERIAL: " + serialNo);
		}
		
		return serialNo;
	}

	/**
	 * Gets the device rooted status.
	 *
	 * @return the rooted status
	 */
	private boolean getRootedStatus() {
		// The checks short-circuit, so the process in checkRootMethod3 is started only when
		// neither earlier check matched.
		return checkRootMethod1() || checkRootMethod2() || checkRootMethod3();
	}

	/**
	 * Check root method1.
	 *
	 * @return true, if successful
	 */
	private boolean checkRootMethod1() {

		final String buildTags = Build.TAGS;
		return buildTags != null && buildTags.contains("test-keys");

	}

	/**
	 * Check root method2.
	 *
	 * @return true, if successful
	 */
	private boolean checkRootMethod2() {
		boolean result = false;
		try {
			final File file = new File("/system/app/Superuser.apk");
			result = file.exists();
		} catch (final Exception e) {
			// Nothing to do
		}

		return result;
	}

	/**
	 * Check root method3.
	 *
	 * @return true, if successful
	 */
	private boolean checkRootMethod3() {
		boolean result = false;
		Process process = null;
		try {
			process = Runtime.getRuntime().exec("/system/xbin/which su");
			final BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
			result = in.readLine() != null;
		} catch (final Exception e) {
			// Nothing to do
		} finally {
			if (process != null) {
				process.destroy();
			}
		}

		return result;
	}

	/**
	 * Gets the processing architecture from the "os.arch" system property.
	 *
	 * @return the processing architecture
	 */
	private String getProcesserArch() {
		return System.getProperty("os.arch");
	}

	/**
	 * Check the encryption state of the device..
	 * 
	 * @return encryption state of the device as encrypted, notencrypted, unknown (also for devices prior to Honeycomb) or not supported
	 */
	public String getDeviceEncryptionState() {
		String encryptionState;
		int storageStatus = -1;
		// Below Honeycomb, or without a policy service, the status stays -1 and is reported as
		// "Unknown".
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			final DevicePolicyManager dpm = (DevicePolicyManager) mContext
					.getSystemService(Context.DEVICE_POLICY_SERVICE);
			if(dpm != null) {
				storageStatus = dpm.getStorageEncryptionStatus();
			}
		}

		// The values -1, 0, 1, 3, 4 and 5 get their own label. Every other status, including 2, is
		// reported as "NotSupported".
		switch(storageStatus) {
		case -1:
			encryptionState = "Unknown";
			break;
		case 0:
			encryptionState = "NotSupported";
			break;
		case 1:
			encryptionState = "NotEncrypted";
			break;
		case 3:
		case 4:
		case 5:
			encryptionState = "Encrypted";
			break;
		default:
			encryptionState = "NotSupported";
			break;
		}
		
		return encryptionState;
	}

	/**
	 * Check the encryption state of the external device . Not checking external device yet.
	 * 
	 * @return unknown for a removable device, otherwise the encryption state of the device
	 */
	public String getDeviceEncryptionState(boolean isRemovable) {
		// Removable storage is never queried and always reports "Unknown".
		if(isRemovable == true) {
			return "Unknown";
		} else {
			return getDeviceEncryptionState();
		}
	}

	/**
	 * Check camera hardware.
	 *
	 * @param context
	 *            the context
	 * @return true, if successful
	 */
	public boolean checkCameraHardware(final Context context) {
		// This uses the context passed in, not the one held by the singleton.
		final PackageManager packageManager = context.getPackageManager();
		return packageManager != null
				&& (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA) || packageManager
						.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT));
	}

	/**
	 * Gets the camera properties.
	 *
	 * @return the camera properties
	 */
	public ArrayList<PeripheralInfo> getCameraProperties() {
		final ArrayList<PeripheralInfo> cameraPropertiesList = new ArrayList<PeripheralInfo>();
		boolean status = false;
		int cameraCount = 0;
		
		// Cameras that face neither front nor back are left out, so the list can be shorter than
		// this count.
		cameraCount = Camera.getNumberOfCameras();
		final DevicePolicyManager dpm = (DevicePolicyManager) mContext
				.getSystemService(Context.DEVICE_POLICY_SERVICE);
		for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
			Camera.getCameraInfo(camIdx, cameraInfo);
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				PeripheralInfo pInfo = new PeripheralInfo();
				pInfo.setPeripheralType("camera");
				pInfo.setPeripheralLocation("front");
				// A null admin asks whether any admin disables the camera, so every listed camera
				// gets the same enabled flag.
				status = dpm.getCameraDisabled(null);
				pInfo.setEnabled(!status);
				cameraPropertiesList.add(pInfo);
			} else if(cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				PeripheralInfo pInfo = new PeripheralInfo();
				pInfo.setPeripheralType("camera");
				pInfo.setPeripheralLocation("back");
				status = dpm.getCameraDisabled(null);
				pInfo.setEnabled(!status);
				cameraPropertiesList.add(pInfo);
			}
		}

		return cameraPropertiesList;
	}

	/**
	 * Get the total memory. 
	 * @return the available total memory.
	 */
	public int getTotalMemory() {
        RandomAccessFile reader = null;
        String memoryStr = null;
        int totalMemory = 0;
        String[] memoryArray = null;
        String delim = "[^0-9]+";
        Scanner in = null;
        
        try {
            reader = new RandomAccessFile("/proc/meminfo", "r");  //$NON-NLS-1$
            // The first line is expected to look like "MemTotal:  1884212 kB". Splitting on ':'
            // and scanning past non-digits gives 1884212, in the file's own unit. Any failure
            // returns 0.
            memoryStr = reader.readLine();
            memoryArray = memoryStr.split(":");
            
            if(memoryArray.length > 1) {
            	memoryStr = memoryArray[1].trim();

                in = new Scanner(memoryStr).useDelimiter(delim);
                totalMemory = in.nextInt();
            }

            reader.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch(Exception e) {
        	e.printStackTrace();
        }

        return totalMemory;
    }

	/**
	 * Get the bluetooth device name.
	 * 
	 * @return the bluetooth device name
	 */
	public String getDeviceName() {
		String deviceName = null;
		BluetoothAdapter bluetoothdapter = BluetoothAdapter
				.getDefaultAdapter();
		if (bluetoothdapter != null) {
			deviceName = bluetoothdapter.getName();
		}
		// If there is no Bluetooth adapter or its name is empty, this falls back to
		// "<manufacturer> <model>".
		if(true == TextUtils.isEmpty(deviceName)) {
			deviceName = Build.MANUFACTURER + " " + Build.MODEL;
		}
		
		return deviceName;
	}
	
	/**
	 * Returns whether the device is a phone, tablet or other device.
	 * 
	 * @return device type phone, tablet or other
	 */
	public String getDeviceType() {
		String deviceType = "Other";
		boolean telephony = mContext.getPackageManager().hasSystemFeature(
			           PackageManager.FEATURE_TELEPHONY);
		// Telephony and under 6.0 inches gives a phone, and over 6.0 inches gives a tablet.
		// Exactly 6.0, or no telephony under 6.0, stays "Other".
		if(telephony && getScreenDiagonalSize() < 6.0) {
			deviceType = "Smartphone";
		} else if(getScreenDiagonalSize() > 6.0) {
			deviceType = "Tablet";
		}
		
		return deviceType;

	}
	
	/**
	 * Gets the device's screen diagonal size in inches. 
	 *  
	 *  @return the diagonal size in inches
	 */
	private double getScreenDiagonalSize() {
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		if (wManager != null) {
			wManager.getDefaultDisplay().getMetrics(dm);
		}
		
		int width=dm.widthPixels;
		int height=dm.heightPixels;
		int dens=dm.densityDpi;
		// Example: 1080x1920 pixels at 480 dpi gives 2.25 by 4.0 inches, and sqrt(5.0625 + 16) is
		// about 4.59 inches.
		double wi=(double)width/(double)dens;
		double hi=(double)height/(double)dens;
		double x = Math.pow(wi,2);
		double y = Math.pow(hi,2);
		double screenInches = Math.sqrt(x+y);
		LogUtil.d(TAG, "Into getScreenDiagonalSize()  screenInches : " + screenInches, true );
		
		return screenInches;
	}
	
	/**
	 * Get the CPU max frequency.
	 * 
	 * @return The cpu max frequency as string.
	 */
	public String getCpuMaxFreq() {
		String cpuMaxFreq = "";
		try {
			RandomAccessFile reader = new RandomAccessFile(
					"/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq", "r");
			// If the file is empty, readLine returns null and the conversion throws, so null is
			// returned. If the line is not a number, the raw line is returned without "GHz".
			cpuMaxFreq = reader.readLine();
			reader.close();

			// The file value is divided by 1,000,000, so 1512000 becomes "1.512GHz".
			Double cpuMaxFreqInGhz = Double.valueOf(cpuMaxFreq)/1000000;
			cpuMaxFreq = cpuMaxFreqInGhz + "GHz";
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cpuMaxFreq;
	}
	
	/**
	 * Get the CPU vendor name.
	 * 
	 * @return the CPU vendor
	 */
	public String getCPUVendor() {
		String result = "";
		String cmd = "";
		InputStream inputStream = null;
		Process process = null;
		String[] arrayOfString;
		try {
			String[] args = { "/system/bin/cat",
					"/proc/cpuinfo" };
			ProcessBuilder cmdString = new ProcessBuilder(args);
			process = cmdString.start();
			inputStream = process.getInputStream();
			// Only the first 1024 bytes of /proc/cpuinfo are read. The result is the value of its
			// first "name : value" line, cut at the newline, and stays empty if there is no ':'.
			byte[] re = new byte[1024];
			inputStream.read(re);
			cmd = new String(re);
			arrayOfString = cmd.split(":");
			if (arrayOfString.length >= 2) {
				result = arrayOfString[1].trim();
			}
			if (result.contains("\n")) {
				result = result.substring(0, result.indexOf("\n"));
			}
			
			inputStream.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
			if (process != null) {
				process.destroy();
			}
		}
		return result;
	}
}
