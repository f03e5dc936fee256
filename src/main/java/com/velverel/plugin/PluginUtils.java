/*
 * A process-wide singleton ties the plugins, the host activity and the engine together. Plugins
 * are created by class name and kept in registration order, and every lifecycle call goes out to
 * all of them in that order. Activity results go only to the plugin that registered the request
 * code. Results return to the engine through one static listener, either on the caller's thread or
 * on a single background thread standing in for the GL thread. Only plugins registered before the
 * activity's onCreate receive onCreatePlugin.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 插件注册、Activity生命周期转发、请求码和结果回传
 */
public class PluginUtils {
	/**
	 * 游戏引擎接收插件结果
	 */
	public interface PluginListener {
		void onPluginResult(int requestCode, int ret, String msg);
	}

	private static final PluginUtils instance = new PluginUtils();

	/**
	 * Insertion order fixes the order of every lifecycle call. Registering the same name again
	 * replaces the earlier instance, which then gets no further calls.
	 */
	private final LinkedHashMap<String, InterfacePlugin> plugins = new LinkedHashMap<String, InterfacePlugin>();
	/**
	 * A later registration of the same code replaces the earlier owner, so only the last plugin
	 * gets that result.
	 */
	private final HashMap<Integer, InterfacePlugin> requestCodes = new HashMap<Integer, InterfacePlugin>();
	// 游戏引擎的GL线程不在这里，由一个后台线程代替
	private final ExecutorService glThread = Executors.newSingleThreadExecutor();
	private Activity mainActivity;
	/**
	 * volatile because onPluginResultAsync reads it on the background thread.
	 */
	private volatile PluginListener listener;

	public static PluginUtils getInstance() {
		return instance;
	}

	/**
	 * 按类名（斜杠形式）创建插件并注册
	 */
	public void registerLifeCycle(String name) {
		try {
			// Slash names such as com/velverel/plugin/PluginKaixin become dotted class names. The
			// class needs a public no-argument constructor, and any reflection failure is rethrown
			// unchecked.
			plugins.put(name, (InterfacePlugin) Class.forName(name.replace('/', '.')).newInstance());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public InterfacePlugin getPlugin(String name) {
		return plugins.get(name);
	}

	public Activity getMainActivity() {
		return mainActivity;
	}

	public void setPluginListener(PluginListener listener) {
		this.listener = listener;
	}

	public int registerRequestCode(InterfacePlugin plugin, int requestCode) {
		requestCodes.put(requestCode, plugin);
		// No code is allocated here; the caller's code is returned unchanged.
		return requestCode;
	}

	public void runOnGLThread(Runnable runnable) {
		glThread.execute(runnable);
	}

	public static void onPluginResult(int requestCode, int ret, String msg) {
		PluginListener listener = instance.listener;
		// With no listener set, the result is dropped.
		if(listener != null)
			listener.onPluginResult(requestCode, ret, msg);
	}

	public static void onPluginResultAsync(final int requestCode, final int ret, final String msg) {
		// Returns at once. The single-thread executor then delivers results posted this way one at
		// a time, in posting order.
		instance.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				onPluginResult(requestCode, ret, msg);
			}
		});
	}

	public void onCreate(Activity activity, Bundle savedInstanceState) {
		mainActivity = activity;
		for(InterfacePlugin plugin : plugins.values())
			plugin.onCreatePlugin(savedInstanceState);
	}

	public void onResume() {
		for(InterfacePlugin plugin : plugins.values())
			plugin.onResumePlugin();
	}

	public void onPause() {
		for(InterfacePlugin plugin : plugins.values())
			plugin.onPausePlugin();
	}

	public void onStop() {
		for(InterfacePlugin plugin : plugins.values())
			plugin.onStopPlugin();
	}

	public void onDestroy() {
		for(InterfacePlugin plugin : plugins.values())
			plugin.onDestroyPlugin();
	}

	public void onSaveInstanceState(Bundle outState) {
		for(InterfacePlugin plugin : plugins.values())
			plugin.onSaveInstanceStatePlugin(outState);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Codes that no plugin registered are ignored.
		InterfacePlugin plugin = requestCodes.get(requestCode);
		if(plugin != null)
			plugin.onActivityResult(requestCode, resultCode, data);
	}
}
