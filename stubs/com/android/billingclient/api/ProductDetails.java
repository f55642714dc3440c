package com.android.billingclient.api;

/**
 * Stands in for Google Play Billing's ProductDetails.
 */
public class ProductDetails {
    private final String productId, productType;

    /**
     * Only id and type; the library's details also carry name and offers.
     */
    public ProductDetails(String productId, String productType) {
        this.productId = productId;
        this.productType = productType;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    @Override
    public String toString() {
        return "ProductDetails{productId=" + productId + ", type=" + productType + "}";
    }
}
