package com.talneria.shadowsocks.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The apps whose traffic goes through the VPN, chosen by package name in the app's preferences;
 * an empty list means every app. The newest instance is the one LocalVpnService reads.
 */
public class AppProxyManager {
    public static AppProxyManager Instance;
    private static final String PREFERENCES = "AppProxy";
    private static final String PROXY_APPS = "proxy_apps";

    public final List<AppInfo> proxyAppInfo = new ArrayList<>();

    public AppProxyManager(Context context) {
        // Each construction replaces the shared instance. The choice is read from preferences only
        // here, so a later change to the chosen apps needs a new instance.
        Instance = this;
        PackageManager pm = context.getPackageManager();
        // A missing key gives an empty set. That leaves the list empty, which means every app goes
        // through the VPN.
        for (String pkg : context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getStringSet(PROXY_APPS, Collections.<String>emptySet())) {
            try {
                // Flag 0 is enough, because only the label and icon are needed.
                ApplicationInfo info = pm.getApplicationInfo(pkg, 0);
                AppInfo app = new AppInfo();
                app.setAppLabel(pm.getApplicationLabel(info).toString());
                app.setAppIcon(pm.getApplicationIcon(info));
                app.setPkgName(pkg);
                proxyAppInfo.add(app);
            } catch (PackageManager.NameNotFoundException e) {
                // uninstalled since it was chosen
            }
        }
    }
}
