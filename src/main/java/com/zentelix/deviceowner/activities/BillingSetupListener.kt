package com.zentelix.deviceowner.activities

import android.annotation.SuppressLint
import android.util.Log

import java.util.ArrayList

import unnamed.di0
import unnamed.oj0
import unnamed.q7
import unnamed.s7

class BillingSetupListener(
    private val shouldLoad: Boolean,
    private val activity: MainActivity
) : q7 {
    @SuppressLint("SetTextI18n")
    override fun a(billingResult: s7) {
        // Continues only when billingResult.b() is 0; any other value does nothing.
        if (billingResult.b() == 0) {
            // shouldLoad only decides whether loadAfterBillingSetup runs; onBillingSetupSuccess
            // runs on every 0 result.
            if (shouldLoad) {
                MainActivity.loadAfterBillingSetup(activity)
            }

            MainActivity.onBillingSetupSuccess(activity)
            val productList = ArrayList<oj0.b>()
            // Queries the single subscription product "owner_app_yearly_purchase".
            val product = oj0.b.a()
                .b("owner_app_yearly_purchase")
                .c("subs").a()
            productList.add(product)

            val queryProductDetailsParams = oj0.a().b(productList).a()
            MainActivity.getBillingClient(activity).g(queryProductDetailsParams) { result, detailsList ->
                handleProductDetails(
                    activity,
                    result,
                    detailsList
                )
            }
        }
    }

    override fun b() {
        Log.e("MainActivity", "onBillingServiceDisconnected: ")
    }

    companion object {
        private fun handleProductDetails(
            activity: MainActivity,
            billingResult: s7,
            productDetailsList: List<*>,
        ) {
            Log.e("MainActivity", "onBillingSetupFinished: Result : $billingResult")
            if (productDetailsList.isNotEmpty()) {
                // Every entry is cast to di0, so any other element type throws. Only entries whose
                // b() equals the yearly id are stored, but every entry is logged.
                productDetailsList.forEachIndexed Product@{ _, value ->
                    if ((value as di0).b().equals("owner_app_yearly_purchase")) {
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
