package com.android.billingclient.api;

/**
 * Stands in for Google Play Billing's ProductDetails.
 */
public class ProductDetails {
    private final String productId, productType, name;

    public ProductDetails(String productId, String productType, String name) {
        this.productId = productId;
        this.productType = productType;
        this.name = name;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "ProductDetails{productId=" + productId + ", type=" + productType + "}";
    }
}
