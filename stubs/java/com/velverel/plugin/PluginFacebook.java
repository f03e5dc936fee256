package com.velverel.plugin;

import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

/**
 * Stand-in for the Facebook sign-in plugin: the Facebook sign-in service is not rebuilt here.
 * Its life-cycle methods do nothing and every command answers 1 (not available).
 */
public class PluginFacebook implements InterfacePlugin {
	public void setDebugMode(boolean debug) { }

	public int getPluginFunc() {
		return 0;
	}

	public String getPluginInfo() {
		return "Stand-in: Facebook sign-in is not available";
	}

	public void changeConfigs(JSONObject jsonObj) { }

	public void sendCommand(int requestCode, int func, JSONObject jsonObj) {
		PluginUtils.onPluginResult(requestCode, 1, null);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) { }

	public void onCreatePlugin(Bundle savedInstanceState) { }

	public void onDestroyPlugin() { }

	public void onResumePlugin() { }

	public void onPausePlugin() { }

	public void onStopPlugin() { }

	public void onSaveInstanceStatePlugin(Bundle outState) { }
}
