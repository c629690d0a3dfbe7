// Stand-in for ColorfulRingProgressView (not served here): a plain view that draws no ring.
package com.timqi.sectorprogressview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class ColorfulRingProgressView extends View {
    public ColorfulRingProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void stopAnimateIndeterminate() {
    }
}
