/*
 * Checks when the rating prompt may appear and the share and rate actions in VPNMainActivity's
 * overflow menu. Rating state is kept in the "shared_pfs" preferences, which the test edits
 * directly: "time_stamp" holds the last prompt time, and a true "show_rate_guide" blocks the
 * prompt. canShowAfter writes a stamp a chosen time in the past and then asks RatingDialog whether
 * it may show.
 */
package com.talneria.shadowsocks.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.github.telsazo.PreferenceUtils;
import com.github.telsazo.RatingDialog;
import com.talneria.shadowsocks.R;
import com.talneria.shadowsocks.core.LocalVpnService;
import com.talneria.shadowsocks.utils.PreferenceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class MenuAndRatingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        for (Class<?> c : new Class<?>[] {PreferenceUtils.class, PreferenceUtil.class}) {
            Field f = c.getDeclaredField("mMainSharedPreference");
            f.setAccessible(true);
            f.set(null, null);
        }
        LocalVpnService.IsRunning = false;
        prefs = app.getSharedPreferences("shared_pfs", Context.MODE_MULTI_PROCESS);
    }

    private VPNMainActivity launch() {
        // Clears earlier dialogs, so rating() sees only dialogs from this launch.
        ShadowAlertDialog.reset();
        VPNMainActivity activity = Robolectric.buildActivity(VPNMainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The latest dialog if it is the rating dialog and showing, else null. */
    private AlertDialog rating() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The rating dialog is recognised by its title, and only while it is showing.
        boolean is = d != null && d.isShowing()
                && app.getString(R.string.rate_dialog_title).equals(shadowOf(d).getTitle().toString());
        return is ? d : null;
    }

    private boolean canShowAfter(long elapsed) {
        // Stamps at - elapsed for a moment 50 ms ahead, then spins until that moment. The check
        // therefore runs at least elapsed after the stamp and barely more, e.g. exactly
        // RATTING_INTERVAL tests the boundary.
        long at = System.currentTimeMillis() + 50;
        prefs.edit().putLong("time_stamp", at - elapsed).commit();
        while (System.currentTimeMillis() < at) {
            Thread.onSpinWait();
        }
        return RatingDialog.instance.canShowRattingDialog(app);
    }

    @Test
    public void ratingShowsOnFirstLaunchOnlyOncePerInterval() {
        launch();
        assertTrue(rating() != null);
        // A second launch comes within the interval after the first prompt, so no dialog appears.
        launch();
        assertEquals(null, rating());
    }

    @Test
    public void intervalEdgeAndRated() {
        // Exactly the interval is allowed and one second less is refused; the rated flag then
        // blocks even a full interval.
        assertTrue(canShowAfter(RatingDialog.RATTING_INTERVAL));
        assertFalse(canShowAfter(RatingDialog.RATTING_INTERVAL - 1000));
        prefs.edit().putBoolean("show_rate_guide", true).commit();
        assertFalse(canShowAfter(RatingDialog.RATTING_INTERVAL));
    }

    @Test
    public void menuSharesStoreLinkAndRatesOnStore() {
        // A fresh stamp keeps the prompt away at launch, so only the menu's path opens the dialog.
        prefs.edit().putLong("time_stamp", System.currentTimeMillis()).commit();
        VPNMainActivity activity = launch();
        activity.findViewById(R.id.more_dot).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.share_action).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        // Share wraps an ACTION_SEND carrying the store link in a chooser.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("play.google.com/store/apps/details?id=com.talneria.shadowsocks"));

        assertEquals(null, rating());
        activity.findViewById(R.id.more_dot).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.rate_us).performClick();
        // The positive button opens the market page.
        rating().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.talneria.shadowsocks", store.getDataString());
        // After rating, even a stamp of 0 (the interval long past) does not allow the prompt
        // again.
        prefs.edit().putLong("time_stamp", 0).commit();
        assertFalse(RatingDialog.instance.canShowRattingDialog(app));
    }
}
