/*
 * Builds navigation drawer rows from a list of NavigationDrawerItem values, picking one of three
 * row layouts by each item's id. getView inflates a row for the requested position and fills in
 * its title. Two-line rows also get a subtitle, and icon rows get a bitmap decoded from the item's
 * resource. The superclass holds the same list for counting, while getView reads it through its
 * own items field.
 */
package app.common

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import com.renvetro.kdi02.R

/**
 * The layout passed to the superclass is not used for rows, since getView inflates its own layout
 * for every position.
 */
class NavigationDrawerAdapter(context: Context, items: List<NavigationDrawerItem>)
    : ArrayAdapter<NavigationDrawerItem>(context, R.layout.content_kdi_main, items) {

    private val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    private var items: List<NavigationDrawerItem>? = items

    @SuppressLint("InflateParams")
    override fun getView(position: Int, view: View?, parent: ViewGroup): View? {
        // The position comes from the superclass, so it lies within the list size the adapter
        // reports, and items is set at construction and never cleared.
        val item = items!![position]
        // Id 1 and any id other than 2 or 3 give the same single-title row, so id 0 or id 7 looks
        // exactly like id 1.
        when (item.id) {
            1 -> {
                val normalView = inflater.inflate(R.layout.navigation_drawer_item_normal, null) ?: return null
                normalView.findViewById<TextView>(R.id.navigation_drawer_item_normal_title).text = item.title
                return normalView
            }
            2 -> {
                val twoLineView = inflater.inflate(R.layout.navigation_drawer_item_two_line, null)
                if (twoLineView != null) {
                    twoLineView.findViewById<TextView>(R.id.navigation_drawer_item_two_line_title).text = item.title
                    twoLineView.findViewById<TextView>(R.id.navigation_drawer_item_two_line_sub_title).text = item.subTitle
                }
                // If inflation gave null, null is returned as the row with no fields set.
                return twoLineView
            }
            3 -> {
                val withIconView = inflater.inflate(R.layout.navigation_drawer_itme_with_icon, null)
                if (withIconView != null) {
                    withIconView.findViewById<TextView>(R.id.navigation_drawer_item_with_icon_title).text = item.title
                    // iconRes must name a decodable bitmap. A null result fails the
                    // non-null Bitmap declaration, and the bitmap is decoded again on every
                    // getView call.
                    val bitmap: Bitmap = BitmapFactory.decodeResource(context.resources, item.iconRes)
                    withIconView.findViewById<ImageView>(R.id.navigation_drawer_item_with_icon_image).setImageBitmap(bitmap)
                }
                return withIconView
            }
            else -> {
                val normalView = inflater.inflate(R.layout.navigation_drawer_item_normal, null) ?: return null
                normalView.findViewById<TextView>(R.id.navigation_drawer_item_normal_title).text = item.title
                return normalView
            }
        }
    }
}
