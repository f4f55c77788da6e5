/*
 * A single callback for a click on a given view.
 */
package org.ixrara.bubblelevel;

import android.view.View;

public interface OnViewClickListener {
    void onClick(View v);
}
