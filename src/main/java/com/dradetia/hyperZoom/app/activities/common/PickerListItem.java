/*
 * Immutable data for one picker row: whether it needs pro, its icon resource, its display title,
 * and an int value that the caller maps back to its model constant.
 */
package com.dradetia.hyperZoom.app.activities.common;

public class PickerListItem {

    public final boolean proOnly;
    public final int iconResourceId;
    public final String title;
    public final int value;

    public PickerListItem(boolean proOnly, int iconResourceId, String title, int value) {
        this.proOnly = proOnly;
        this.iconResourceId = iconResourceId;
        this.title = title;
        this.value = value;
    }
}
