/*
 * Gathers a snapshot of app identity, device hardware and locale and network settings into three
 * public fields that subclasses inherit, so Gson writes them at the top of each serialized log.
 * The constructor builds AppInfo, then DeviceInfo, then MiscInfo, and each nested class reads its
 * values in its own constructor from the package manager, Build constants and the device-state,
 * file and network helpers. DeviceInfo in turn creates Resolution, MountsStorage and Gamepad
 * objects. Nothing here refreshes the values later, so they describe the device at the moment the
 * model was created.
 */
package com.lordalia.analysis.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.StatFs;
import android.view.InputDevice;

import com.lordalia.analysis.Analysis;
import com.lordalia.analysis.net.AnalysiNetworkUtils;
import com.lordalia.analysis.utils.AnalysiDeviceState;
import com.lordalia.analysis.utils.AnalysiFileUtils;
import com.lordalia.analysis.utils.AnalysiUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Shared header of device, app and environment data, collected once at construction.
 */
public abstract class BaseModel {
	/**
	 * Gson uses these field names as JSON keys, and any of them can be null when construction
	 * stopped early.
	 */
	public AppInfo app_info;
	public DeviceInfo device_info;
	public MiscInfo misc_info;

	/**
	 * Only subclasses can call this, and a failed lookup is printed rather than thrown, so a model
	 * is always returned even when its header is incomplete.
	 */
	protected BaseModel(Context context) {
		// Fields are built in order; if one throws, it and the later fields stay null.
		try {
			app_info = new AppInfo(context);
			device_info = new DeviceInfo(context);
			misc_info = new MiscInfo(context);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static final class AppInfo {
		public String app_id;
		public String version_name;
		public int version_Code;
		public String package_name;
		public String label;
		public String channel;

		/**
		 * A failed package lookup throws NameNotFoundException, and BaseModel catches it, which
		 * leaves all three header fields null.
		 */
		public AppInfo(Context context) throws PackageManager.NameNotFoundException {
			PackageManager packageManager = context.getPackageManager();
			// Both lookups pass flags 0, so only basic data is read: the version fields come from
			// PackageInfo and the label from ApplicationInfo.
			PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
			String applicationName = (String) packageManager.getApplicationLabel(applicationInfo);

			// app_id and channel come from static Analysis getters, not from the package manager.
			app_id = Analysis.getStvAppID();
			version_name = packageInfo.versionName;
			version_Code = packageInfo.versionCode;
			package_name = context.getPackageName();
			label = applicationName;
			channel = Analysis.getChannel();
		}
	}

	public static final class DeviceInfo {
		public String device_id;
		public String mac_address;
		public String model;
		public String cpu_info;
		public String os;
		public String os_version;
		public Resolution resolution;
		public String device_board;
		public String device_brand;
		public long device_manutime;
		public String device_manufacturer;
		public String device_manuid;
		public String device_name;
		public List<MountsStorage> mounts_storages;

		public List<Gamepad> gamepads;
		public GPUInfo gpu_info;

		public static final class GPUInfo {
			public String gl_renderer;
			public String gl_vendor;
			public String gl_version;
			public String gl_extensions;

			public GPUInfo() {

			}

			/**
			 * Fills all four GL strings, while DeviceInfo only uses the no-argument constructor.
			 */
			public GPUInfo(String renderer, String vendor,
					String version, String extensions) {
				gl_renderer = renderer;
				gl_vendor = vendor;
				gl_version = version;
				gl_extensions = extensions;
			}
		}

		public static final class Gamepad {
			public String name;

			/**
			 * If the version check fails, descriptor keeps its "" initializer. Field initializers
			 * run before the constructor body, so the assignment here is never overwritten.
			 */
			@SuppressLint("NewApi") 
			public Gamepad(InputDevice device) {
				if (AnalysiUtils.isKeyAdaptableMinVersion()) {
					descriptor = device.getDescriptor();
				}
				name = device.getName();
			}

			public String descriptor = "";
		}

		public static final class Resolution {
			public int height;
			public int width;

			public Resolution(Context context) {
				int[] res = AnalysiDeviceState.getResolution(context);
				// res[0] is width and res[1] is height.
				width = res[0];
				height = res[1];
			}
		}
		
		public static final class MountsStorage {
			public long total;
			public long free;

			public MountsStorage(String mountPoint) {
				File file = new File(mountPoint);
				StatFs stat = new StatFs(file.getPath());
				// The block size and block counts come from StatFs on the path given by the
				// mount-point string.
				long blockSize = stat.getBlockSize();

				// blockSize is a long, so the products are computed in long without int overflow.
				// For example, 4096 * 1000000 blocks gives 4,096,000,000 bytes.
				this.free = blockSize * stat.getAvailableBlocks();
				this.total = blockSize * stat.getBlockCount();
			}
		}

		/**
		 * Values come from AnalysiDeviceState helpers and Build constants in the order written,
		 * and an exception at any step leaves device_info and misc_info null.
		 */
		public DeviceInfo(Context context) throws PackageManager.NameNotFoundException {
			AnalysiDeviceState state = AnalysiDeviceState.get(context);

			device_id = state.getPhoneId();
			mac_address = AnalysiDeviceState.getMacAddress(context);
			model = AnalysiDeviceState.getTvModelWithoutSpacing();
			cpu_info = AnalysiDeviceState.readCPUinfo();
			os = "Android";
			os_version = Build.VERSION.RELEASE;
			resolution = new Resolution(context);
			device_board = Build.BOARD;
			device_brand = Build.BRAND;
			// Build.TIME is the build timestamp in milliseconds, so it is kept in a long.
			device_manutime = Build.TIME;
			device_manufacturer = Build.MANUFACTURER;
			device_manuid = Build.ID;
			device_name = Build.MODEL;

			// Always present but every field is null.
			gpu_info = new GPUInfo();

			List<String> mountsPoints = AnalysiFileUtils.scanDevMounts();
			// When no mount point or gamepad is found, the list stays null, not empty.
			for (int i = 0; i < mountsPoints.size(); i++) {
				if (mounts_storages == null) {
					mounts_storages = new ArrayList<MountsStorage>();
				}
				mounts_storages.add(new MountsStorage(mountsPoints.get(i)));
			}
			
			// Every input device id is checked, and only the devices AnalysiUtils.isGamepad
			// accepts are added, one Gamepad each.
			for (int id : InputDevice.getDeviceIds()) {
				InputDevice device = InputDevice.getDevice(id);
				if (AnalysiUtils.isGamepad(device)) {
					if (gamepads == null) {
						gamepads = new ArrayList<DeviceInfo.Gamepad>();
					}
					gamepads.add(new Gamepad(device));
				}
			}
		}

	}

	public static final class MiscInfo {
		public String time_zone;
		public String language;
		public String country;
		public String access_type;

		public MiscInfo(Context context) {
			// The no-argument getDisplayName gives the long standard-time name in the default
			// locale, such as "Pacific Standard Time", not a zone ID.
			time_zone = TimeZone.getDefault().getDisplayName();
			// Both are codes from the default locale, and getCountry returns an empty string when
			// the locale has no country.
			language = Locale.getDefault().getLanguage();
			country = Locale.getDefault().getCountry();

			// Stores the enum constant name of the network state.
			access_type = AnalysiNetworkUtils.getNetworkState(context).name();
		}

	}
}
