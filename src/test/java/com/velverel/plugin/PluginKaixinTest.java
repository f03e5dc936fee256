/*
 * Drives PluginKaixin the way the engine does. Config and commands go in on PluginUtils'
 * background thread, and results come back through the plugin listener as "requestCode ret msg"
 * strings in a queue. A result delivered on the main looper gets an "on UI thread: " prefix, so
 * the equality checks fail. A loopback KaixinServer answers the login and verification calls.
 * Redirect URLs are fed straight to the dialog's WebViewClient, and Google Play purchases are
 * played by answering the started activity with a crafted result.
 */
package com.velverel.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.elvelia.cozglobe.NozomiActivity;
import com.elvelia.cozglobe.R;
import com.velverel.lib.WebViewDialog;
import com.velverel.plugin.util.IabHelper;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kaixin.KaixinServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The test plays the game engine: it drives PluginKaixin on the GL thread and takes its results. */
@RunWith(RobolectricTestRunner.class)
public class PluginKaixinTest {
    // Pages are not fetched: Robolectric loads no page, the test offers their redirects.
    private static final String LOGIN = "https://login.kaixin.example/login";
    /**
     * Login ends when the page goes to a URL under this prefix. Its query carries the command,
     * plus key and secret on success.
     */
    private static final String REDIRECT = "https://login.kaixin.example/return";
    private static final String PAY = "https://pay.kaixin.example/pay";

    /**
     * Unbounded and thread-safe. result() polls it, so a missing result fails after ten seconds
     * instead of hanging.
     */
    private final LinkedBlockingQueue<String> results = new LinkedBlockingQueue<>();
    private KaixinServer server;
    private NozomiActivity activity;
    private InterfacePlugin kaixin;

    @Before
    public void setUp() throws Exception {
        // Started first, so its URLs can go into the config below.
        server = KaixinServer.start();
        activity = Robolectric.buildActivity(NozomiActivity.class).setup().get();
        // the engine takes results on its GL thread, never on the UI thread
        PluginUtils.getInstance().setPluginListener((code, ret, msg) -> results.add(
                (Looper.myLooper() == Looper.getMainLooper() ? "on UI thread: " : "") + code + " " + ret + " " + msg));
        kaixin = PluginUtils.getInstance().getPlugin("com/velverel/plugin/PluginKaixin");
        JSONObject config = new JSONObject().put("clientId", 7).put("secret", "key")
                .put("loginUrl", LOGIN).put("loginRedirectUrl", REDIRECT).put("purchaseUrl", PAY)
                .put("serverUrl", server.url("/server")).put("verifyUrl", server.url("/verify"));
        // clientId 7 and both server URLs reappear in the URLs and results checked by the tests.
        onGLThread(() -> kaixin.changeConfigs(config));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void login() throws Exception {
        // func 4 starts the login page. The first argument comes back as the result's request
        // code.
        onGLThread(() -> kaixin.sendCommand(1, 4, null));
        WebViewDialog page = page();
        // clientId 7 from the config and the android device type are appended to the login URL.
        assertEquals(LOGIN + "?clientId=7&deviceType=android", shadowOf(webView(page)).getLastLoadedUrl());
        // A URL outside the redirect prefix is left to the WebView, and the page stays open.
        assertFalse(redirect(page, "https://login.kaixin.example/forgot"));
        assertTrue(page.isShowing());

        assertTrue(redirect(page, REDIRECT + "?command=login_return_success&key=K&secret=S&state="));
        assertFalse(page.isShowing());
        // K is the first key this test's server sees, so it gets kxid 1000 and the message reads
        // KX1000. ret 0 is success.
        assertEquals("1 0 KX1000", result());
    }

    @Test
    public void webPurchase() throws Exception {
        // Purchases need a logged-in user; see the ret 1 case in
        // googlePlayUnpaidCancelledOrRefused.
        login(1);
        WebViewDialog page = purchasePage(2);
        // uid is the logged-in 1000, not the 5 the command sent. sid 3 becomes serverId, and the
        // command's uid 5 becomes roleId.
        assertEquals(PAY + "?uid=1000&clientId=7&serverId=3&roleId=5&plat=android",
                shadowOf(webView(page)).getLastLoadedUrl());
        assertEquals(View.VISIBLE, page.findViewById(R.id.back).getVisibility());

        assertTrue(redirect(page, PAY + "?command=pay_return_succ&transactionId=T9&note="));
        assertFalse(page.isShowing());
        // transactionId T9 from the redirect becomes the result message.
        assertEquals("2 0 T9", result());
    }

    @Test
    public void failuresCancelAndBusy() throws Exception {
        onGLThread(() -> kaixin.sendCommand(1, 4, null));
        // login_return_failed gives ret 4 with no message.
        redirect(page(), REDIRECT + "?command=login_return_failed");
        assertEquals("1 4 null", result());

        onGLThread(() -> kaixin.sendCommand(2, 4, null));
        // A success redirect without a secret also ends with ret 4.
        redirect(page(), REDIRECT + "?command=login_return_success&key=K");
        assertEquals("2 4 null", result());

        onGLThread(() -> kaixin.sendCommand(3, 4, null));
        WebViewDialog page = page();
        // While request 3's page is open, a new command is refused at once with ret 2. The open
        // page keeps its own code.
        onGLThread(() -> kaixin.sendCommand(4, 0, new JSONObject()));
        assertEquals("4 2 null", result());
        // Both down and up are sent because Dialog calls onBackPressed on key up. With no history
        // the page closes, and request 3 reports ret 2.
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(page.isShowing());
        assertEquals("3 2 null", result());

        // Purchase data without uid is refused with ret 4 and a JSON reason.
        onGLThread(() -> kaixin.sendCommand(5, 0, new JSONObject().put("sid", 3).put("debug", false)));
        assertEquals("5 4 {\"reason\":\"JSON format error\"}", result());

        login(6);
        // pay_return_wait maps to ret 3, and pay_return_failed to ret 4.
        redirect(purchasePage(7), PAY + "?command=pay_return_wait");
        assertEquals("7 3 null", result());
        redirect(purchasePage(8), PAY + "?command=pay_return_failed");
        assertEquals("8 4 null", result());
        page = purchasePage(9);
        // The close button counts as a cancel and gives ret 2.
        page.findViewById(R.id.close).performClick();
        assertFalse(page.isShowing());
        assertEquals("9 2 null", result());
    }

    @Test
    public void googlePlayPurchase() throws Exception {
        login(1);
        // debug true opens the Google Play store dialog instead of the web page.
        onGLThread(() -> kaixin.sendCommand(2, 0, purchase(true)));
        AlertDialog store = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Buy Crystals", shadowOf(store).getTitle().toString());
        // Each item comes from a "sku,price,crystals" entry in the products the server returned at
        // login, for example crystal_60,0.99,60 becomes "0.99 = 60 Crystal".
        assertEquals("[0.99 = 60 Crystal, 4.99 = 330 Crystal]", Arrays.toString(shadowOf(store).getItems()));

        // Item 0 is crystal_60, a catalogue product, so the paid result ends with ret 0.
        deliver(store, 0, Activity.RESULT_OK, paid("crystal_60"));
        assertEquals("2 0 null", result());
    }

    @Test
    public void googlePlayUnpaidCancelledOrRefused() throws Exception {
        onGLThread(() -> kaixin.sendCommand(1, 0, purchase(true)));
        // Without a login the store is not offered, and the result is ret 1.
        assertEquals("1 1 null", result());

        login(2);
        // pay_google_wallet hands the web purchase over to the store dialog, and request code 3
        // carries the store's outcome.
        redirect(purchasePage(3), PAY + "?command=pay_google_wallet");
        AlertDialog store = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(store.isShowing());
        store.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancel in the store dialog reports ret 2 with message realCancel.
        assertEquals("3 2 realCancel", result());

        onGLThread(() -> kaixin.sendCommand(4, 0, purchase(true)));
        // A cancelled store activity gives ret 4.
        deliver(ShadowAlertDialog.getLatestAlertDialog(), 1, Activity.RESULT_CANCELED, null);
        assertEquals("4 4 null", result());

        onGLThread(() -> kaixin.sendCommand(5, 0, purchase(true)));
        // crystal_999 is neither the chosen item nor in the catalogue, so even a paid answer ends
        // with ret 4.
        deliver(ShadowAlertDialog.getLatestAlertDialog(), 1, Activity.RESULT_OK, paid("crystal_999"));
        assertEquals("5 4 null", result());
    }

    /** Runs on the GL thread, waits until it has run, then runs what it posted to the UI thread. */
    private static void onGLThread(ThrowingRunnable runnable) throws InterruptedException {
        // The executor returns at once, so the latch is what makes the test wait for the runnable.
        CountDownLatch done = new CountDownLatch(1);
        PluginUtils.getInstance().runOnGLThread(() -> {
            try {
                runnable.run();
            } catch (Exception e) {
                throw new RuntimeException(e);
            } finally {
                // Counting down in finally ends the wait even when the runnable throws.
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // Then the UI work the runnable posted, such as showing a dialog, runs before the caller
        // looks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private interface ThrowingRunnable {
        void run() throws Exception;
    }

    private String result() throws InterruptedException {
        String result = results.poll(10, TimeUnit.SECONDS);
        assertNotNull("no result", result);
        return result;
    }

    private void login(int requestCode) throws Exception {
        onGLThread(() -> kaixin.sendCommand(requestCode, 4, null));
        // The server keeps one kxid per accepted key, so every login with K in a test gets 1000. A
        // refused login, as in the missing-secret case, stores no id.
        redirect(page(), REDIRECT + "?command=login_return_success&key=K&secret=S");
        assertEquals(requestCode + " 0 KX1000", result());
    }

    private WebViewDialog purchasePage(int requestCode) throws Exception {
        onGLThread(() -> kaixin.sendCommand(requestCode, 0, purchase(false)));
        return page();
    }

    private static JSONObject purchase(boolean debug) throws Exception {
        // uid and sid become roleId and serverId in the purchase URL. debug chooses the store over
        // the web page.
        return new JSONObject().put("uid", 5).put("sid", 3).put("debug", debug);
    }

    private static WebViewDialog page() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog of any kind must be a showing WebViewDialog, so a store AlertDialog
        // here fails.
        assertTrue(dialog instanceof WebViewDialog && dialog.isShowing());
        return (WebViewDialog) dialog;
    }

    private static WebView webView(Dialog page) {
        return page.findViewById(R.id.webview);
    }

    private static boolean redirect(Dialog page, String url) {
        WebView webView = webView(page);
        // Calls the WebViewClient the dialog installed. true means the delegate matched the URL
        // and the dialog dismissed itself.
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    private static Intent paid(String sku) {
        // RESPONSE_CODE 0 and a non-null signature are what the IabHelper stub needs to build a
        // Purchase, and productId names the sku.
        return new Intent().putExtra(IabHelper.RESPONSE_CODE, 0)
                .putExtra(IabHelper.INAPP_PURCHASE_DATA, "{\"productId\":\"" + sku + "\"}")
                .putExtra(IabHelper.INAPP_DATA_SIGNATURE, "signature");
    }

    /** Chooses a product in the store dialog, then plays the store and answers its activity. */
    private void deliver(AlertDialog store, int item, int resultCode, Intent data) {
        shadowOf(store).clickOnItem(item);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1010, started.requestCode);
        // receiveResult calls the activity's onActivityResult. PluginUtils passes it on only to
        // the plugin that registered code 1010.
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
    }
}
