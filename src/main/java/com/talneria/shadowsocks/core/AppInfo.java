/*
 * Holds one app's icon, display label and package name as a mutable bean with a getter and setter
 * per field; every field stays null until its setter is called.
 */
package com.talneria.shadowsocks.core;

import android.graphics.drawable.Drawable;

public class AppInfo {
    private Drawable appIcon;
    private String appLabel;
    private String pkgName;


    public Drawable getAppIcon() {
        return appIcon;
    }

    public String getAppLabel() {
        return appLabel;
    }

    public String getPkgName() {
        return pkgName;
    }

    public void setAppIcon(Drawable appIcon) {
        this.appIcon = appIcon;
    }

    public void setAppLabel(String appLabel) {
        this.appLabel = appLabel;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }
}
