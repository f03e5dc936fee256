/*
 * Contract for the plugins that PluginUtils creates by class name. PluginUtils calls the *Plugin
 * lifecycle methods in step with the host activity. It routes onActivityResult only for request
 * codes the plugin registered with registerRequestCode. The engine drives the remaining methods.
 */
package com.velverel.plugin;

import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

/**
 * 游戏引擎驱动的插件
 */
public interface InterfacePlugin {
	public void setDebugMode(boolean debug);
	public int getPluginFunc();
	public String getPluginInfo();
	public void changeConfigs(JSONObject jsonObj);
	public void sendCommand(int requestCode, int func, JSONObject jsonObj);
	public void onActivityResult(int requestCode, int resultCode, Intent data);
	public void onCreatePlugin(Bundle savedInstanceState);
	public void onDestroyPlugin();
	public void onResumePlugin();
	public void onPausePlugin();
	public void onStopPlugin();
	public void onSaveInstanceStatePlugin(Bundle outState);
}
