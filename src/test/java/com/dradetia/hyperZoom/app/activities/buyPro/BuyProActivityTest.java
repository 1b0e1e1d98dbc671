/*
 * Checks the buy-pro screen against the billing client's test hooks. A purchase with nothing owned
 * fails with a toast and leaves pro off, while restoring an owned pro acknowledges it, stores the
 * flag and swaps the buy section for thanks. start lets the screen settle and requires all three
 * buttons to be enabled before any click.
 */
package com.dradetia.hyperZoom.app.activities.buyPro;

import static com.dradetia.hyperZoom.AppTestSupport.idle;
import static com.dradetia.hyperZoom.AppTestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.dradetia.hyperZoom.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BuyProActivityTest {

    @After
    public void tearDown() {
        // Called with no products, so an owned pro set by one test does not carry into the next.
        BillingClient.setOwnedForTest();
    }

    private static BuyProActivity start() {
        BuyProActivity activity = Robolectric.buildActivity(BuyProActivity.class).setup().get();
        idle();
        assertTrue(activity.findViewById(R.id.buyProButton).isEnabled());
        assertTrue(activity.findViewById(R.id.restorePurchaseButton).isEnabled());
        assertTrue(activity.findViewById(R.id.doneButton).isEnabled());
        return activity;
    }

    @Test
    public void unpaidBuyAndEmptyRestoreLeaveProOff() {
        BuyProActivity activity = start();
        activity.findViewById(R.id.buyProButton).performClick();
        idle();
        // The toast text is matched exactly, including the number in parentheses.
        assertEquals("Cannot update purchases (1).", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.restorePurchaseButton).performClick();
        idle();
        // Restoring with nothing owned leaves the stored flag at its default of 0 and keeps the
        // buy section showing.
        assertEquals(0, prefs().getInt("v1_has_pro", 0));
        assertEquals(View.GONE, activity.findViewById(R.id.thanksSection).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buySection).getVisibility());
    }

    @Test
    public void restoreOfAnOwnedProAcknowledgesItAndThanks() {
        BillingClient.setOwnedForTest("pro");
        BuyProActivity activity = start();
        activity.findViewById(R.id.restorePurchaseButton).performClick();
        idle();

        // A client built fresh on the same context sees the purchase list, whose first entry must
        // now be acknowledged; the stored flag must then read 1000.
        assertTrue(BillingClient.newBuilder(activity).build().queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList().get(0).isAcknowledged());
        assertEquals(1000, prefs().getInt("v1_has_pro", 0));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.thanksSection).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.buySection).getVisibility());

        // Done finishes the activity directly, with no idle needed.
        activity.findViewById(R.id.doneButton).performClick();
        assertTrue(activity.isFinishing());
    }
}
