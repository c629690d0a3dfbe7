// Stand-in for AppUpdater's Display: how the result is shown; only the value the app uses.
package com.github.javiersantos.appupdater.enums;

public enum Display {
    DIALOG
}
