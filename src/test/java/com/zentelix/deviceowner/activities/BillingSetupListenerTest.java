/*
 * Opens MainActivity against the PlayStore billing catalogue and checks what its billing setup
 * finds. The private yearlyProductDetails field is read by reflection. Purchases are queried
 * through the activity's own billing client. The catalogue and local broadcasts are static, so
 * both are reset after every test.
 */
package com.zentelix.deviceowner.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryPurchasesParams;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import com.zentelix.deviceowner.LocalBroadcasts;

import standin.PlayStore;

/** MainActivity's billing setup on the Play Billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BillingSetupListenerTest {

    @After
    public void tearDown() {
        PlayStore.reset();
        LocalBroadcasts.reset();
    }

    private static ProductDetails yearly(MainActivity activity) throws Exception {
        // Reflection ties this helper to the private field's exact name; renaming the field makes
        // the helper throw NoSuchFieldException.
        Field field = MainActivity.class.getDeclaredField("yearlyProductDetails");
        field.setAccessible(true);
        return (ProductDetails) field.get(activity);
    }

    private static List<Purchase> purchases(MainActivity activity) {
        List<Purchase> found = new ArrayList<>();
        // The purchase listener is delivered through the main looper, so the idle below must run
        // before the collected list is returned.
        MainActivity.getBillingClient(activity).queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
                (result, list) -> found.addAll(list));
        shadowOf(Looper.getMainLooper()).idle();
        return found;
    }

    @Test
    public void setupFindsTheYearlyProductUnpaid() throws Exception {
        MainActivity without = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling lets the asynchronous connection and product query finish; with no product
        // registered, the field stays null.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(yearly(without));

        PlayStore.addProduct("owner_app_yearly_purchase", BillingClient.ProductType.SUBS);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(yearly(activity));
        // The product is found, but until a purchase is recorded the subscription query returns
        // nothing.
        assertEquals(0, purchases(activity).size());

        // Records a purchase of the same product id, so the next query returns exactly one
        // subscription purchase.
        PlayStore.buyForTest("owner_app_yearly_purchase");
        assertEquals(1, purchases(activity).size());
    }
}
