/*
 * Responds to the Play Billing client finishing its connection. On an OK result it may first run
 * MainActivity's deferred loading, then reports setup success, then asks asynchronously for the
 * details of one subscription product. The async callback passes the result to
 * handleProductDetails, which stores the matching ProductDetails on the activity through
 * MainActivity's static setter. A lost connection is only logged.
 */
package com.zentelix.deviceowner.activities

import android.annotation.SuppressLint
import android.util.Log

import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.QueryProductDetailsParams

import java.util.ArrayList

/**
 * shouldLoad decides whether loadAfterBillingSetup runs before the success call; activity is the
 * target of every MainActivity helper called here.
 */
class BillingSetupListener(
    private val shouldLoad: Boolean,
    private val activity: MainActivity
) : BillingClientStateListener {
    @SuppressLint("SetTextI18n")
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        // Continues only when the response code is 0 (OK); any other value does nothing.
        if (billingResult.responseCode == 0) {
            if (shouldLoad) {
                MainActivity.loadAfterBillingSetup(activity)
            }

            MainActivity.onBillingSetupSuccess(activity)
            val productList = ArrayList<QueryProductDetailsParams.Product>()
            val product = QueryProductDetailsParams.Product.newBuilder()
                .setProductId("owner_app_yearly_purchase")
                .setProductType("subs").build()
            productList.add(product)

            val queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(productList).build()
            // The query asks for a single "subs" product, so the returned list normally holds that
            // one entry or nothing.
            MainActivity.getBillingClient(activity).queryProductDetailsAsync(queryProductDetailsParams) { result, detailsList ->
                handleProductDetails(
                    activity,
                    result,
                    detailsList
                )
            }
        }
    }

    /**
     * Nothing in this class reconnects, so after a disconnect no further product query is made
     * from here.
     */
    override fun onBillingServiceDisconnected() {
        Log.e("MainActivity", "onBillingServiceDisconnected: ")
    }

    companion object {
        private fun handleProductDetails(
            activity: MainActivity,
            billingResult: BillingResult,
            productDetailsList: List<*>,
        ) {
            // The result is logged but its response code is not checked; a failed query with an
            // empty list is only logged.
            Log.e("MainActivity", "onBillingSetupFinished: Result : $billingResult")
            if (productDetailsList.isNotEmpty()) {
                // Every entry is cast to ProductDetails, so any other element type throws. Only entries whose
                // product id equals the yearly id are stored, but every entry is logged.
                productDetailsList.forEachIndexed Product@{ _, value ->
                    if ((value as ProductDetails).productId.equals("owner_app_yearly_purchase")) {
                        MainActivity.setYearlyProductDetails(activity, value)
                    }
                    Log.e(
                        "MainActivity",
                        "onBillingSetupFinished: Product Detail : $value"
                    )
                }
            }
        }
    }
}
