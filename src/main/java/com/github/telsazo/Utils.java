package com.github.telsazo;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class Utils {

    /**
     * Opens this app's store page in the store app, or in the browser when no store app is there.
     */
    public static void goToGpByPackageName(Context context) {
        String packageName = context.getPackageName();
        try {
            // This link opens only in an installed store app. Without one, startActivity throws
            // ActivityNotFoundException and the web page is opened instead.
            context.startActivity(storeIntent("market://details?id=" + packageName));
        } catch (ActivityNotFoundException e) {
            context.startActivity(storeIntent("https://play.google.com/store/apps/details?id=" + packageName));
        }
    }

    private static Intent storeIntent(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK lets this start from a context that is not an activity, such as the application
        // context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
