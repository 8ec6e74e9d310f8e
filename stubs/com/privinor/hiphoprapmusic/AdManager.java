/*
 * Stand-in for the ad service's AdManager, which is not rebuilt: no ads are shown, so the ad
 * area is hidden and left empty.
 */
package com.privinor.hiphoprapmusic;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

class AdManager {
    static void attach(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    static void resume() {
    }
}
