package com.github.telsazo;

import android.app.AlertDialog;
import android.content.Context;

import com.talneria.shadowsocks.R;

public class RatingDialog {
    public static final RatingDialog instance = new RatingDialog();
    /**
     * The dialog offers itself again only once this much time has passed since it was last shown.
     */
    public static final long RATTING_INTERVAL = 3 * 24 * 60 * 60 * 1000L;

    private RatingDialog() {
    }

    public boolean canShowRattingDialog(Context context) {
        if (PreferenceUtils.isRateUsOnGooglePlay(context)) {
            return false;
        }
        // Due once at least three days have passed since the stored timestamp. After the user has
        // chosen to rate, it is never due again.
        return System.currentTimeMillis() - PreferenceUtils.getLastRattingTimestamp(context) >= RATTING_INTERVAL;
    }

    public void show(Context context) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.rate_dialog_title)
                .setMessage(R.string.rate_dialog_message)
                .setPositiveButton(R.string.rate_dialog_ok, (dialog, which) -> {
                    // Recorded before the store is opened, so canShowRattingDialog returns false
                    // from then on, even if no store page opens.
                    PreferenceUtils.rateUsOnGooglePlay(context);
                    Utils.goToGpByPackageName(context);
                })
                .setNegativeButton(R.string.rate_dialog_cancel, null)
                .show();
    }

    /**
     * Shows the dialog whatever canShowRattingDialog says, as the menu's "rate us" asks.
     */
    public void forceShow(Context context) {
        show(context);
    }
}
