// Stand-in for AppUpdater. Its store lookup is a server: here the store's latest version is what
// setStoreLatestVersion last set, and none (no newer version) until a caller sets one. start()
// compares it with the installed versionName and shows the dialog that was set up.
package com.github.javiersantos.appupdater;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.util.Log;

import com.github.javiersantos.appupdater.enums.Display;
import com.github.javiersantos.appupdater.enums.Duration;
import com.github.javiersantos.appupdater.enums.UpdateFrom;

public class AppUpdater {
    private static String storeLatestVersion;

    private final Context context;
    private String titleUpdate;
    private String contentUpdate;
    private String titleNoUpdate;
    private String contentNoUpdate;
    private String buttonUpdate;
    private DialogInterface.OnClickListener buttonUpdateClickListener;
    private boolean showAppUpdated;
    private int icon;
    private boolean cancelable = true;

    public AppUpdater(Context context) {
        this.context = context;
    }

    public static void setStoreLatestVersion(String version) {
        storeLatestVersion = version;
    }

    // There is one store and one way of showing here, so these three choices are not kept.
    public AppUpdater setUpdateFrom(UpdateFrom updateFrom) {
        return this;
    }

    public AppUpdater setDuration(Duration duration) {
        return this;
    }

    public AppUpdater setDisplay(Display display) {
        return this;
    }

    public AppUpdater setTitleOnUpdateAvailable(String title) {
        this.titleUpdate = title;
        return this;
    }

    public AppUpdater setContentOnUpdateAvailable(String content) {
        this.contentUpdate = content;
        return this;
    }

    public AppUpdater setTitleOnUpdateNotAvailable(String title) {
        this.titleNoUpdate = title;
        return this;
    }

    public AppUpdater setContentOnUpdateNotAvailable(String content) {
        this.contentNoUpdate = content;
        return this;
    }

    public AppUpdater setButtonUpdate(String text) {
        this.buttonUpdate = text;
        return this;
    }

    public AppUpdater setButtonUpdateClickListener(DialogInterface.OnClickListener listener) {
        this.buttonUpdateClickListener = listener;
        return this;
    }

    public AppUpdater showAppUpdated(boolean show) {
        this.showAppUpdated = show;
        return this;
    }

    public AppUpdater setIcon(int icon) {
        this.icon = icon;
        return this;
    }

    public AppUpdater setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    /**
     * The store lookup and the dialog happen at once on the calling thread, so any dialog is
     * already shown when start() returns; AppUpdater itself looks up the store version in the
     * background and shows its dialog only once that lookup finishes.
     */
    public void start() {
        String installed;
        try {
            installed = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("AppUpdater", "no package info", e);
            return;
        }
        if (storeLatestVersion != null && compareVersions(storeLatestVersion, installed) > 0) {
            new AlertDialog.Builder(context)
                    .setTitle(titleUpdate)
                    .setMessage(contentUpdate)
                    .setPositiveButton(buttonUpdate, buttonUpdateClickListener)
                    .setIcon(icon)
                    .setCancelable(cancelable)
                    .show();
        } else if (showAppUpdated) {
            new AlertDialog.Builder(context)
                    .setTitle(titleNoUpdate)
                    .setMessage(contentNoUpdate)
                    .setPositiveButton(android.R.string.ok, null)
                    .setIcon(icon)
                    .setCancelable(cancelable)
                    .show();
        }
    }

    /**
     * Compares dot-separated versions part by part as numbers; a missing part counts as 0.
     */
    private static int compareVersions(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b == null ? new String[0] : b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int na = i < pa.length ? leadingNumber(pa[i]) : 0;
            int nb = i < pb.length ? leadingNumber(pb[i]) : 0;
            if (na != nb) {
                return Integer.compare(na, nb);
            }
        }
        return 0;
    }

    private static int leadingNumber(String part) {
        int end = 0;
        while (end < part.length() && Character.isDigit(part.charAt(end))) {
            end++;
        }
        return end == 0 ? 0 : Integer.parseInt(part.substring(0, end));
    }
}
