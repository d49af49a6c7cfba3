/*
 * Replacement for the QuickAction library's ActionItem (net.londatiga.android), which no registry
 * serves: one entry of a QuickAction, shown as its icon and title, or as the container view given.
 */
package net.londatiga.android;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

public class ActionItem {
    int actionId;
    String title;
    Drawable icon;
    int size;
    boolean sticky;
    View container;
    TextView view;

    public ActionItem(int actionId, String title, Drawable icon) {
        this.actionId = actionId;
        this.title = title;
        this.icon = icon;
    }

    public int getActionId() {
        return actionId;
    }

    public void setActionId(int actionId) {
        this.actionId = actionId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        refresh();
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
        refresh();
    }

    /** Size of the icon, in pixels. */
    public void setSize(int size) {
        this.size = size;
        refresh();
    }

    /** A sticky item leaves its QuickAction open when picked. */
    public void setSticky(boolean sticky) {
        this.sticky = sticky;
    }

    public boolean isSticky() {
        return sticky;
    }

    public void setContainer(View container) {
        this.container = container;
    }

    public View getContainer() {
        return container != null ? container : view;
    }

    void refresh() {
        if (view == null)
            return;
        view.setText(title);
        if (icon != null && size > 0)
            icon.setBounds(0, 0, size, size);
        else if (icon != null)
            icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
        view.setCompoundDrawables(null, icon, null, null);
    }
}
