/*
 * Donation screen: each of three buttons starts an in-app purchase of a fixed product id through
 * BillingProcessor. A completed purchase is consumed and answered with a thank-you dialog, and the
 * processor is released with the activity.
 */
package garnedor.dailywallpapers;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;

public class DonateActivity extends AppCompatActivity implements BillingProcessor.IBillingHandler {
    BillingProcessor billingProcessor;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The processor sees the result first; only results it does not handle reach the default
        // handling.
        if (!this.billingProcessor.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.donate_activity);
        // The key handed to the processor is joined from four string resources in this order.
        this.billingProcessor = BillingProcessor.newBillingProcessor(this, getResources().getString(R.string.key1L) + getResources().getString(R.string.key1M1) + getResources().getString(R.string.key1M2) + getResources().getString(R.string.key1R), this);
        this.billingProcessor.initialize();
        findViewById(R.id.donate_3).setOnClickListener(v -> billingProcessor.purchase(this, "donation_3"));
        findViewById(R.id.donate_5).setOnClickListener(v -> billingProcessor.purchase(this, "donation_5"));
        findViewById(R.id.donate_10).setOnClickListener(v -> billingProcessor.purchase(this, "donation_10"));
    }

    @Override
    public void onDestroy() {
        // Guards against destruction before onCreate assigned the processor.
        BillingProcessor processor = this.billingProcessor;
        if (processor != null) {
            processor.release();
        }
        super.onDestroy();
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        // Consuming lets the same donation product be bought again.
        this.billingProcessor.consumePurchase(productId);
        new AlertDialog.Builder(this).setTitle("Thank You \ud83d\ude0a").setMessage("Thanks for your generous Donation \u2764\nThis will help us continue developing the app further").setPositiveButton("Ok", (di, i) -> {
            di.dismiss();
        }).create().show();
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
    }

    @Override
    public void onPurchaseHistoryRestored() {
    }

    @Override
    public void onBillingInitialized() {
    }
}
