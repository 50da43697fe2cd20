/*
 * Builds a new purchase list adapter from product items and installs it on the activity's list
 * view; populatePurchaseList runs it on the UI thread.
 */
package com.renvetro.kdi02.activities

import android.widget.BaseAdapter
import android.widget.ListView
import app.purchase.ProductItem
import app.purchase.PurchaseInfoAdapter
import com.renvetro.wrapperbillinglibrary.WrapperBilling

internal class ListAdapterRunnable(
    private val billing: WrapperBilling,
    private val activity: KdiPurchaseInformationActivity,
    private val list: List<*>?) : Runnable {
    override fun run() {
        // The cast is unchecked, so every element must be a ProductItem.
        val productList : List<ProductItem> = list as List<ProductItem>
        val adapter : BaseAdapter = PurchaseInfoAdapter(activity, productList, activity, billing, activity.purchaseFinishedListener)
        val listView: ListView? = activity.getPurchaseInfoListView()
        listView?.let { it.adapter = adapter }
        adapter.notifyDataSetChanged()
    }
}
