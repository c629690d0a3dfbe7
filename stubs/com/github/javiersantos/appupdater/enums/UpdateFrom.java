// Stand-in for AppUpdater's UpdateFrom: the store to ask; only the one the app uses.
package com.github.javiersantos.appupdater.enums;

public enum UpdateFrom {
    GOOGLE_PLAY
}
