package com.talneria.shadowsocks.core;

import android.net.VpnService;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Handles the IPv4 packets read from the VPN interface, one packet per call. TCP from the
 * interface's address is turned to the TcpProxy by swapping addresses and setting the proxy's
 * port, and the proxy's replies are turned back; UDP to port 53 is relayed from a protected socket
 * to the address it was sent to, and the answer is written back as an IP/UDP packet from that
 * address; anything else is dropped.
 */
class PacketRouter implements Runnable, Closeable {
    private static final int TCP = 6;
    private static final int UDP = 17;
    private static final int DNS_PORT = 53;

    private final int localIp;
    private final TcpProxy proxy;
    private final OutputStream tun;
    private final DatagramSocket dns = new DatagramSocket();
    /** The asker of each relayed query, by server address and query id. */
    private final Map<Long, InetSocketAddress> queries = new ConcurrentHashMap<>();

    PacketRouter(byte[] localAddress, TcpProxy proxy, VpnService vpn, OutputStream tun) throws IOException {
        // The address as a big-endian int, to compare with the source field of the header.
        localIp = ByteBuffer.wrap(localAddress).getInt();
        this.proxy = proxy;
        this.tun = tun;
        // Keeps the relay's own queries off the VPN, so they do not come back into the interface.
        vpn.protect(dns);
        // The answer reader runs from here until close shuts the socket.
        new Thread(this, "DnsRelay").start();
    }

    void route(byte[] packet, int length) throws IOException {
        ByteBuffer p = ByteBuffer.wrap(packet, 0, length);
        // The version nibble: anything other than IPv4 is dropped.
        if ((packet[0] >> 4) != 4) {
            return;
        }
        // IHL counts 32-bit words, so 0x45 gives 5 * 4 = 20 header bytes.
        int ihl = (packet[0] & 15) * 4;
        int src = p.getInt(12);
        int dst = p.getInt(16);
        // The ports sit at the same offsets in TCP and UDP, so they are read before the protocol
        // is known.
        int srcPort = p.getShort(ihl) & 0xffff;
        int dstPort = p.getShort(ihl + 2) & 0xffff;
        if (packet[9] == TCP && src == localIp) {
            // A packet from the proxy's port is a reply. The app's port, here the destination
            // port, finds its session.
            if (srcPort == proxy.port()) {
                // The proxy answering an app: it appears to come from the real destination.
                InetSocketAddress target = proxy.sessions.get(dstPort);
                if (target == null) {
                    return;
                }
                // The source becomes the real server and its port, and the destination becomes the
                // interface address, so the app sees the server it dialled.
                p.putInt(12, ip(target.getAddress())).putShort(ihl, (short) target.getPort()).putInt(16, localIp);
            } else {
                // The SYN bit of the flags byte, 13 bytes into the TCP header, marks a new
                // connection. Only then is its destination recorded.
                if ((packet[ihl + 13] & 0x02) != 0) {
                    proxy.sessions.put(srcPort, new InetSocketAddress(address(dst), dstPort));
                }
                // The packet comes back to the interface address, appearing to be from its
                // destination, on the proxy's port. The proxy then sees the app's port as the peer
                // port, which is how relay finds the session.
                p.putInt(12, dst).putInt(16, localIp).putShort(ihl + 2, (short) proxy.port());
            }
            // Addresses and ports changed, so both sums are redone. The TCP checksum is 16 bytes
            // into its header.
            checksums(packet, ihl, length, ihl + 16);
            write(packet, length);
        } else if (packet[9] == UDP && dstPort == DNS_PORT) {
            int id = p.getShort(ihl + 8) & 0xffff;
            // Key: server address shifted left 16 bits, plus the 16-bit query id. For example,
            // 0x0A000001 with id 0x0102 gives 0x0A0000010102. A repeated id to the same server
            // replaces the earlier asker.
            queries.put(((long) dst << 16) | id, new InetSocketAddress(address(src), srcPort));
            // Only the payload past the 8-byte UDP header is sent, because the socket adds its own
            // headers.
            dns.send(new DatagramPacket(packet, ihl + 8, length - ihl - 8, address(dst), DNS_PORT));
        }
    }

    /** Receives the answers and writes each back to its asker. */
    @Override
    public void run() {
        byte[] answer = new byte[4096];
        DatagramPacket received = new DatagramPacket(answer, answer.length);
        try {
            while (true) {
                // receive shrinks the packet's length to the last datagram, so the length is reset
                // each time.
                received.setLength(answer.length);
                dns.receive(received);
                int server = ip(received.getAddress());
                // The entry is removed. A later or unasked-for answer with the same key finds
                // nothing and is dropped.
                InetSocketAddress asker = queries.remove(((long) server << 16) | ((answer[0] & 0xff) << 8) | (answer[1] & 0xff));
                if (asker == null) {
                    continue;
                }
                // 20-byte IPv4 header without options plus 8-byte UDP header. A 100-byte answer
                // gives a 128-byte packet.
                int length = 28 + received.getLength();
                byte[] packet = new byte[length];
                // Version 4 with a five-word header, zero ID and flags, TTL 64. The UDP length
                // excludes the 20-byte IP header.
                ByteBuffer.wrap(packet).put((byte) 0x45).put((byte) 0).putShort((short) length).putInt(0)
                        .put((byte) 64).put((byte) UDP).putShort((short) 0).putInt(server).putInt(ip(asker.getAddress()))
                        .putShort((short) DNS_PORT).putShort((short) asker.getPort()).putShort((short) (length - 20))
                        .putShort((short) 0).put(answer, 0, received.getLength());
                // The UDP checksum is 6 bytes into the UDP header: 20 + 6 = 26.
                checksums(packet, 20, length, 26);
                write(packet, length);
            }
        } catch (IOException e) {
            // closed
        }
    }

    private void write(byte[] packet, int length) throws IOException {
        // The worker and the DNS thread both write here. The lock keeps two packets from
        // interleaving.
        synchronized (tun) {
            tun.write(packet, 0, length);
        }
    }

    /** Sets the IP header checksum and the TCP or UDP checksum at checksumAt. */
    private static void checksums(byte[] packet, int ihl, int length, int checksumAt) {
        ByteBuffer p = ByteBuffer.wrap(packet);
        // The field is zeroed first, because it lies inside the summed header.
        p.putShort(10, (short) 0).putShort(10, (short) sum(packet, 0, ihl, 0));
        // Pseudo-header: both addresses as four 16-bit words, the protocol, and the segment
        // length. A 60-byte packet with a 20-byte header adds 40.
        int pseudo = (p.getShort(12) & 0xffff) + (p.getShort(14) & 0xffff) + (p.getShort(16) & 0xffff)
                + (p.getShort(18) & 0xffff) + packet[9] + length - ihl;
        p.putShort(checksumAt, (short) 0).putShort(checksumAt, (short) sum(packet, ihl, length - ihl, pseudo));
    }

    private static int sum(byte[] data, int offset, int length, int sum) {
        for (int i = 0; i < length; i += 2) {
            // Big-endian 16-bit words. An odd last byte is padded with zero.
            sum += (data[offset + i] & 0xff) << 8 | (i + 1 < length ? data[offset + i + 1] & 0xff : 0);
        }
        // Carries are folded back into the low 16 bits until none remain, then the sum is
        // complemented.
        while ((sum >> 16) != 0) {
            sum = (sum & 0xffff) + (sum >>> 16);
        }
        return ~sum & 0xffff;
    }

    private static int ip(InetAddress address) {
        return ByteBuffer.wrap(address.getAddress()).getInt();
    }

    private static InetAddress address(int ip) throws IOException {
        return InetAddress.getByAddress(ByteBuffer.allocate(4).putInt(ip).array());
    }

    @Override
    public void close() {
        // This makes receive throw, which ends run.
        dns.close();
    }
}
