/*
 * Replacement for the QuickAction library's QuickPopup (net.londatiga.android), which no registry
 * serves: a QuickAction used as a tip; outsideTouchable says whether a touch outside closes it.
 */
package net.londatiga.android;

import android.content.Context;

public class QuickPopup extends QuickAction {

    public QuickPopup(Context context, int orientation, boolean outsideTouchable) {
        super(context, orientation);
        window.setOutsideTouchable(outsideTouchable);
    }

    public void setFocusable(boolean focusable) {
        window.setFocusable(focusable);
    }
}
