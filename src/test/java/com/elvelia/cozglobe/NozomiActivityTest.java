/*
 * Boots NozomiActivity under Robolectric. It checks that the activity registers the Kaixin and
 * Facebook plugins under their slash names and becomes PluginUtils' main activity. It also checks
 * that the back key asks before exiting: Cancel closes the dialog and leaves the process alive,
 * while OK closes it and kills the process.
 */
package com.elvelia.cozglobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;

import com.velverel.plugin.PluginFacebook;
import com.velverel.plugin.PluginKaixin;
import com.velverel.plugin.PluginUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class NozomiActivityTest {

    @Test
    public void launches() {
        // setup() runs create, start and resume, so PluginUtils.onCreate has run before the
        // singleton is read.
        NozomiActivity activity = Robolectric.buildActivity(NozomiActivity.class).setup().get();

        PluginUtils plugins = PluginUtils.getInstance();
        assertTrue(plugins.getPlugin("com/velverel/plugin/PluginKaixin") instanceof PluginKaixin);
        assertTrue(plugins.getPlugin("com/velverel/plugin/PluginFacebook") instanceof PluginFacebook);
        assertSame(activity, plugins.getMainActivity());
    }

    @Test
    public void backKeyAsksBeforeExit() {
        NozomiActivity activity = Robolectric.buildActivity(NozomiActivity.class).setup().get();
        // The pid is taken up front so ShadowProcess can later be asked whether this process was
        // killed.
        int pid = android.os.Process.myPid();

        AlertDialog dialog = pressBack(activity);
        assertEquals("Exit", shadowOf(dialog).getTitle().toString());
        assertEquals("Do you want to quit the game?", shadowOf(dialog).getMessage().toString());
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs whatever the click posted before the dialog and process
        // state are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(ShadowProcess.wasKilled(pid));

        dialog = pressBack(activity);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertTrue(ShadowProcess.wasKilled(pid));
    }

    private static AlertDialog pressBack(NozomiActivity activity) {
        // Only ACTION_DOWN is sent, because VelverelActivity acts in onKeyDown.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Takes the most recently created alert, so after the second press this is the new dialog
        // and not the dismissed one.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }
}
