package standin;

import com.android.billingclient.api.ProductDetails;

import java.util.ArrayList;
import java.util.List;

/**
 * The Play Store side of the Play Billing stand-in (com.android.billingclient.api.BillingClient):
 * the products on sale and what was bought. Nothing is bought unless a test calls buyForTest.
 */
public class PlayStore {
    private static final List<ProductDetails> products = new ArrayList<>();
    private static final List<String> purchased = new ArrayList<>();

    public static synchronized void addProduct(String productId, String productType) {
        products.add(new ProductDetails(productId, productType));
    }

    /** Only a test's own call marks a product bought. */
    public static synchronized void buyForTest(String productId) {
        purchased.add(productId);
    }

    public static synchronized void reset() {
        products.clear();
        purchased.clear();
    }

    public static synchronized List<ProductDetails> products() {
        return new ArrayList<>(products);
    }

    public static synchronized List<String> purchased() {
        return new ArrayList<>(purchased);
    }
}
