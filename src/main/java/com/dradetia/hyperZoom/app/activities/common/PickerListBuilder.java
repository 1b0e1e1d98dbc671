/*
 * Turns each of five model enumerations into an array of PickerListItem entries, one per constant,
 * in the order values() returns them, for the picker to show. Each item carries the constant's
 * pro-only flag, an icon, a title resolved with the activity, and an int that the picker's caller
 * later uses to find the constant again. Timing functions, resolutions and stabilization points
 * supply their own image and id. Frame rates and loop counts share one fixed icon per list and
 * carry the numeric rate or count as the value.
 */
package com.dradetia.hyperZoom.app.activities.common;

import android.app.Activity;

import com.dradetia.hyperZoom.R;
import com.dradetia.hyperZoom.app.model.Fps;
import com.dradetia.hyperZoom.app.model.IntervalTimingFunction;
import com.dradetia.hyperZoom.app.model.Loops;
import com.dradetia.hyperZoom.app.model.Resolution;
import com.dradetia.hyperZoom.app.model.StabilizationPoint;

public class PickerListBuilder {

    public static PickerListItem[] createTimingFunctionList(Activity activity) {
        IntervalTimingFunction[] values = IntervalTimingFunction.values();
        // The array is sized to the number of constants, so the loop fills every index.
        PickerListItem[] items = new PickerListItem[values.length];
        for (int i = 0; i < values.length; i++) {
            IntervalTimingFunction value = values[i];
            items[i] = new PickerListItem(
                value.proOnly,
                value.imageResourceId,
                value.getTitle(activity),
                value.id
            );
        }

        return items;
    }

    public static PickerListItem[] createResolutionList(Activity activity) {
        Resolution[] values = Resolution.values();
        PickerListItem[] items = new PickerListItem[values.length];
        for (int i = 0; i < values.length; i++) {
            Resolution value = values[i];
            items[i] = new PickerListItem(
                    value.proOnly,
                    value.imageResourceId,
                    value.getTitle(activity),
                    value.id
            );
        }

        return items;
    }

    public static PickerListItem[] createStabilizationPointList(Activity activity) {
        StabilizationPoint[] values = StabilizationPoint.values();
        PickerListItem[] items = new PickerListItem[values.length];
        for (int i = 0; i < values.length; i++) {
            StabilizationPoint value = values[i];
            items[i] = new PickerListItem(
                    value.proOnly,
                    value.imageResourceId,
                    activity.getString(value.titleResourceId),
                    value.id
            );
        }

        return items;
    }

    public static PickerListItem[] createFpsList(Activity activity) {
        Fps[] values = Fps.values();
        PickerListItem[] items = new PickerListItem[values.length];
        for (int i = 0; i < values.length; i++) {
            Fps value = values[i];
            items[i] = new PickerListItem(
                    value.proOnly,
                    R.drawable.icon_item_speed,
                    value.getTitle(activity),
                    value.fps
            );
        }

        return items;
    }

    public static PickerListItem[] createLoopsList(Activity activity) {
            Loops[] values = Loops.values();
            PickerListItem[] items = new PickerListItem[values.length];
            for (int i = 0; i < values.length; i++) {
                Loops value = values[i];
                items[i] = new PickerListItem(
                        value.proOnly,
                        R.drawable.icon_item_loops,
                        value.getTitle(activity),
                        value.loops
                );
            }

            return items;
    }
}
