/*
 * Runs the VPN session: onStartCommand sets IsRunning and starts one worker thread, which builds
 * the interface in establishVpn and passes its two streams to serve. serve owns a TcpProxy and a
 * PacketRouter for the session and routes each packet it reads until IsRunning is cleared or the
 * stream ends. Both the normal end and a failure end in stop, and listeners hear of it on the main
 * thread.
 */
package com.talneria.shadowsocks.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.talneria.shadowsocks.R;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The VPN: started after the user allowed it, it makes the interface and carries its traffic
 * through the Shadowsocks server of ProxyUrl on its own thread until IsRunning is cleared.
 */
public class LocalVpnService extends VpnService implements Runnable {
    /**
     * Cleared by stop and onDestroy; serve tests it only between reads, so a blocked read delays
     * the exit until the next packet arrives.
     */
    public static volatile boolean IsRunning = false;
    /**
     * Parsed by ShadowsocksCipher when serve starts; a null or malformed value makes serve fail.
     */
    public static String ProxyUrl;

    static final byte[] VPN_ADDRESS = {10, 8, 0, 2};
    private static final byte[] DNS_SERVER = {8, 8, 8, 8};
    private static final int MTU = 1500;
    private static final List<onStatusChangedListener> listeners = new CopyOnWriteArrayList<>();

    private Thread worker;

    public interface onStatusChangedListener {
        void onStatusChanged(String status, Boolean isRunning);

        void onLogReceived(int state, String logString);
    }

    public static void addOnStatusChangedListener(onStatusChangedListener listener) {
        // Skips a listener already registered, so adding one twice does not double its callbacks.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void removeOnStatusChangedListener(onStatusChangedListener listener) {
        listeners.remove(listener);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        IsRunning = true;
        // A start while the worker is alive only sets IsRunning again and opens no second
        // interface.
        if (worker == null || !worker.isAlive()) {
            worker = new Thread(this, "LocalVpnService");
            worker.start();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void run() {
        try (ParcelFileDescriptor vpn = establishVpn()) {
            // establish gives null when the app is not prepared for VPN.
            if (vpn == null) {
                throw new IOException("the VPN interface could not be made");
            }
            serve(new FileInputStream(vpn.getFileDescriptor()), new FileOutputStream(vpn.getFileDescriptor()));
        } catch (Exception e) {
            fail(e);
        }
    }

    private ParcelFileDescriptor establishVpn() throws Exception {
        Builder builder = new Builder()
                .setMtu(MTU)
                .addAddress(InetAddress.getByAddress(VPN_ADDRESS), 32)
                .addRoute(InetAddress.getByAddress(new byte[4]), 0)
                .addDnsServer(InetAddress.getByAddress(DNS_SERVER))
                .setSession(getString(R.string.app_name));
        AppProxyManager apps = AppProxyManager.Instance;
        if (apps != null && !apps.proxyAppInfo.isEmpty()) {
            // With a chosen list this app must be included. The TcpProxy's replies leave from this
            // process and must pass the interface so PacketRouter can restore the real
            // destination's address.
            builder.addAllowedApplication(getPackageName());
            for (AppInfo app : apps.proxyAppInfo) {
                builder.addAllowedApplication(app.getPkgName());
            }
        }
        return builder.establish();
    }

    /**
     * Carries the interface's packets, one per read (a read of 0 means none is waiting), until
     * IsRunning is cleared; then closes the relay and proxy, reports and stops.
     */
    void serve(InputStream tunIn, OutputStream tunOut) {
        // Resources close in reverse order: the router's DNS socket first, then the proxy, then
        // the interface streams.
        try (InputStream in = tunIn;
             OutputStream out = tunOut;
             TcpProxy proxy = new TcpProxy(new ShadowsocksCipher(ProxyUrl), this);
             PacketRouter router = new PacketRouter(VPN_ADDRESS, proxy, this, out)) {
            writeLog("proxy on port " + proxy.port());
            setStatus(getString(R.string.vpn_connected_status), true);
            byte[] packet = new byte[MTU];
            int length;
            while (IsRunning && (length = in.read(packet)) >= 0) {
                // A read of 0 means no packet yet, and the pause keeps the loop from spinning.
                if (length == 0) {
                    Thread.sleep(10);
                } else {
                    router.route(packet, length);
                }
            }
        } catch (Exception e) {
            fail(e);
            // Returning here keeps a failure from also being reported as disconnected.
            return;
        }
        stop(getString(R.string.vpn_disconnected_status));
    }

    private void fail(Exception e) {
        writeLog(e.toString());
        stop(getString(R.string.vpn_connect_failed));
    }

    private void stop(String status) {
        IsRunning = false;
        setStatus(status, false);
        stopSelf();
    }

    private void setStatus(String status, boolean isRunning) {
        // Posts to the main thread, since reports come from the worker thread.
        new Handler(Looper.getMainLooper()).post(() -> {
            for (onStatusChangedListener listener : listeners) {
                listener.onStatusChanged(status, isRunning);
            }
        });
    }

    private void writeLog(String text) {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (onStatusChangedListener listener : listeners) {
                listener.onLogReceived(1, text);
            }
        });
    }

    @Override
    public void onDestroy() {
        IsRunning = false;
        super.onDestroy();
    }
}
