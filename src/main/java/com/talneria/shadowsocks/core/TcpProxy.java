package com.talneria.shadowsocks.core;

import android.net.VpnService;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The local TCP proxy that PacketRouter turns the apps' connections to. For each connection it
 * accepts it looks up the real destination by the connection's source port, opens a protected
 * connection to the Shadowsocks server, sends the destination there (address type 1: IPv4 address
 * and port) and relays both ways through the cipher.
 */
class TcpProxy implements Runnable, Closeable {
    /** Real destination of each app connection by its source port, filled by PacketRouter. */
    final Map<Integer, InetSocketAddress> sessions = new ConcurrentHashMap<>();
    /**
     * Every open socket, so close can end relays that are still running.
     */
    private final Set<Socket> sockets = Collections.newSetFromMap(new ConcurrentHashMap<Socket, Boolean>());
    private final SecureRandom random = new SecureRandom();
    /**
     * Port 0 lets the system choose a free port, which PacketRouter reads through port().
     */
    private final ServerSocket server = new ServerSocket(0);
    private final ShadowsocksCipher cipher;
    private final VpnService vpn;

    TcpProxy(ShadowsocksCipher cipher, VpnService vpn) throws IOException {
        this.cipher = cipher;
        this.vpn = vpn;
        // The accept thread runs until close shuts the server socket.
        new Thread(this, "TcpProxy").start();
    }

    int port() {
        return server.getLocalPort();
    }

    @Override
    public void run() {
        try {
            while (true) {
                Socket local = server.accept();
                // One thread per connection. relay adds a second thread for the upward direction.
                new Thread(() -> relay(local)).start();
            }
        } catch (IOException e) {
            // closed
        }
    }

    private void relay(Socket local) {
        sockets.add(local);
        Socket remote = null;
        try {
            // The peer port is the app's source port, which PacketRouter kept when turning the
            // packet. A connection with no recorded session is closed at once.
            InetSocketAddress target = sessions.get(local.getPort());
            if (target == null) {
                return;
            }
            remote = SocketChannel.open().socket();
            sockets.add(remote);
            // Done before connect so the server connection bypasses the VPN instead of being
            // turned back into this proxy.
            vpn.protect(remote);
            // Gives up after 10 seconds.
            remote.connect(new InetSocketAddress(cipher.host, cipher.port), 10000);

            byte[] iv = new byte[ShadowsocksCipher.IV_LENGTH];
            random.nextBytes(iv);
            ShadowsocksCipher.Stream up = cipher.stream(iv, true);
            // Type byte 1, four address bytes and a big-endian port make 7 bytes. PacketRouter
            // only records IPv4 targets.
            byte[] header = ByteBuffer.allocate(7).put((byte) 1).put(target.getAddress().getAddress())
                    .putShort((short) target.getPort()).array();
            up.update(header, 0, header.length);
            OutputStream out = remote.getOutputStream();
            // The IV goes first in the clear. The header was encrypted first, so the data that
            // follows continues the same stream.
            out.write(iv);
            out.write(header);

            Socket shadowsocks = remote;
            new Thread(() -> pump(local, shadowsocks, up)).start();
            // The server's reply starts with its own IV, which is read in full before anything is
            // decrypted.
            new DataInputStream(remote.getInputStream()).readFully(iv);
            // This thread carries the download direction. When it returns, finally closes both
            // sockets, which also ends the upload pump.
            pump(remote, local, cipher.stream(iv, false));
        } catch (Exception e) {
            // the server could not be reached
        } finally {
            close(local);
            close(remote);
        }
    }

    /** Copies one direction until it ends, then passes the end on. */
    private static void pump(Socket from, Socket to, ShadowsocksCipher.Stream stream) {
        byte[] buffer = new byte[8192];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            // Ends at end of stream, when read returns -1.
            for (int n; (n = in.read(buffer)) > 0; ) {
                stream.update(buffer, 0, n);
                out.write(buffer, 0, n);
            }
            // A half-close: the far side sees end of stream while the other direction keeps
            // running.
            to.shutdownOutput();
        } catch (Exception e) {
            // a side went away
        }
    }

    private void close(Socket socket) {
        if (socket != null) {
            sockets.remove(socket);
            try {
                socket.close();
            } catch (IOException e) {
                // already gone
            }
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
        // The concurrent set allows close to remove entries during this loop.
        for (Socket socket : sockets) {
            close(socket);
        }
    }
}
