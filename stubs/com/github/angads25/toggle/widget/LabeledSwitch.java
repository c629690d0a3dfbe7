// Stand-in for the LabeledSwitch toggle view (not served here): a plain view holding its on state.
package com.github.angads25.toggle.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class LabeledSwitch extends View {
    private boolean on;

    public LabeledSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isOn() {
        return on;
    }

    public void setOn(boolean on) {
        this.on = on;
    }
}
