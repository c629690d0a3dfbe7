// Stand-in for AppUpdater's Duration: how long a notice stays; only the value the app uses.
package com.github.javiersantos.appupdater.enums;

public enum Duration {
    INDEFINITE
}
