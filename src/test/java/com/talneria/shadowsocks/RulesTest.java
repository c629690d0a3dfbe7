/*
 * Robolectric tests of rules inside the app's UI and utility classes. They cover server sorting by
 * ping, ping-to-level bands, network probes and their descriptor use, proxy URL checks, the
 * DesEcbUtil round trip, and the circle view's ring animations and click area. Helpers build the
 * inputs and read private animators by reflection.
 */
package com.talneria.shadowsocks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.talneria.shadowsocks.ui.CountryListActivity;
import com.talneria.shadowsocks.ui.ProxyItem;
import com.talneria.shadowsocks.ui.VPNMainActivity;
import com.talneria.shadowsocks.ui.widget.CircleAnimationView;
import com.talneria.shadowsocks.utils.DesEcbUtil;
import com.talneria.shadowsocks.utils.IPNetUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private static ProxyItem item(int ping) {
        ProxyItem p = new ProxyItem();
        p.setPing(ping);
        return p;
    }

    @Test
    public void comparatorPutsTimeoutsLastAndSortsByPing() {
        Comparator<ProxyItem> c = Robolectric.buildActivity(CountryListActivity.class).get().getProxyItemComparator();
        List<ProxyItem> list = new ArrayList<>();
        for (int ping : new int[] {-1, 300, 100, -1, 200}) list.add(item(ping));
        list.sort(c);
        // -1 stands for a timeout: finite pings sort ascending, and both -1 items go to the end
        // and compare equal to each other.
        int[] want = {100, 200, 300, -1, -1};
        for (int i = 0; i < want.length; i++) assertEquals(want[i], list.get(i).getPing());
        assertEquals(0, c.compare(item(-1), item(-1)));
    }

    @Test
    public void serverLevelBands() {
        // Each pair is a delay and its expected level, and the boundaries show the bands. For
        // example, 500 still gives 4 while 501 drops to 3, and 0 gives 1 like anything above 1200.
        int[][] cases = {{0, 1}, {1, 4}, {500, 4}, {501, 3}, {800, 3}, {801, 2}, {1200, 2}, {1201, 1}};
        for (int[] c : cases) assertEquals("delay " + c[0], c[1], IPNetUtils.INSTANCE.getVPNServerLevel(c[0]));
        assertEquals("ping that could not run", 1, IPNetUtils.INSTANCE.getIPStatusWithPing("127.0.0.1"));
    }

    private static int openDescriptors() {
        return new File("/proc/self/fd").list().length;
    }

    @Test
    public void probesMeasureRepliesAndCloseTheirSockets() throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        // Both endpoints bind to loopback on free ports. The backlog lets TCP connects complete
        // without anyone calling accept.
        try (DatagramSocket echo = new DatagramSocket(0, loopback); ServerSocket tcp = new ServerSocket(0, 50, loopback)) {
            // Sends each datagram back to its sender, until closing echo at the end of the try
            // makes receive throw.
            Thread echoer = new Thread(() -> {
                DatagramPacket packet = new DatagramPacket(new byte[64], 64);
                try {
                    while (true) {
                        echo.receive(packet);
                        echo.send(packet);
                    }
                } catch (Exception closed) {
                }
            });
            echoer.start();
            // One warm-up of each probe comes first, so descriptors opened once on first use are
            // not counted.
            IPNetUtils.INSTANCE.testServerBySocket("127.0.0.1", tcp.getLocalPort());
            IPNetUtils.INSTANCE.pingServerByUDP("127.0.0.1", echo.getLocalPort());
            int before = openDescriptors();
            for (int i = 0; i < 10; i++) {
                assertTrue(IPNetUtils.INSTANCE.testServerBySocket("127.0.0.1", tcp.getLocalPort()) >= 0);
                assertTrue(IPNetUtils.INSTANCE.pingServerByUDP("127.0.0.1", echo.getLocalPort()) >= 0);
            }
            // Twenty probes may leave fewer than five new descriptors, so leaking one per probe
            // fails the test.
            assertTrue("descriptors left open", openDescriptors() - before < 5);
            int silent;
            // Binding and then releasing a socket yields a port with nothing listening, where the
            // UDP probe must report -1.
            try (DatagramSocket free = new DatagramSocket(0, loopback)) {
                silent = free.getLocalPort();
            }
            assertEquals("no reply", -1, IPNetUtils.INSTANCE.pingServerByUDP("127.0.0.1", silent));
        }
        try (ServerSocket quiet = new ServerSocket(0, 50, loopback)) {
            IPNetUtils.INSTANCE.socketConnect("127.0.0.1", quiet.getLocalPort());
            quiet.setSoTimeout(5000);
            // If socketConnect closed its end, the peer reads end of stream. The 5 s accept
            // timeout or the 4 s read timeout would throw and fail the test.
            try (Socket peer = quiet.accept()) {
                peer.setSoTimeout(4000);
                assertEquals("closed after a quiet connect", -1, peer.getInputStream().read());
            }
        }
    }

    @Test
    public void validUrls() {
        VPNMainActivity a = Robolectric.buildActivity(VPNMainActivity.class).get();
        // isValidUrl$shadowsocks is how Java sees a Kotlin internal member. The checks accept ss,
        // http and https followed by "//" and reject the rest.
        assertFalse(a.isValidUrl$shadowsocks(null));
        assertFalse(a.isValidUrl$shadowsocks(""));
        assertTrue(a.isValidUrl$shadowsocks("ss://aes-256-cfb:pwd@127.0.0.1:8388"));
        assertTrue(a.isValidUrl$shadowsocks("http://localhost:8080"));
        assertTrue(a.isValidUrl$shadowsocks("https://localhost/x"));
        assertFalse(a.isValidUrl$shadowsocks("ftp://localhost"));
        assertFalse(a.isValidUrl$shadowsocks("http:localhost"));
    }

    @Test
    public void desRoundTripAndGarbage() {
        // The non-ASCII tail checks that text survives the encode and decode round trip unchanged.
        String plain = "ss://aes-256-cfb:secret@127.0.0.1:8388 ünï";
        String enc = DesEcbUtil.INSTANCE.encodeValue(plain);
        assertFalse(plain.equals(enc));
        assertEquals(plain, DesEcbUtil.INSTANCE.decodeValue(enc));
        assertNull(DesEcbUtil.INSTANCE.decodeValue("AAAA"));
    }

    private static ValueAnimator anim(CircleAnimationView v, String name) throws Exception {
        Field f = CircleAnimationView.class.getDeclaredField(name);
        f.setAccessible(true);
        return (ValueAnimator) f.get(v);
    }

    @Test
    public void circleStatesStartRings() throws Exception {
        CircleAnimationView v = new CircleAnimationView(RuntimeEnvironment.getApplication());
        // WAITING starts the first animator with no delay and creates the second only within 3.5 s
        // of looper time. FINISHED gives the first a 1500 ms delay and, within 1.75 s more, the
        // second a 2000 ms delay. NORMAL clears both fields.
        v.setState(CircleAnimationView.Companion.getSTATE_WAITING());
        assertTrue(anim(v, "mAnimator").isStarted());
        assertEquals(0, anim(v, "mAnimator").getStartDelay());
        assertNull(anim(v, "mAnimator2"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals(0, anim(v, "mAnimator2").getStartDelay());
        v.setState(CircleAnimationView.Companion.getSTATE_FINISHED());
        assertEquals(1500, anim(v, "mAnimator").getStartDelay());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1750));
        assertEquals(2000, anim(v, "mAnimator2").getStartDelay());
        v.setState(CircleAnimationView.Companion.getSTATE_NORMAL());
        assertNull(anim(v, "mAnimator"));
        assertNull(anim(v, "mAnimator2"));
    }

    /**
     * Presses at (x0, x0) and lifts at (x1, x1) 10 ms later. idle runs the click that View posts
     * on release.
     */
    private static void touch(View v, float x0, float x1) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, x0, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x1, x1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void circleClicksOnlyInside() {
        CircleAnimationView v = new CircleAnimationView(RuntimeEnvironment.getApplication());
        int spec = View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY);
        v.measure(spec, spec);
        v.layout(0, 0, 400, 400);
        v.getViewTreeObserver().dispatchOnGlobalLayout();
        int[] clicks = {0};
        v.setOnClickListener(x -> clicks[0]++);
        touch(v, 200, 200);
        assertEquals(1, clicks[0]);
        // The off-centre points are about 212 px from the centre, outside the largest circle that
        // fits the 400 px square. A press outside released inside does not count as a click, and
        // neither does the reverse.
        touch(v, 50, 200);
        touch(v, 200, 350);
        assertEquals(1, clicks[0]);
    }
}
