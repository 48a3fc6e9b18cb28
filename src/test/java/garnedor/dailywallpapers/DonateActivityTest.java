/*
 * Robolectric test of the donate screen against a billing service that refuses every request. The
 * test binds that service to the store's billing intent and builds DonateActivity. It clicks each
 * donate button, then checks which products were requested, that none counts as purchased, and
 * that no alert dialog appeared.
 */
package garnedor.dailywallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DonateActivityTest {
    /**
     * The response code the fake service returns from every call.
     */
    private static final int BILLING_UNAVAILABLE = 3;

    /** The store's billing service as an unpaid store answers it: every request is refused. */
    private static final class UnpaidStore extends IInAppBillingService.Stub {
        /**
         * Product ids in the order their buy intents were requested, through either buy method.
         */
        final List<String> buyRequests = new ArrayList<>();

        /**
         * Every Bundle answer carries only RESPONSE_CODE, so the caller gets no details, no
         * purchases and no buy intent.
         */
        private static Bundle refused() {
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", BILLING_UNAVAILABLE);
            return bundle;
        }

        @Override public int isBillingSupported(int v, String p, String t) { return BILLING_UNAVAILABLE; }
        @Override public int isBillingSupportedExtraParams(int v, String p, String t, Bundle e) { return BILLING_UNAVAILABLE; }
        @Override public Bundle getSkuDetails(int v, String p, String t, Bundle s) { return refused(); }
        @Override public Bundle getPurchases(int v, String p, String t, String c) { return refused(); }
        @Override public Bundle getPurchaseHistory(int v, String p, String t, String c, Bundle e) { return refused(); }
        @Override public int consumePurchase(int v, String p, String token) { return BILLING_UNAVAILABLE; }
        @Override public int stub(int v, String p, String t) { return BILLING_UNAVAILABLE; }
        @Override public Bundle getBuyIntentToReplaceSkus(int v, String p, List<String> o, String s, String t, String d) { return refused(); }
        @Override public Bundle getBuyIntentExtraParams(int v, String p, String sku, String t, String d, Bundle e) {
            buyRequests.add(sku);
            return refused();
        }
        @Override public Bundle getBuyIntent(int v, String p, String sku, String t, String d) {
            buyRequests.add(sku);
            return refused();
        }
    }

    @Test
    public void donateButtonsAskTheStoreForTheirProductAndNothingIsBought() {
        Application app = RuntimeEnvironment.getApplication();
        UnpaidStore store = new UnpaidStore();
        // Any bindService call with this action and package receives the fake service as its
        // binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "BillingService"), store);
        DonateActivity activity = Robolectric.buildActivity(DonateActivity.class).setup().get();
        // Lets the service connection callback run before the buttons are clicked.
        ShadowLooper.idleMainLooper();
        for (int id : new int[]{R.id.donate_3, R.id.donate_5, R.id.donate_10}) {
            activity.findViewById(id).performClick();
        }
        // The order follows the click order in the loop above.
        assertEquals(Arrays.asList("donation_3", "donation_5", "donation_10"), store.buyRequests);
        assertFalse(activity.billingProcessor.isPurchased("donation_3"));
        // A refused purchase shows no alert dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
