/*
 * Builds a snapshot of every package the PackageManager reports as installed at construction time.
 * Each package's name, version name and version code is copied into an App entry of the public
 * apps list.
 */
package com.lordalia.analysis.model;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备上安装的应用
 */
public class ApplicationModel {
	public ArrayList<App> apps = new ArrayList<ApplicationModel.App>();

	public static final class App {
		public String package_name;
		public String version_name;
		public int version_code;

		public App(PackageInfo info) {
			package_name = info.packageName;
			version_name = info.versionName;
			version_code = info.versionCode;
		}
	}

	public ApplicationModel(Context context) {
		// Flag 0 asks for no extra package data beyond the basic fields copied below.
		List<PackageInfo> infos = context.getPackageManager().getInstalledPackages(0);
		for (PackageInfo info : infos) {
			apps.add(new App(info));
		}
	}
}
