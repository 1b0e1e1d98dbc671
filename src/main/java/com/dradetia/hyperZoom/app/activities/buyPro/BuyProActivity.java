/*
 * Shows the purchase screen for the "pro" item and drives it from PaymentManager callbacks. The
 * screen starts with every button disabled and connects the manager at the end of onCreate. Its
 * listener methods then enable the buttons, record ownership in UserPreferences and swap the buy
 * section for the thanks section. Buy and restore clicks reach the manager only while it reports
 * ready, and the connection is ended in onDestroy.
 */
package com.dradetia.hyperZoom.app.activities.buyPro;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.dradetia.hyperZoom.R;
import com.dradetia.hyperZoom.app.utils.CutOutManager;
import com.dradetia.hyperZoom.app.utils.UserPreferences;

public class BuyProActivity extends Activity implements View.OnClickListener, PaymentManager.PaymentManagerListener {
    /*
     * Constants
     */
    private final String PRO_SKU_ID = "pro";

    /*
     * Private Fields
     */
    private final CutOutManager _cutOut;
    private final PaymentManager _paymentManager;
    private final UserPreferences _userPreferences;
    private ViewHolder _viewHolder;

    /*
     * Constructor
     */
    public BuyProActivity() {
        // The helpers are built in the constructor with this, before onCreate has run, so they can
        // hold the activity but cannot touch views yet.
        _cutOut = new CutOutManager(this, R.id.safeArea);
        _userPreferences = new UserPreferences(this);
        // PaymentManager rejects a null activity or listener; passing this for both makes this
        // activity receive every callback, posted to its UI thread.
        _paymentManager = new PaymentManager(this, this);
    }

    /*
     * Overrides
     *****************************************************************************************************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_buy_pro);
        _cutOut.create();

        // The ViewHolder must exist before connect() below, because the ready, purchase and error
        // callbacks all reach the views through it.
        _viewHolder = new ViewHolder(this);
        _viewHolder.thanksSection.setVisibility(View.GONE);
        // Done and payment buttons stay disabled until the billing connection reports its first
        // outcome, so nothing can be clicked while setup is in progress.
        _viewHolder.setEnableForDoneButton(false);
        _viewHolder.setEnableForPaymentButtons(false);
        _viewHolder.setOnClickListener(this);

        _paymentManager.connect();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        _paymentManager.disconnect();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        _cutOut.attach();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        _cutOut.detach();
    }

    @Override
    public void onClick(View v) {
        if (v == _viewHolder.doneButton) {
            finish();
        } else if (v == _viewHolder.buyProButton) {
            buyPro();
        } else if (v == _viewHolder.restorePurchaseButton) {
            restorePurchase();
        }
    }

    /*
     * Private Methods
     *****************************************************************************************************************/

    private void buyPro() {
        // buy and restore throw IllegalStateException when the client is not ready, so this check
        // turns an early click into a no-op.
        if (_paymentManager.isReady()) {
            _paymentManager.buy(PRO_SKU_ID);
        }
    }

    private void restorePurchase() {
        if (_paymentManager.isReady()) {
            _paymentManager.restore();
        }
    }

    private void showThanks() {
        _viewHolder.buySection.setVisibility(View.GONE);
        _viewHolder.thanksSection.setVisibility(View.VISIBLE);
    }

    /*
     * Implementation for PaymentManagerListener
     *****************************************************************************************************************/

    @Override
    public void onReadyChanged() {
        // Done is enabled on every ready change, a disconnect included, while the payment buttons
        // are enabled only when the client reports ready.
        if (_paymentManager.isReady()) {
            _viewHolder.setEnableForPaymentButtons(true);
        }

        _viewHolder.setEnableForDoneButton(true);
    }

    @Override
    public void onPurchasesReloaded(String[] purchasedSkus) {
        // The match ignores case, so a reloaded list such as ["PRO"] also unlocks the thanks
        // section; an empty list leaves the buy section shown.
        if (PaymentManager.contains(purchasedSkus, PRO_SKU_ID)) {
            _userPreferences.setHasPro(true);
            showThanks();
        }
    }

    @Override
    public void onPaymentError(String errorMessage) {
        // Enabling done after an error lets the user leave even when the connection never became
        // ready.
        _viewHolder.setEnableForDoneButton(true);
        Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
    }

    /*
     * Helpers
     *****************************************************************************************************************/

    private static class ViewHolder {
        public Button doneButton;
        public View buySection;
        public View buyProButton;
        public Button restorePurchaseButton;
        public View thanksSection;

        /**
         * The Button casts expect the layout to declare those ids as buttons; buyProButton is kept
         * as a plain View, so any view type works there.
         */
        public ViewHolder(Activity activity) {
            doneButton = (Button) activity.findViewById(R.id.doneButton);
            buySection = activity.findViewById(R.id.buySection);
            buyProButton = activity.findViewById(R.id.buyProButton);
            restorePurchaseButton = (Button) activity.findViewById(R.id.restorePurchaseButton);
            thanksSection = activity.findViewById(R.id.thanksSection);
        }

        public void setOnClickListener(View.OnClickListener listener) {
            doneButton.setOnClickListener(listener);
            buyProButton.setOnClickListener(listener);
            restorePurchaseButton.setOnClickListener(listener);
        }

        public void setEnableForDoneButton(boolean isEnabled) {
            doneButton.setEnabled(isEnabled);
        }

        public void setEnableForPaymentButtons(boolean isEnabled) {
            buyProButton.setEnabled(isEnabled);
            restorePurchaseButton.setEnabled(isEnabled);
        }
    }
}
