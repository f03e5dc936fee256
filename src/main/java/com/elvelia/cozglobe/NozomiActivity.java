/*
 * Game activity that loads the native Lua engine library when the class loads, registers two
 * plugin lifecycles before the base activity's creation runs, and replaces the base exit prompt
 * with a dialog whose delayed callback reports to analytics and then ends the process.
 */
package com.elvelia.cozglobe;

import android.app.Activity;
import android.os.Bundle;

import com.velverel.lib.CSAlertView;
import com.velverel.lib.VelverelActivity;
import com.velverel.plugin.PluginUtils;
import com.umeng.analytics.MobclickAgent;

public class NozomiActivity extends VelverelActivity {

	static {
	    // A static initializer loads the library before any instance of this activity exists.
	    System.loadLibrary("cocos2dlua");
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {    
	    //在父类onCreate之前注册插件生命周期
        PluginUtils.getInstance().registerLifeCycle("com/velverel/plugin/PluginFacebook");
        PluginUtils.getInstance().registerLifeCycle("com/velverel/plugin/PluginKaixin");
        //调用父类
	    super.onCreate(savedInstanceState);
    }
    
    @Override
    protected void showExitDialog() {
    	new LocalAlertDialog(
    			this, getString(R.string.exit_title), getString(R.string.exit_content),
                2, getString(R.string.exit_ok), 1, getString(R.string.exit_cancel));
    }
    
    private class LocalAlertDialog extends CSAlertView {
    	
    	public LocalAlertDialog(Activity context, String title, String content, int button1Type, String button1Title, int button2Type, String button2Title) {
    		super(context, title, content, button1Type, button1Title, button2Type, button2Title);
    		//确认退出后上报统计并结束进程
    		delayCall = new Runnable() {
    			
    			@Override
    			public void run() {
    		        // The analytics call must come first, since nothing after killProcess runs in
    		        // this process.
    		        MobclickAgent.onKillProcess(context);
    		        android.os.Process.killProcess(android.os.Process.myPid());	
    			}
    		};
    	}
    }
}
