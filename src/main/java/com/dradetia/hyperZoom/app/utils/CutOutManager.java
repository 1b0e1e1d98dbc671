/*
 * Keeps a RelativeLayout clear of a display cutout on Android P and later, and does nothing on
 * older versions. create lets the window draw into the short-edge cutout area with a translucent
 * status bar and looks up the layout; attach then listens to the decor view's layout changes and
 * applies the cutout's safe insets as the layout's margins, and detach stops listening. create
 * must run before attach, because update reads the layout that only create sets.
 */
package com.dradetia.hyperZoom.app.utils;

import android.app.Activity;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.RelativeLayout;

/**
 * Helps to manage camera cut out on devices with Android P or above.
 */
public class CutOutManager implements View.OnLayoutChangeListener {
    // region Private fields

    private final Activity _activity;
    /**
     * View id of the layout whose margins follow the cutout; it is resolved against the activity
     * in create.
     */
    private final int _resourceId;

    /**
     * Stays null until create runs on Android P or later.
     */
    private RelativeLayout _relativeLayout;

    // endregion Private fields

    // region Constructor

    public CutOutManager(Activity p_activity, int p_resourceId) {
        _activity = p_activity;
        _resourceId = p_resourceId;
    }

    // endregion Constructor

    // region Public API

    public void create() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            _relativeLayout = _activity.findViewById(_resourceId);

            Window w = _activity.getWindow();
            WindowManager.LayoutParams lp = w.getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            w.setAttributes(lp);

            w.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    public void attach() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Registers this manager, then applies the margins at once instead of waiting for the
            // next layout pass.
            _activity.getWindow().getDecorView().addOnLayoutChangeListener(CutOutManager.this);
            update();
        }
    }

    public void detach() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Pairs with attach; until it runs, every change in the decor view's bounds keeps
            // calling update.
            _activity.getWindow().getDecorView().removeOnLayoutChangeListener(CutOutManager.this);
        }
    }

    // endregion Public API

    // region Interface realization

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Only a change in the decor view's bounds triggers update, so layout passes that keep the
        // same size and position leave the margins alone.
        boolean isChanged = left != oldLeft
                || top != oldTop
                || right != oldRight
                || bottom != oldBottom;

        if (isChanged) {
            update();
        }
    }

    // endregion Interface realization

    // region Private methods

    private void update() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            View view = _activity.getWindow().getDecorView();
            WindowInsets windowInsets = view.getRootWindowInsets();
            // Insets are null before the view is attached to a window, and the cutout is null on
            // screens without one; in both cases the existing margins stay.
            if (windowInsets == null) {
                return;
            }
            DisplayCutout displayCutout = windowInsets.getDisplayCutout();
            if (displayCutout == null) {
                return;
            }
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) _relativeLayout.getLayoutParams();
            // Each side's margin equals that side's safe inset, so a top cutout with a safe top
            // inset of 80 px and no other insets gives margins 0, 80, 0, 0. The layout's params
            // must be MarginLayoutParams for the cast to succeed.
            params.setMargins(displayCutout.getSafeInsetLeft(), displayCutout.getSafeInsetTop(), displayCutout.getSafeInsetRight(), displayCutout.getSafeInsetBottom());
            _relativeLayout.setLayoutParams(params);
        }
    }

    // endregion Private methods
}
