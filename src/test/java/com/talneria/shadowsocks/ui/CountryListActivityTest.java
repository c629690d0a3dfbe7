package com.talneria.shadowsocks.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.talneria.shadowsocks.R;
import com.talneria.shadowsocks.core.LocalVpnService;
import com.talneria.shadowsocks.utils.PreferenceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class CountryListActivityTest {
    private ServerSocket local;
    private CountryListActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        // Clears the static cached preferences by reflection, so the next use loads them again for
        // this test's application.
        Field prefs = PreferenceUtil.class.getDeclaredField("mMainSharedPreference");
        prefs.setAccessible(true);
        prefs.set(null, null);
        LocalVpnService.IsRunning = false;
        // Remote config must be active before the activity builds its server list from it.
        MainApplication.Companion.getDefault().getRemote().fetchAndActivate();
        // Fixed port 8388, matching the URL the list returns. Setup fails if another process
        // already holds the port.
        local = new ServerSocket(8388, 50, InetAddress.getByName("127.0.0.1"));
    }

    @After
    public void tearDown() throws Exception {
        local.close();
    }

    private void open() throws Exception {
        activity = Robolectric.buildActivity(CountryListActivity.class).setup().get();
        list = activity.findViewById(R.id.mRecyclerView);
        // Rows appear only after the asynchronous load and pings finish.
        waitFor(() -> list.getChildCount() > 0);
    }

    /** Waits, keeping step with real time for the pings, until done or 5 s have passed. */
    private static void waitFor(BooleanSupplier done) throws Exception {
        // Sleeps in real time and advances the main looper by the same 50 ms, so background pings
        // and delayed main-thread work both progress; 100 passes cap the wait at 5 s.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private String row(int position, int id) {
        // Children are in adapter order here, because both rows fit on screen.
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    @Test
    public void showsServersSortedAndTapReturnsUrl() throws Exception {
        open();
        assertEquals(2, list.getChildCount());
        assertEquals("Local", row(0, R.id.country_name));
        // Matches text such as "12ms"; the pattern rejects 0ms, so a real measured ping is
        // required. The row text is the failure message.
        assertTrue(row(0, R.id.auto_tv), row(0, R.id.auto_tv).matches("[1-9]\\d*ms"));
        assertEquals("Offline", row(1, R.id.country_name));
        assertEquals("Disable", row(1, R.id.auto_tv));
        // A tap sets RESULT_OK with the connect action and the URL, then finishes.
        list.getChildAt(0).performClick();
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("com.talneria.shadowsocks.connect", result.getAction());
        assertEquals("ss://aes-256-cfb:talneria-local@127.0.0.1:8388", result.getStringExtra("url"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refreshReloadsOnlyAfterFiveSecondsAndCloseLeaves() throws Exception {
        open();
        // Takes the ping connection made during open(), so later accepts see only new pings.
        local.accept().close();
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeRefreshLayout);
        // SwipeRefreshLayout keeps its listener in the private field mListener; firing it directly
        // acts as a swipe.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        assertTrue(swipe.isRefreshing());
        local.setSoTimeout(1500);
        // No ping arrives within 1.5 s, so the refresh inside the five-second window does not
        // reload.
        assertThrows(SocketTimeoutException.class, local::accept);
        // The spinner stays on for 1999 ms of looper time and stops at exactly 2000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999));
        assertTrue(swipe.isRefreshing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertFalse(swipe.isRefreshing());
        RecyclerView.Adapter<?> shown = list.getAdapter();
        // Sleeps in real time rather than idling the looper, so the five-second gate is passed on
        // the clock Thread.sleep advances.
        Thread.sleep(5000);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // A refresh after the gate pings the server again.
        local.accept().close();
        // A new adapter instance is the sign that the list was reloaded.
        waitFor(() -> list.getAdapter() != shown);
        assertEquals(2, list.getAdapter().getItemCount());
        assertTrue("reloaded list shown", list.getAdapter() != shown);
        activity.findViewById(R.id.close_img).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noNetworkShowsEmptyViewAndToastThenRetryShowsList() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) MainApplication.Companion.getDefault()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Saves the current network for restoring later, then sets none so the activity starts
        // offline.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        activity = Robolectric.buildActivity(CountryListActivity.class).setup().get();
        list = activity.findViewById(R.id.mRecyclerView);
        View empty = activity.findViewById(R.id.empty_view);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(activity.getString(R.string.global_net_error_tips), ShadowToast.getTextOfLatestToast());
        // Restores the network before the retry; tapping the empty view triggers the reload.
        shadowOf(cm).setActiveNetworkInfo(network);
        empty.performClick();
        waitFor(() -> list.getChildCount() > 0);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(2, list.getChildCount());
    }
}
