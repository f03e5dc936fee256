/*
 * Runs a login and purchase flow for the game through a web-view page, with an in-app billing
 * store as a fallback. sendCommand records one pending request code and opens a WebViewDialog. The
 * dialog's redirects come back through checkRedirectUrl: a login redirect triggers a POST that
 * returns the user id and product list, and a purchase redirect either reports its result or opens
 * the local store dialog. Choosing a store item chains IabHelper setup, inventory query, purchase,
 * consume and a verify POST, with each callback starting the next. Every path reports through
 * PluginUtils and resets curRequestCode to -1, which is what allows the next command;
 * onCreatePlugin and changeConfigs must run before any command.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.velverel.lib.WebViewDialog;
import com.velverel.plugin.util.IabHelper;
import com.velverel.plugin.util.IabResult;
import com.velverel.plugin.util.Inventory;
import com.velverel.plugin.util.Purchase;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.cocos2dx.plugin.R;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginKaixin implements InterfacePlugin, WebViewDialog.WebViewDialogDelegate, 
	DialogInterface.OnClickListener, IabHelper.OnIabSetupFinishedListener,
	IabHelper.QueryInventoryFinishedListener, IabHelper.OnConsumeFinishedListener, IabHelper.OnIabPurchaseFinishedListener
{
	/**
	 * Request code of the command in progress, or -1 when idle; sendCommand rejects new commands
	 * while it is >= 0.
	 */
	private int curRequestCode;
	/**
	 * Which page is open: 0 for login, 1 for purchase, -1 for none; checkRedirectUrl uses it to
	 * pick the URL prefix to match.
	 */
	private int curPageCode;
	
	/**
	 * Built anew on each store selection in onClick; until then onActivityResult forwards nothing.
	 */
	private IabHelper iabHelper;
	private int clientId;
	/**
	 * Set from "kxid" in the login server reply and sent as uid in purchase URLs and billing extra
	 * data, so it stays 0 until a login succeeds.
	 */
	private int kaixinId;
	private int serverId;
	private int accountId;
	private String configLoginUrl;
	private String configLoginRedirectUrl;
	private String configPurchaseUrl;
	private String configVerifyUrl;
	private String configServerUrl;
	
	/**
	 * Holds the "secret" config value, which onClick hands to IabHelper.
	 */
	private String key;
	/**
	 * Item chosen in the store dialog, read later by the inventory query and the purchase flow.
	 */
	private String productName;
	private String extraString;
	
	/**
	 * Filled only by a successful login reply; while null, useLocalIAP reports code 1 instead of
	 * showing the store.
	 */
	private ArrayList<IAPProduct> products;
	private Activity mContext;
	/**
	 * One product from the login reply, parsed from a "name,price,crystals" string.
	 */
	private class IAPProduct
	{
		int crystals;
		String price;
		String productName;
	}
	
	public PluginKaixin() {
		configLoginUrl = "";
		configLoginRedirectUrl = "";
		configPurchaseUrl = "";
		configVerifyUrl = "";
		configServerUrl = "";
		
		curRequestCode = -1;
		curPageCode = -1;
		
		products = null;
		
		mContext = null;
	}
	
	public void setDebugMode(boolean debug) {
	}
	
	/**
	 * 获取插件类型
	 * @return 插件类型
	 */
	public int getPluginFunc() {
		return 17;
	}
	
	/**
	 * 获取插件信息：插件信息的描述，依次由 bried + plugin version + sdk version + platform + programmer 组成
	 * @return 插件的版本信息
	 */
	public String getPluginInfo() {
		return "Bried: Android Kaixin Plugin; PluginVersion:1.0; SDK Version:1.0; Platform:Android; Programmer:alex";
	}
	
	/**
	 * 获取SDK配置参数，主要是key或者安全相关等
	 * @param jsonObj 配置参数信息，根据不同的plugin，应该有不同的msg
	 */
	public void changeConfigs(JSONObject jsonObj) {
		// Only keys that are present are applied, so repeated calls merge with earlier settings; a
		// type error stops at that key and skips every key after it, because one catch covers the
		// whole block.
		try {
			if(jsonObj != null) {
				if(jsonObj.has("clientId"))
					clientId = jsonObj.getInt("clientId");
				
				if(jsonObj.has("verifyUrl"))
					configVerifyUrl = jsonObj.getString("verifyUrl");
				
				if(jsonObj.has("loginUrl"))
					configLoginUrl = jsonObj.getString("loginUrl");
				
				if(jsonObj.has("loginRedirectUrl"))
					configLoginRedirectUrl = jsonObj.getString("loginRedirectUrl");
				
				if(jsonObj.has("purchaseUrl"))
					configPurchaseUrl = jsonObj.getString("purchaseUrl");
				
				if(jsonObj.has("serverUrl"))
					configServerUrl = jsonObj.getString("serverUrl");
				
				if(jsonObj.has("secret"))
					key = jsonObj.getString("secret");
			}
		} catch(JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Receives each URL the web view navigates to; returning true means the URL was one of this
	 * plugin's redirects and has been handled.
	 */
	public boolean checkRedirectUrl(String url)
	{
		if(curPageCode == 0)
		{
			if (url.startsWith(configLoginRedirectUrl) && url.length() > configLoginRedirectUrl.length() + 1) {
				final Hashtable<String, String> params = parseParams(url.substring(configLoginRedirectUrl.length() + 1));
				
				String command = params.get("command");
				if("reg_return_failed".equals(command) || "login_return_failed".equals(command)) {
					PluginUtils.onPluginResultAsync(curRequestCode, 4, null);
					curRequestCode = -1;
					return true;
				} else if("reg_return_success".equals(command) || "login_return_success".equals(command)) {
					String k = params.get("key");
					String s = params.get("secret");
					//获得kxid和产品信息
					final HttpPost httppost = new HttpPost(configServerUrl);
					List <BasicNameValuePair> p_params = new ArrayList <BasicNameValuePair>();
					p_params.add(new BasicNameValuePair("k", k)); 
					p_params.add(new BasicNameValuePair("s", s));
					p_params.add(new BasicNameValuePair("plat", "android"));
				    
					try {
						UrlEncodedFormEntity entity = new UrlEncodedFormEntity(p_params, "UTF-8");
						httppost.setEntity(entity); 
						PluginUtils.getInstance().runOnGLThread(new Runnable() {
			    			@Override
							public void run() {
								boolean succ = false;
			  					DefaultHttpClient httpclient = new DefaultHttpClient();
			  					try {
			  						ResponseHandler<String> reshandler = new BasicResponseHandler();
			  						String json = httpclient.execute(httppost, reshandler);
			  						JSONObject json_ob = new JSONObject(json);
			  						int ret = json_ob.getInt("code");
			  						if(ret == 0)
			  						{
			  							kaixinId = json_ob.getInt("kxid");
			  							JSONArray json_products = json_ob.getJSONArray("products");
			  							products = new ArrayList<IAPProduct>();
			  							for(int i = 0; i < json_products.length(); i++)
			  							{
			  								String strP = json_products.getString(i);
			  								// Each entry needs at least three comma fields with an
			  								// integer third, e.g. "gem1,0.99,100" gives name gem1,
			  								// price 0.99 and 100 crystals; any other shape throws
			  								// and the login is reported as failed.
			  								String[] productFields = strP.split(",");
			  								IAPProduct product = new IAPProduct();
			  								product.productName = productFields[0];
			  								product.price = productFields[1];
			  								product.crystals = Integer.parseInt(productFields[2]);
			  								products.add(product);
			  							}
			  							// The result string is "KX" plus the id, so kxid 123 is
			  							// reported as "KX123".
			  							PluginUtils.onPluginResult(curRequestCode, 0, "KX" + kaixinId);
			  							curRequestCode = -1;
			  							succ = true;
			  						}
			  					} catch (final Exception e) {
				  				} finally {
				  					httpclient.getConnectionManager().shutdown();
				  				}
								
								// A non-zero code, an HTTP error or an unparsable reply all leave
								// succ false and report code 4.
								if(!succ) {
			    					PluginUtils.onPluginResult(curRequestCode, 4, null);
			    					curRequestCode = -1;
			    				}
							}
			        	});
					}catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} 
					return true;
				}
			}
		}
		else if(curPageCode == 1)
		{
			if (url.startsWith(configPurchaseUrl) && url.length() > configPurchaseUrl.length() + 1) {
				Hashtable<String, String> params = parseParams(url.substring(configPurchaseUrl.length() + 1));

				String command = params.get("command");
				if("pay_return_failed".equals(command)) {
					PluginUtils.onPluginResultAsync(curRequestCode, 4, null);
					curRequestCode = -1;
					return true;
				} else if("pay_return_succ".equals(command)) {
					PluginUtils.onPluginResultAsync(curRequestCode, 0, params.get("transactionId"));
					curRequestCode = -1;
					return true;
				} else if("pay_return_wait".equals(command)){
					PluginUtils.onPluginResultAsync(curRequestCode, 3, null);
					curRequestCode = -1;
					return true;
				} else if("pay_google_wallet".equals(command)) {
					// curRequestCode stays set here because the store dialog goes on to finish
					// this request.
					useLocalIAP();
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Values are not URL-decoded, a later duplicate key replaces an earlier one, and a pair
	 * without "=" maps to "", e.g. "a=1&b=&c" gives a→"1", b→"", c→"".
	 */
	private static Hashtable<String, String> parseParams(String query)
	{
		Hashtable<String, String> params = new Hashtable<String, String>();
		for (String s : query.split("&")) {
			String[] pair = s.split("=", -1);
			params.put(pair[0], pair.length > 1 ? pair[1] : "");
		}
		return params;
	}
	
	/**
	 * Called when the user closes the web view; reports code 2 and clears both the request and the
	 * page state.
	 */
	public void closeWebView()
	{
		PluginUtils.onPluginResultAsync(curRequestCode, 2, null);
		curRequestCode = -1;
		curPageCode = -1;
	}
	
	private void useLocalIAP() {
		if(products == null) {
			PluginUtils.onPluginResultAsync(curRequestCode, 1, null);
			curRequestCode = -1;
		} else {
			mContext.runOnUiThread(new Runnable() {
				public void run() {
					String[] goodsNames = new String[products.size()];
					for(int i = 0; i < products.size(); i++) {
						IAPProduct product = products.get(i);
						// Labels read "price = crystals Crystal", e.g. "0.99 = 100 Crystal"; item
						// positions match products indexes, which onClick relies on.
						goodsNames[i] =  String.format(Locale.CHINA, "%s = %s Crystal", product.price, product.crystals);
					}
					
					// Because it cannot be cancelled, the dialog ends only through an item or the
					// negative button, and onClick handles both.
					AlertDialog alert = new AlertDialog.Builder(mContext)
						.setTitle(R.string.iap_store_title)
						.setCancelable(false)
						.setNegativeButton(R.string.iap_store_button, PluginKaixin.this)
						.setItems(goodsNames, PluginKaixin.this)
						.create();
					alert.show();
				}
			});
		}
	}
			
	/**
	 * 当需要执行插件功能的时候调用
	 * @param func 对应到特殊的功能。目前有：4 登录，0 购买
	 */
	public void sendCommand(int requestCode, int func, JSONObject jsonObj) {
		// A command that arrives while another is pending gets code 2 at once and leaves the
		// pending one untouched.
		if(curRequestCode >= 0) {
			PluginUtils.onPluginResult(requestCode, 2, null);
			return;
		}
		
		curRequestCode = requestCode;
		if(func == 4) {
			final String url = String.format(
					Locale.US, "%s?clientId=%d&deviceType=android", configLoginUrl, clientId);
			
			curPageCode = 0;
			
			mContext.runOnUiThread(new Runnable() {
				public void run() {
					WebViewDialog dialog = new WebViewDialog(mContext, url, PluginKaixin.this, false);
					dialog.show();
				}
			});
			
		} else if (func == 0) {
			try {
				accountId = jsonObj.getInt("uid");
				serverId = jsonObj.getInt("sid");
				// With debug true the purchase page is skipped and the store dialog opens
				// directly, leaving curPageCode unchanged.
				boolean debug = jsonObj.getBoolean("debug");
				if(debug) {
					useLocalIAP();
				} else {
					final String url = String.format(Locale.US, 
							"%s?uid=%d&clientId=%d&serverId=%d&roleId=%d&plat=android",
							configPurchaseUrl, kaixinId, clientId, serverId, accountId);
					
					curPageCode = 1;
					
					mContext.runOnUiThread(new Runnable() {
						public void run() {
							WebViewDialog dialog = new WebViewDialog(mContext, url, PluginKaixin.this, true);
							dialog.show();
						}
					});
				} 
			} catch(JSONException e) {
				e.printStackTrace();
				// A missing "uid", "sid" or "debug" key ends the request with code 4 and a reason
				// string.
				PluginUtils.onPluginResult(requestCode, 4, "{\"reason\":\"JSON format error\"}");
				curRequestCode = -1;
			}
		}
	}

	/**
	 * Activity.onActivityResult时调用，结果交给IabHelper处理
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(iabHelper != null) {
			iabHelper.handleActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Activity.onCreate时调用
	 */
	public void onCreatePlugin(Bundle savedInstanceState) {
		// Every UI runnable and MobclickAgent call uses mContext, so this must run before any
		// command.
		mContext = PluginUtils.getInstance().getMainActivity();
		MobclickAgent.setCatchUncaughtExceptions(true);
	}

	/**
	 * Activity.onDestroy时调用
	 */
	public void onDestroyPlugin() {
		MobclickAgent.onKillProcess(mContext);
	}
	
	/**
	 * Activity.onResume时调用
	 */
	public void onResumePlugin() {
		MobclickAgent.onResume(mContext);
	}
	
	/**
	 * Activity.onPause时调用
	 */
	public void onPausePlugin() {
		MobclickAgent.onPause(mContext);
	}

	/**
	 * Activity.onStop时调用
	 */
	public void onStopPlugin() {
	}

	/**
	 * Activity.onSaveInstanceState时调用
	 * @param outState
	 */
	public void onSaveInstanceStatePlugin(Bundle outState) { }
	
	public void onClick(DialogInterface dialog, int which) {
		// DialogInterface passes list positions as values >= 0 and button ids as negative values,
		// so the else branch is the store button.
		if(which >= 0) {
			IAPProduct product = products.get(which);
			productName = product.productName;
			
			JSONObject json = new JSONObject();
			try {
				json.put("uid", kaixinId);
				json.put("clientId", clientId);
				json.put("serverId", serverId);
				json.put("roleId", accountId);
			} catch (JSONException e) {
				throw new RuntimeException(e);
			}
			extraString = json.toString();
			
			// The setup result arrives in onIabSetupFinished, which starts the inventory query for
			// productName.
			iabHelper = new IabHelper(PluginUtils.getInstance().getMainActivity(), key);
			iabHelper.enableDebugLogging(false);
			iabHelper.startSetup(this);
		} else {
			PluginUtils.onPluginResultAsync(curRequestCode, 2, "realCancel");
			curRequestCode = -1;
		}
	}

	@Override
	public void onIabSetupFinished(IabResult result) {
		if(!result.isSuccess()) {
			PluginUtils.onPluginResultAsync(curRequestCode, 1, null);
			curRequestCode = -1;
		} else {
			List<String> items = new ArrayList<String>();
			items.add(productName);
			// Asks for details of the chosen item only.
			iabHelper.queryInventoryAsync(true, items, this);
		}
	}

	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory inv) {
		if(result.isFailure()) {
			PluginUtils.onPluginResultAsync(curRequestCode, 4, null);
			curRequestCode = -1;
		} else {
			// An owned copy that was never consumed is consumed and then verified like a new
			// purchase, instead of starting a second purchase flow.
			if(inv.hasPurchase(productName)) {
				iabHelper.consumeAsync(inv.getPurchase(productName), this);
			} else {
				int requestCode = PluginUtils.getInstance().registerRequestCode(this, 1010);
				// The flow starts with a request code registered through PluginUtils for this
				// plugin and carries extraString as its extra data; its outcome arrives in
				// onIabPurchaseFinished.
				iabHelper.launchPurchaseFlow(PluginUtils.getInstance().getMainActivity(), productName, requestCode, this, extraString);
			}
		}
	}

	@Override
	public void onIabPurchaseFinished(IabResult result, Purchase info) {
		if(result.isFailure()) {
			PluginUtils.onPluginResultAsync(curRequestCode, 4, null);
			curRequestCode = -1;
		} else {
			// The purchase is consumed straight away, and verification waits for
			// onConsumeFinished.
			iabHelper.consumeAsync(info, this);
		}
	}

	@Override
	public void onConsumeFinished(Purchase purchase, IabResult result) {
		// A failed consume or a null purchase ends the request with code 4 before any network
		// call.
		if(!result.isSuccess() || purchase == null) {
			PluginUtils.onPluginResultAsync(curRequestCode, 4, null);
    		curRequestCode = -1;
		} else {
			//判定购买信息是否有效
			final HttpPost httppost = new HttpPost(configVerifyUrl);
			
			try {
				List <BasicNameValuePair> params = new ArrayList <BasicNameValuePair>();
				// The purchase signature and its original JSON are posted together so the server
				// at configVerifyUrl can check them.
				params.add(new BasicNameValuePair("signature", purchase.getSignature())); 
				params.add(new BasicNameValuePair("response", purchase.getOriginalJson())); 
				
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
				httppost.setEntity(entity); 
			} catch (Exception e) {
				PluginUtils.onPluginResultAsync(curRequestCode, 4, null);
	    		curRequestCode = -1;
				return;
		    }
			
			PluginUtils.getInstance().runOnGLThread(new Runnable() {
	    		@Override
				public void run() {
			        DefaultHttpClient httpclient = new DefaultHttpClient(); 
	    			try {
			        	ResponseHandler<String> reshandler = new BasicResponseHandler();
			        	String json = httpclient.execute(httppost, reshandler);
			        	JSONObject json_ob = new JSONObject(json);
			    		// Only a "ret" of 1 counts as verified; any other value, an HTTP error or
			    		// an unparsable reply reports code 4.
			    		if(json_ob.getInt("ret") == 1)
			    			PluginUtils.onPluginResultAsync(curRequestCode, 0, null);
			    		else {
			    			PluginUtils.onPluginResultAsync(curRequestCode, 4, null);
			    		}
				    } catch (Exception e) {
				        PluginUtils.onPluginResultAsync(curRequestCode, 4, null);
				    }
	    			// Cleared after every outcome, so the next command can start once verification
	    			// finishes.
	    			curRequestCode = -1;
	    		}
			});
		}
	}
}
