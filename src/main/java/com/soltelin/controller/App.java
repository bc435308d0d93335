package com.soltelin.controller;

import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;

/**
 * Application class named in the manifest; holds the state that the screens and the web server
 * share.
 */
public class App extends Application {
	static boolean flagSettingsActivityCreated;
	/**
	 * The web server reads its pages from here (root "app").
	 */
	static AssetManager assets;

	@Override
	public void onCreate() {
		super.onCreate();
		assets = getAssets();
	}

	static boolean isLandscape(Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}
}
