package com.talneria.shadowsocks.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.VpnService;
import android.os.Looper;

import com.talneria.shadowsocks.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocalVpnServiceTest.ShadowProtect.class)
public class LocalVpnServiceTest {
    /** The JVM's DatagramSocket lacks the descriptor accessor that protect(DatagramSocket) calls. */
    @Implements(VpnService.class)
    public static class ShadowProtect extends ShadowVpnService {
        @Implementation
        protected boolean protect(DatagramSocket socket) {
            return true;
        }
    }

    private static final byte[] LOOPBACK = {127, 0, 0, 1};
    private static final long ADDRESSES = ByteBuffer.allocate(8).put(LOOPBACK).put(LocalVpnService.VPN_ADDRESS).getLong(0);
    private final List<String> statuses = new CopyOnWriteArrayList<>();
    private final LocalVpnService service = Robolectric.setupService(LocalVpnService.class);
    private PipedOutputStream device;
    private PipedInputStream fromTun;
    private Thread serving;

    @Before
    public void setUp() {
        LocalVpnService.addOnStatusChangedListener(new LocalVpnService.onStatusChangedListener() {
            public void onStatusChanged(String status, Boolean isRunning) {
                statuses.add(status + isRunning);
            }

            public void onLogReceived(int state, String logString) {
            }
        });
    }

    /** Plays the device side; like a non-blocking interface, reading gives 0 while no packet waits. */
    private void serve(String url) throws Exception {
        device = new PipedOutputStream();
        PipedInputStream tunIn = new PipedInputStream(device, 65536) {
            @Override
            public synchronized int read(byte[] b, int off, int len) throws IOException {
                return available() == 0 ? 0 : super.read(b, off, len);
            }
        };
        fromTun = new PipedInputStream(65536);
        PipedOutputStream tunOut = new PipedOutputStream(fromTun);
        LocalVpnService.ProxyUrl = url;
        LocalVpnService.IsRunning = true;
        serving = new Thread(() -> service.serve(tunIn, tunOut));
        serving.start();
    }

    @After
    public void tearDown() throws Exception {
        LocalVpnService.IsRunning = false;
        serving.join(5000);
    }

    private void await(int status, boolean running) throws Exception {
        String expected = service.getString(status) + running;
        for (int i = 0; i < 500 && !statuses.contains(expected); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(statuses.toString(), statuses.contains(expected));
    }

    /** Writes an app's packet to 127.0.0.1 into the interface. */
    private void send(int protocol, int srcPort, int dstPort, ByteBuffer rest) throws Exception {
        int length = 24 + rest.capacity();
        device.write(ByteBuffer.allocate(length).put((byte) 0x45).put((byte) 0).putShort((short) length).putInt(0)
                .put((byte) 64).put((byte) protocol).putShort((short) 0).put(LocalVpnService.VPN_ADDRESS).put(LOOPBACK)
                .putShort((short) srcPort).putShort((short) dstPort).put(rest.array()).array());
    }

    /** Returns the packet that comes out of the interface, checked as well-formed IPv4. */
    private ByteBuffer receive(int protocol, int length) throws Exception {
        for (int i = 0; i < 500 && fromTun.available() == 0; i++) {
            Thread.sleep(10);
        }
        byte[] p = new byte[2048];
        p = Arrays.copyOf(p, fromTun.read(p));
        assertEquals(length, p.length);
        assertEquals(length, ByteBuffer.wrap(p).getShort(2));
        assertEquals(0xffff, sum(p, 0, 20, 0));
        assertEquals(0xffff, sum(p, 20, length, sum(p, 12, 20, protocol + length - 20)));
        return ByteBuffer.wrap(p);
    }

    private static int sum(byte[] p, int from, int to, int sum) {
        for (int i = from; i < to; i += 2) {
            sum += (p[i] & 0xff) << 8 | (i + 1 < to ? p[i + 1] & 0xff : 0);
        }
        return (sum & 0xffff) + (sum >>> 16);
    }

    private ByteBuffer syn(int srcPort, int dstPort) throws Exception {
        send(6, srcPort, dstPort, ByteBuffer.allocate(16).putInt(1).putInt(0).putInt(0x5002ffff));
        return receive(6, 40);
    }

    @Test
    public void tcpGoesThroughShadowsocksServer() throws Exception {
        int ssPort;
        try (ServerSocket free = new ServerSocket(0)) {
            ssPort = free.getLocalPort();
        }
        Process ssServer = new ProcessBuilder("/usr/bin/ss-server", "-s", "127.0.0.1", "-p", "" + ssPort, "-k", "s3cret",
                "-m", "aes-256-cfb").redirectErrorStream(true).start();
        try (ServerSocket echo = new ServerSocket(0, 50, InetAddress.getByAddress(LOOPBACK)); Socket app = new Socket()) {
            BufferedReader log = new BufferedReader(new InputStreamReader(ssServer.getInputStream()));
            while (!log.readLine().contains("listening")) {
                // starting
            }
            serve("ss://aes-256-cfb:s3cret@127.0.0.1:" + ssPort);
            await(R.string.vpn_connected_status, true);
            app.bind(new InetSocketAddress("127.0.0.1", 0));
            ByteBuffer out = syn(app.getLocalPort(), echo.getLocalPort());
            assertEquals(ADDRESSES, out.getLong(12));
            assertEquals(app.getLocalPort(), out.getShort(20) & 0xffff);

            app.connect(new InetSocketAddress("127.0.0.1", out.getShort(22) & 0xffff), 5000);
            app.getOutputStream().write("ping through ss".getBytes());
            byte[] bytes = new byte[15];
            try (Socket echoed = echo.accept()) {
                new DataInputStream(echoed.getInputStream()).readFully(bytes);
                echoed.getOutputStream().write(bytes);
                Arrays.fill(bytes, (byte) 0);
                new DataInputStream(app.getInputStream()).readFully(bytes);
            }
            assertEquals("ping through ss", new String(bytes));
        } finally {
            ssServer.destroy();
        }
    }

    @Test
    public void dnsQueryIsAnsweredAsIpUdpPacket() throws Exception {
        try (DatagramSocket responder = new DatagramSocket(53, InetAddress.getByAddress(LOOPBACK))) {
            serve("ss://aes-128-cfb:pwd@127.0.0.1:8388");
            await(R.string.vpn_connected_status, true);
            send(17, 40000, 53, ByteBuffer.allocate(16).putInt(0x00140000).putInt(0x12340100).putInt(0x00010000));
            DatagramPacket query = new DatagramPacket(new byte[512], 512);
            responder.receive(query);
            query.getData()[2] |= (byte) 0x80;
            responder.send(query);
            ByteBuffer answer = receive(17, 40);
            assertEquals(ADDRESSES, answer.getLong(12));
            assertEquals(53 << 16 | 40000, answer.getInt(20));
            assertEquals(20, answer.getShort(24));
            assertEquals(0x12348100, answer.getInt(28));
        }
    }

    @Test
    public void malformedUrlAndUnknownMethodFail() throws Exception {
        serve("ss://aes-256-cfb:pwd@127.0.0.1");
        await(R.string.vpn_connect_failed, false);
        serving.join(5000);
        statuses.clear();
        serve("ss://rc4-md5:pwd@127.0.0.1:8388");
        await(R.string.vpn_connect_failed, false);
        assertFalse(LocalVpnService.IsRunning);
    }

    @Test
    public void clearingIsRunningDisconnectsAndClosesProxy() throws Exception {
        serve("ss://aes-192-cfb:pwd@127.0.0.1:8388");
        await(R.string.vpn_connected_status, true);
        int proxyPort = syn(40001, 80).getShort(22) & 0xffff;
        LocalVpnService.IsRunning = false;
        await(R.string.vpn_disconnected_status, false);
        try (Socket socket = new Socket("127.0.0.1", proxyPort)) {
            assertFalse("proxy still open", socket.isConnected());
        } catch (ConnectException closed) {
            // expected
        }
    }
}
