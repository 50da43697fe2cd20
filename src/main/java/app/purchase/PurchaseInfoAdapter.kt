/*
 * Binds ProductItem rows to list views, reusing recycled ones. Each buy button carries its row's
 * product id in its tag. A single shared click listener reads the tag, starts the billing flow
 * with the screen's purchase listener and then shows the screen's progress indicator.
 */
package app.purchase

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.TextView
import com.renvetro.kdi02.R
import com.renvetro.kdi02.activities.KdiPurchaseInformationActivity
import com.renvetro.wrapperbillinglibrary.WrapperBilling

/**
 * Rows of the purchase list: the product title and a buy button that starts the purchase flow of
 * the row's product id; a row with an empty product id shows no buy button.
 */
class PurchaseInfoAdapter(
    context: Context,
    private val items: List<ProductItem>,
    private val activity: KdiPurchaseInformationActivity,
    private val billing: WrapperBilling,
    private val purchaseListener: WrapperBilling.PurchaseListener
) : BaseAdapter() {

    /**
     * Built once from the constructor's context and reused for every row.
     */
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    /** Starts the purchase flow for the product id held in the clicked button's tag */
    private val purchaseClickListener = View.OnClickListener { v ->
        val productId = v.tag as String
        // An IllegalStateException from the billing wrapper (another operation running) is
        // ignored, and no progress is shown.
        try {
            billing.launchPurchaseFlow(activity, productId, purchaseListener)
            // Reached only when launchPurchaseFlow returns without throwing.
            activity.setProgressVisibility(View.VISIBLE)
        } catch (e: IllegalStateException) {
        }
    }

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): Any = items[position]

    /**
     * The position doubles as the id, so ids follow list order.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A recycled view may come from another row, so title, tag, listener and visibility are
        // all set again below.
        val view = convertView ?: inflater.inflate(R.layout.purchase_info_item, parent, false)
        val item = items[position]
        view.findViewById<TextView>(R.id.purchase_info_item_title).text = item.title
        val button = view.findViewById<Button>(R.id.purchase_info_item_buy_button)
        // The tag is the only link from a button back to its product.
        button.tag = item.productId
        button.setOnClickListener(purchaseClickListener)
        // The placeholder row (empty product id) has nothing to buy.
        button.visibility = if (item.productId.isEmpty()) View.GONE else View.VISIBLE
        return view
    }
}
