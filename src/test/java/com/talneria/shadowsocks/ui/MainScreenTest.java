/*
 * Launches VPNMainActivity under Robolectric and walks through its flows: the initial status, ad
 * loading and the update check at startup, choosing a server through CountryListActivity's result,
 * the VpnService.prepare permission step, starting LocalVpnService, the connected state,
 * disconnecting, and rejecting a bad URL. Buttons are tapped with touch events, and private fields
 * are read by reflection. freshState resets the static preference caches, the running flag, the
 * proxy URL and the shadowed prepare result before each test, because static values would
 * otherwise carry over between tests.
 */
package com.talneria.shadowsocks.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.applovin.mediation.ads.MaxInterstitialAd;
import com.github.javiersantos.appupdater.AppUpdater;
import com.github.telsazo.PreferenceUtils;
import com.google.zxing.integration.android.IntentIntegrator;
import com.talneria.shadowsocks.R;
import com.talneria.shadowsocks.core.LocalVpnService;
import com.talneria.shadowsocks.utils.PreferenceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private static final String URL = "ss://aes-256-cfb:talneria-local@127.0.0.1:8388";

    @Before
    public void freshState() throws Exception {
        for (Class<?> type : new Class<?>[]{PreferenceUtils.class, PreferenceUtil.class}) {
            Field cache = type.getDeclaredField("mMainSharedPreference");
            cache.setAccessible(true);
            cache.set(null, null);
        }
        LocalVpnService.IsRunning = false;
        LocalVpnService.ProxyUrl = null;
        // With null, VpnService.prepare returns null, the platform's sign that VPN permission is
        // already granted.
        ShadowVpnService.setPrepareResult(null);
        // Stamps the rating time before any launch; MenuAndRatingTest shows that a fresh stamp
        // keeps the rating dialog from appearing.
        PreferenceUtils.setLastRattingTimestamp(MainApplication.Companion.getDefault());
    }

    private VPNMainActivity launch() {
        VPNMainActivity activity = Robolectric.buildActivity(VPNMainActivity.class).setup().get();
        // Runs posted main-thread work, such as the interstitial load callback and dialogs.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String text(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        // Hidden views read as "", so tests can assert that a label is not shown.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    private static void tapButton(Activity activity) {
        View button = activity.findViewById(R.id.widget);
        float x = button.getWidth() / 2f;
        float y = button.getHeight() / 2f;
        // Sends a down then an up at the centre with time 0, as a single instant tap.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static MaxInterstitialAd interstitial(VPNMainActivity activity) throws Exception {
        Field field = VPNMainActivity.class.getDeclaredField("interstitialAd");
        field.setAccessible(true);
        return (MaxInterstitialAd) field.get(activity);
    }

    @Test
    public void launchShowsDisconnectedStatusAndDestroyStopsListening() throws Exception {
        ActivityController<VPNMainActivity> controller = Robolectric.buildActivity(VPNMainActivity.class).setup();
        VPNMainActivity activity = controller.get();
        assertEquals(activity.getString(R.string.vpn_connect_status), text(activity, R.id.connect_status_tv));
        // Log callbacks with any state must not throw.
        activity.onLogReceived(3, "connect failed");
        Field listeners = LocalVpnService.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        // The activity registers itself in LocalVpnService's static listener list on create and
        // must be removed on destroy.
        assertTrue(((List<?>) listeners.get(null)).contains(activity));
        controller.destroy();
        assertFalse(((List<?>) listeners.get(null)).contains(activity));
    }

    @Test
    public void startUpInitialisesAdsChecksUpdateAndActivatesRemoteConfig() throws Exception {
        // A store version of 9.9 makes the update check find a newer version. It is reset in
        // finally so other tests see no update.
        AppUpdater.setStoreLatestVersion("9.9");
        try {
            VPNMainActivity activity = launch();
            // MaxInterstitialAd becomes ready only after its posted load callback runs, which
            // launch()'s idle allows.
            assertTrue(interstitial(activity).isReady());
            assertFalse(MainApplication.Companion.getDefault().getRemote().getString("vpn_server").isEmpty());
            AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Update available", shadowOf(update).getTitle().toString());
            update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The dialog's positive button opens the app's store page.
            assertEquals("market://details?id=com.talneria.shadowsocks",
                    shadowOf(activity).getNextStartedActivity().getDataString());
        } finally {
            AppUpdater.setStoreLatestVersion(null);
        }
    }

    @Test
    public void buttonWithoutServerOpensListAndPickedServerStartsVpnOnceAllowed() {
        VPNMainActivity activity = launch();
        // With no saved URL, tapping opens the server list for a result instead of connecting.
        tapButton(activity);
        Intent list = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CountryListActivity.class.getName(), list.getComponent().getClassName());
        // Prepare now returns an intent, so connecting must first ask for VPN permission.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        // Saves the name the list would have saved, so the country label can be checked.
        PreferenceUtil.INSTANCE.setProxyCountryName("Local");
        shadowOf(activity).receiveResult(list, Activity.RESULT_OK,
                new Intent("com.talneria.shadowsocks.connect").putExtra("url", URL));
        assertEquals(URL, PreferenceUtil.INSTANCE.getProxyURL());
        assertEquals("Local", text(activity, R.id.country_tv));
        // While the permission request is pending, the status shows connecting.
        assertEquals(activity.getString(R.string.vpn_connecting_status), text(activity, R.id.connect_status_tv));
        Intent permission = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.net.vpn.PREPARE", permission.getAction());
        // Granting permission sets the proxy URL and starts the service.
        shadowOf(activity).receiveResult(permission, Activity.RESULT_OK, null);
        assertEquals(URL, LocalVpnService.ProxyUrl);
        assertEquals(LocalVpnService.class.getName(),
                shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void connectShowsFinishedStateAndDisconnectResets() throws Exception {
        // With a saved URL and prepare returning null, a tap starts the service at once.
        PreferenceUtil.INSTANCE.setProxyURL(URL);
        VPNMainActivity activity = launch();
        tapButton(activity);
        assertEquals(activity.getString(R.string.vpn_tap_cancel), text(activity, R.id.connect_action_tv));
        assertNotNull(shadowOf(activity.getApplication()).getNextStartedService());
        // Acts as the service coming up, then notifies the activity as the service would.
        LocalVpnService.IsRunning = true;
        activity.onStatusChanged(activity.getString(R.string.vpn_connected_status), true);
        assertEquals(activity.getString(R.string.vpn_tap_disconnect), text(activity, R.id.connect_action_tv));
        assertEquals("", text(activity, R.id.connect_status_tv));
        // Showing the ad on connect consumes it, because showAd clears the ad and isReady becomes
        // false.
        assertFalse("interstitial shown", interstitial(activity).isReady());

        activity.findViewById(R.id.vpn_server).performClick();
        // The server list is refused while connected.
        assertEquals(activity.getString(R.string.open_country_list_error), ShadowToast.getTextOfLatestToast());

        // The second tap disconnects: it clears the flag and resets both labels.
        tapButton(activity);
        assertFalse(LocalVpnService.IsRunning);
        assertEquals(activity.getString(R.string.vpn_connect_status), text(activity, R.id.connect_status_tv));
        assertEquals("", text(activity, R.id.connect_action_tv));
    }

    @Test
    public void invalidUrlIsRefusedAndScannedUrlIsStored() {
        PreferenceUtil.INSTANCE.setProxyURL("ftp://127.0.0.1");
        VPNMainActivity activity = launch();
        tapButton(activity);
        // The ftp scheme is rejected with a toast, and no service starts.
        assertEquals(activity.getString(R.string.err_invalid_url), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(activity.getApplication()).getNextStartedService());

        // A scanner result delivered with IntentIntegrator's request code is saved as the proxy
        // URL.
        activity.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", URL));
        assertEquals(URL, PreferenceUtil.INSTANCE.getProxyURL());
    }
}
