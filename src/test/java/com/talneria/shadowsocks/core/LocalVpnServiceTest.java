/*
 * Runs LocalVpnService.serve on a background thread over two in-memory pipes that act as the TUN
 * device: the test writes raw IPv4 packets into one pipe and reads the rewritten packets from the
 * other. The test also registers itself as the status listener and records each status as text
 * plus the running flag. The tests cover TCP relayed through a real ss-server process to a local
 * echo socket, a DNS query answered as an IP/UDP packet, start failure on bad URLs, and shutdown
 * when IsRunning is cleared. Every test calls serve first, because tearDown clears IsRunning and
 * joins the serving thread.
 */
package com.talneria.shadowsocks.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.net.VpnService;
import android.os.Looper;

import com.talneria.shadowsocks.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

import java.io.DataInputStream;
import java.io.IOException;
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
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocalVpnServiceTest.ShadowProtect.class)
public class LocalVpnServiceTest implements LocalVpnService.onStatusChangedListener {
    /** The JVM's DatagramSocket lacks the descriptor accessor that protect(DatagramSocket) calls. */
    @Implements(VpnService.class)
    public static class ShadowProtect extends ShadowVpnService {
        /**
         * Reports any UDP socket as protected without touching a file descriptor.
         */
        @Implementation
        protected boolean protect(DatagramSocket socket) {
            return true;
        }
    }

    private static final byte[] LOOPBACK = {127, 0, 0, 1};
    private static final long ADDRESSES = ByteBuffer.allocate(8).put(LOOPBACK).put(LocalVpnService.VPN_ADDRESS).getLong(0);
    /**
     * Filled by status callbacks while the test thread polls its size, so it needs a list that is
     * safe to read while another thread writes.
     */
    private final List<String> statuses = new CopyOnWriteArrayList<>();
    private final LocalVpnService service = Robolectric.setupService(LocalVpnService.class);
    private PipedOutputStream device;
    private PipedInputStream fromTun;
    private Thread serving;

    @Override
    public void onStatusChanged(String status, Boolean isRunning) {
        // Appends the flag to the text, so a status "X" with true is recorded as "Xtrue"; status()
        // builds the same form for the assertions.
        statuses.add(status + isRunning);
    }

    @Override
    public void onLogReceived(int state, String logString) {
    }

    /** Plays the device; like a non-blocking interface, reading gives 0 while no packet waits. */
    private void serve(String url) throws Exception {
        device = new PipedOutputStream();
        // The 64 KiB buffer holds a whole packet, so one write never blocks waiting for the
        // service to read.
        PipedInputStream tunIn = new PipedInputStream(device, 65536) {
            @Override
            public synchronized int read(byte[] b, int off, int len) throws IOException {
                return available() == 0 ? 0 : super.read(b, off, len);
            }
        };
        // Assigned inline so receive() can poll what the service writes back.
        PipedOutputStream tunOut = new PipedOutputStream(fromTun = new PipedInputStream(65536));
        LocalVpnService.addOnStatusChangedListener(this);
        LocalVpnService.ProxyUrl = url;
        // Set before the thread starts; clearing it is how tearDown and the disconnect test stop
        // the serving loop.
        LocalVpnService.IsRunning = true;
        serving = new Thread(() -> service.serve(tunIn, tunOut));
        serving.start();
        // Blocks until the first status (connected or failed) arrives, so no packet is written
        // before the service is ready.
        await(1);
    }

    @After
    public void tearDown() throws Exception {
        LocalVpnService.IsRunning = false;
        // Bounded to 5 s, so a loop that does not stop cannot hang the suite.
        serving.join(5000);
    }

    private List<String> await(int count) throws Exception {
        // Each pass idles the main looper, because status callbacks may be posted there. It stops
        // at count statuses or after 300 passes of 10 ms (about 3 s) and returns the list either
        // way, so the caller's assertion reports what did arrive.
        for (int i = 0; i < 300 && statuses.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return statuses;
    }

    private String status(int text, boolean running) {
        return service.getString(text) + running;
    }

    /** Writes an app's packet to 127.0.0.1; for TCP, returns the packet that comes out. */
    private ByteBuffer send(int protocol, int srcPort, int dstPort, int... rest) throws Exception {
        // Builds a 40-byte IPv4 packet: version 4 with a 5-word header, total length 40, TTL 64,
        // checksum left at 0, then the ports. rest fills the bytes from offset 24. For TCP, 1, 0,
        // 0x5002ffff gives sequence 1, ack 0, a 20-byte header with only SYN set, and window
        // 0xffff. For UDP, 0x00140000 is length 20 with checksum 0, followed by a 12-byte DNS
        // header.
        ByteBuffer p = ByteBuffer.allocate(40).put((byte) 0x45).put((byte) 0).putShort((short) 40).putInt(0)
                .put((byte) 64).put((byte) protocol).putShort((short) 0).put(LocalVpnService.VPN_ADDRESS).put(LOOPBACK)
                .putShort((short) srcPort).putShort((short) dstPort);
        for (int word : rest) {
            p.putInt(word);
        }
        // One write puts the whole packet in the pipe, so the service reads it in one piece.
        device.write(p.array());
        // Only a TCP SYN draws an immediate reply; a UDP answer arrives later and is read with
        // receive().
        return protocol == 6 ? receive() : null;
    }

    /** The packet that comes out of the interface, checked as well-formed IPv4 with 20 bytes after IP. */
    private ByteBuffer receive() throws Exception {
        // Polls for up to 3 s, because the service writes from its own thread.
        for (int i = 0; i < 300 && fromTun.available() == 0; i++) {
            Thread.sleep(10);
        }
        byte[] p = new byte[100];
        // The exact size is 40: a 20-byte IP header plus 20 bytes of TCP header or UDP header and
        // payload.
        assertEquals(40, fromTun.available());
        fromTun.read(p);
        assertEquals(40, ByteBuffer.wrap(p).getShort(2));
        // The one's-complement sum of a header that includes a correct checksum is 0xffff.
        assertEquals(0xffff, sum(p, 0, 20, 0));
        // Seeds the pseudo-header sum with protocol plus segment length (for UDP, 17 + 20 = 37)
        // and the addresses at bytes 12–19, then adds the 20-byte segment. A correct transport
        // checksum also gives 0xffff.
        assertEquals(0xffff, sum(p, 20, 40, sum(p, 12, 20, p[9] + 20)));
        return ByteBuffer.wrap(p);
    }

    private static int sum(byte[] p, int from, int to, int sum) {
        for (int i = from; i < to; i += 2) {
            // Adds the bytes as big-endian 16-bit words.
            sum += (p[i] & 0xff) << 8 | p[i + 1] & 0xff;
        }
        // Folds the carry back in, e.g. 0x1fffe becomes 0xfffe + 1 = 0xffff.
        return (sum & 0xffff) + (sum >>> 16);
    }

    @Test
    public void tcpGoesThroughShadowsocksServer() throws Exception {
        int ssPort;
        // Opening and closing a socket on port 0 picks a free port for ss-server.
        try (ServerSocket free = new ServerSocket(0)) {
            ssPort = free.getLocalPort();
        }
        // Needs ss-server installed at that path; the method and password match the URL given to
        // serve below.
        Process ssServer = new ProcessBuilder("/usr/bin/ss-server", "-s", "127.0.0.1", "-p", "" + ssPort, "-k", "s3cret",
                "-m", "aes-256-cfb").redirectErrorStream(true).start();
        try (ServerSocket echo = new ServerSocket(0, 50, InetAddress.getByAddress(LOOPBACK)); Socket app = new Socket()) {
            // Blocks until the server prints "listening" (a horizon of 0 means no limit), so the
            // service does not connect before the server is up.
            new Scanner(ssServer.getInputStream()).findWithinHorizon("listening", 0);
            serve("ss://aes-256-cfb:s3cret@127.0.0.1:" + ssPort);
            // Binding first fixes the app's port, which becomes the source port of the SYN written
            // below.
            app.bind(null);
            // The timeouts make a broken relay fail the test instead of hanging it.
            app.setSoTimeout(3000);
            echo.setSoTimeout(3000);
            ByteBuffer out = send(6, app.getLocalPort(), echo.getLocalPort(), 1, 0, 0x5002ffff);
            assertEquals(ADDRESSES, out.getLong(12));
            assertEquals(app.getLocalPort(), out.getShort(20) & 0xffff);

            // Acts as the kernel delivering the rewritten SYN: the socket, already on the recorded
            // source port, connects to the proxy port at bytes 22–23 of the reply.
            app.connect(new InetSocketAddress("127.0.0.1", out.getShort(22) & 0xffff));
            app.getOutputStream().write("ping through ss".getBytes());
            // 15 is the length of "ping through ss".
            byte[] bytes = new byte[15];
            try (Socket echoed = echo.accept()) {
                // The echo side receives the bytes only after they pass through ss-server, and
                // sends them back along the same path.
                new DataInputStream(echoed.getInputStream()).readFully(bytes);
                echoed.getOutputStream().write(bytes);
                new DataInputStream(app.getInputStream()).readFully(bytes);
            }
            assertEquals("ping through ss", new String(bytes));
        } finally {
            // In finally so the server process does not outlive a failing test.
            ssServer.destroy();
        }
    }

    @Test
    public void dnsQueryIsAnsweredAsIpUdpPacket() throws Exception {
        try (DatagramSocket responder = new DatagramSocket(53, InetAddress.getByAddress(LOOPBACK))) {
            responder.setSoTimeout(3000);
            serve("ss://aes-128-cfb:pwd@127.0.0.1:8388");
            send(17, 40000, 53, 0x00140000, 0x12340100, 0x00010000);
            DatagramPacket query = new DatagramPacket(new byte[512], 512);
            responder.receive(query);
            // Sets the top bit of byte 2, the DNS QR flag, which turns the query into a response:
            // flags 0x0100 become 0x8100.
            query.getData()[2] |= (byte) 0x80;
            responder.send(query);
            ByteBuffer answer = receive();
            assertEquals(ADDRESSES, answer.getLong(12));
            // The ports are swapped: source 53, destination 40000.
            assertEquals(53 << 16 | 40000, answer.getInt(20));
            // UDP length 20 is 8 bytes of header plus the 12-byte DNS header returned.
            assertEquals(20, answer.getShort(24));
            assertEquals(0x12348100, answer.getInt(28));
        }
    }

    @Test
    public void malformedUrlAndUnknownMethodFail() throws Exception {
        // Each bad URL must produce exactly one status, connect failed with the running flag
        // false.
        List<String> failed = List.of(status(R.string.vpn_connect_failed, false));
        // The URL has no port.
        serve("ss://aes-256-cfb:pwd@127.0.0.1");
        assertEquals(failed, statuses);
        // The first run's thread must end before the fields are reused, because tearDown joins
        // only the latest thread.
        serving.join(5000);
        statuses.clear();
        // A method the service rejects.
        serve("ss://rc4-md5:pwd@127.0.0.1:8388");
        assertEquals(failed, statuses);
        // The service clears the flag itself when it fails to start.
        assertFalse(LocalVpnService.IsRunning);
    }

    @Test
    public void clearingIsRunningDisconnectsAndClosesProxy() throws Exception {
        serve("ss://aes-192-cfb:pwd@127.0.0.1:8388");
        // A SYN to port 80 opens a session; the proxy port is read from the reply as in the TCP
        // test.
        int proxyPort = send(6, 40001, 80, 1, 0, 0x5002ffff).getShort(22) & 0xffff;
        LocalVpnService.IsRunning = false;
        assertEquals(List.of(status(R.string.vpn_connected_status, true), status(R.string.vpn_disconnected_status, false)),
                await(2));
        // Once stopped, the proxy port refuses connections.
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", proxyPort));
    }
}
