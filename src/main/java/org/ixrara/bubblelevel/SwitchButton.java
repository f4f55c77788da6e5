/*
 * A plain SwitchCompat subclass with only the two-argument constructor, the one used when a layout
 * is inflated.
 */
package org.ixrara.bubblelevel;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;

/**
 * The settings' on/off switch.
 */
public class SwitchButton extends SwitchCompat {

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
