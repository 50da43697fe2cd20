/*
 * Runs the in-app purchase screen: it sets up the billing wrapper, reads owned purchases and
 * product details, and talks to a purchase server over HTTP to fetch the product list, verify
 * purchases and read back purchase info. Control moves through chained callbacks.
 * inventoryListener sends each owned purchase for verification one at a time through
 * purchaseRequestCallback and consumeListener. Once none remain, purchaseInfoCallback or
 * inventoryListener either requests the product list, whose ids feed a second details query that
 * fills the list, or finishes the pass. purchaseInfoInitialized tells the first pass apart from a
 * completed purchase. Only one HTTP task is held in currentRequest, and each new request cancels
 * the running one; server result codes become non-cancellable dialogs that close the screen.
 */
package com.renvetro.kdi02.activities

import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.RemoteException
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.renvetro.kdi02.KdiApplication
import com.renvetro.kdi02.services.IKdiService
import com.renvetro.kdi02.services.KdiServerService
import com.renvetro.kdi02.R
import com.renvetro.wrapperbillinglibrary.ProductCatalog
import com.renvetro.wrapperbillinglibrary.WrapperBilling
import app.billing.BillingStatus
import app.common.Logger
import app.common.ServiceChecker
import app.loader.RequestLoaders
import app.loader.ResponseParser
import app.model.AppInfo
import app.model.PurchaseApiClient
import app.settings.ViewIds
import app.purchase.ProductItem
import app.purchase.PurchaseInfoAdapter
import net.rentarex.HttpTask
import net.rentarex.ResultCallback
import java.io.IOException
import java.net.HttpURLConnection
import java.util.ArrayList
import java.util.HashMap
import java.util.Objects
import java.util.concurrent.RejectedExecutionException

/**
 * Billing is set up only when AppInfo already has a serial; without one the screen shows a dialog
 * and goes no further.
 */
class KdiPurchaseInformationActivity : AppCompatActivity() {
    companion object {
        /** Log tag name. */
        internal val LOG_TAG = KdiPurchaseInformationActivity::class.java.simpleName
        /**
         * Canonical class name followed by a dot, or null when the class has no canonical name.
         */
        private val FULL_NAME_PREFIX = KdiPurchaseInformationActivity::class.java.canonicalName?.let { "$it." }

        /** Key for saved state variable */
        private val STATE_KEY_INITIALIZED = "$LOG_TAG.IS_PURCHASE_INFO_INITIALIZED"

        private val DIALOG_TAG_NETWORK_ERROR = FULL_NAME_PREFIX + "DIALOG_TAG_NETWORK_ERROR"
        private val PURCHASE_ERROR_MESSAGE_ID = "$LOG_TAG.PURCHASE_ERROR_MESSAGE_ID"
        private val PURCHASE_ERROR_OPERATION_BUTTON_DECLINE = "$LOG_TAG.PURCHASE_ERROR_OPERATION_BUTTON_DECLINE"
    }

    /**
     * Stays false until the first pass reaches the product list request. While it is false, an
     * accepted purchase-info or inventory result requests the product list instead of showing the
     * success dialog or filling the list. It is saved in the instance state and reset to false
     * when an invalid transaction is consumed.
     */
    private var purchaseInfoInitialized = false
    /**
     * Set to 0 by onCreate and 2 by onRestart; onRestoreInstanceState reads the saved flag only
     * when this is nonzero.
     */
    private var lifecycleState = 0

    /** ServiceConnection */
    private var connection: KdiServiceConnection? = null

    /** KdiService */
    private var kdiService: IKdiService? = null

    /** purchase info ListView */
    private var purchaseInfoListView: ListView? = null

    /**
     * One shared instance, handed to both the placeholder and the populated adapters.
     */
    internal val purchaseFinishedListener = PurchaseFinishedListener(this)


    /** View cache */
    private var viewCache: HashMap<Int, View>? = null

    /** AppInfo */
    private var appInfo: AppInfo? = null

    /** Current request */
    private var currentRequest: HttpTask? = null

    /** PurchaseApiClient */
    private var purchaseApiClient: PurchaseApiClient? = null

    /** purchase */
    private var pendingPurchase: Purchase? = null

    /** wrapper billing */
    private var billingWrapper: WrapperBilling? = null

    /** purchases by product id */
    private var purchasesByProductId: MutableMap<String, Purchase> = HashMap()

    /** product details */
    private var productDetailsById: MutableMap<String, ProductDetails> = HashMap()

    /** product id list */
    private var productIds: Array<String>? = null

    /**
     * Copied from the third field of a product list response.
     */
    private var serverToken: String? = null

    /** main Handler */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Handles the product list response, whose fields are result code, comma-separated product
     * ids, a token and a serial. On an accepted code it queries billing details for those ids as
     * in-app products, which comes back to inventoryListener. An empty id field shows the
     * no-product dialog.
     */
    private val productListCallback: ResultCallback<List<String>?> = object : ResultCallback<List<String>?> {
        override fun onResult(sender: HttpTask, result: List<String>?) {
            if (result == null) {
                setProgressVisibility(View.GONE)
                showNetworkErrorDialog()
            } else {
                // handleResultCode posts any error dialog itself, so a rejected code just stops
                // here.
                val retCode = result[0].toInt()
                if (!handleResultCode(retCode)) {
                    return
                }
                if (!TextUtils.isEmpty(result[1])) {
                    run {
                        // Trailing empty pieces are dropped: "a,b," splits to [a, b, ""] and
                        // becomes [a, b], while empty pieces in the middle stay.
                        productIds = result[1].split(",").dropLastWhile { it.isEmpty() }.toTypedArray()
                        val productList = ArrayList<QueryProductDetailsParams.Product>()
                        for (i in productIds!!.indices) {
                            productList.add(
                                QueryProductDetailsParams.Product.newBuilder()
                                    .setProductId(productIds!![i])
                                    .setProductType(BillingClient.ProductType.INAPP)
                                    .build()
                            )
                        }
                        serverToken = result[2]
                        // The server's serial is adopted and persisted only when the local one is
                        // empty; the other AppInfo fields are written back unchanged.
                        if (!TextUtils.isEmpty(result[3])
                            && TextUtils.isEmpty(appInfo!!.serial)
                        ) {
                            appInfo!!.update(
                                appInfo!!.makerCode,
                                appInfo!!.modelCode, appInfo!!.model,
                                result[3],
                                appInfo!!.version
                            )
                            appInfo!!.save(applicationContext)
                        }
                        // purchaseInfoInitialized is already true whenever the product list was
                        // requested, so inventoryListener fills the list on this second query.
                        if (billingWrapper != null) {
                            setProgressVisibility(View.VISIBLE)
                            billingWrapper!!.queryProductDetailsList(productList, inventoryListener)
                        }
                    }
                } else {
                    // Dialogs go through mainHandler so they are built on the main looper.
                    mainHandler.post(noProductDialog)
                }
            }
        }

        // Returns null for a missing connection, a non-200 status, an empty body or an
        // IOException; onResult turns null into the network error dialog.
        override fun parseResponse(sender: HttpTask, connection: HttpURLConnection?, bytes: ByteArray?): List<String>? {
            if (connection == null) {
                return null
            }
            try {
                val code: Int = connection.responseCode
                if (code == HttpURLConnection.HTTP_OK) {
                    return if (bytes != null && bytes.isNotEmpty()) {
                        ResponseParser.parsePurchaseResponse(bytes)
                    } else {
                        null
                    }
                }
            } catch (e: IOException) {
                Logger.error(LOG_TAG, e.toString())
            }
            return null
        }
    }


    /**
     * Handles the server's verdict on a purchase sent by requestPurchaseVerification. On
     * acceptance it restarts the bound service and consumes the owned purchase whose token matches
     * the response's third field, which leads on to consumeListener.
     */
    private val purchaseRequestCallback: ResultCallback<List<String>?> = object : ResultCallback<List<String>?> {
        override fun onResult(sender: HttpTask, result: List<String>?) {
            if (result == null) {
                setProgressVisibility(View.GONE)
                showNetworkErrorDialog()
            } else {
                val retCode = result[0].toInt()
                // handleResultCode must run before pendingPurchase is cleared, because its
                // invalid-transaction branch consumes that pending purchase.
                val f = handleResultCode(retCode)
                pendingPurchase = null
                if (!f) {
                    return
                }
                // The restart is skipped when the service is not bound, and a RemoteException is
                // only printed.
                if (kdiService != null) {
                    try {
                        kdiService!!.restart()
                    } catch (e: RemoteException) {
                        e.printStackTrace()
                    }
                }
                // Only the first matching purchase is consumed, and an IllegalStateException from
                // consume moves on to later entries. With no match, no consumption starts and the
                // spinner is left as it was.
                for (purchase in purchasesByProductId.values) {
                    if (result[2] == purchase.purchaseToken)
                        try {
                            billingWrapper!!.consume(purchase, consumeListener)
                            setProgressVisibility(View.VISIBLE)
                            break
                        } catch (e: IllegalStateException) {
                            continue
                        }
                }
            }
        }

        // Same rules and parser as the product list parser.
        override fun parseResponse(sender: HttpTask, connection: HttpURLConnection?, bytes: ByteArray?): List<String>? {
            if (connection == null) {
                return null
            }
            try {
                val code: Int = connection.responseCode
                if (code == HttpURLConnection.HTTP_OK) {
                    return if (bytes != null && bytes.isNotEmpty()) {
                        ResponseParser.parsePurchaseResponse(bytes)
                    } else {
                        null
                    }
                }
            } catch (e: IOException) {
                Logger.error(LOG_TAG, e.toString())
            }
            return null
        }
    }

    /**
     * Handles purchase info, parsed as code, token, model and serial. On acceptance, the first
     * pass continues to the product list, while a pass that comes after initialization shows the
     * success dialog.
     */
    private val purchaseInfoCallback: ResultCallback<List<String>?> = object : ResultCallback<List<String>?> {
        override fun onResult(sender: HttpTask, result: List<String>?) {
            setProgressVisibility(View.GONE)
            if (result == null) {
                showNetworkErrorDialog()
            } else {
                val retCode = result[0].toInt()
                // Fields one to three are passed on as token, model and serial.
                val f: Boolean = handleServerResponse(retCode, result[1], result[2], result[3])
                if (f) {
                    if (purchaseInfoInitialized) {
                        mainHandler.post(purchaseSuccessDialog)
                    } else {
                        purchaseInfoInitialized = true
                        requestProductList()
                    }
                }
            }
        }

        // Same checks as the other parsers, but the body is read with parseDateResponse.
        override fun parseResponse(sender: HttpTask, connection: HttpURLConnection?, bytes: ByteArray?): List<String>? {
            if (connection == null) {
                return null
            }
            try {
                val code = connection.responseCode
                if (code == HttpURLConnection.HTTP_OK) {
                    return if (bytes != null && bytes.isNotEmpty()) {
                        ResponseParser.parseDateResponse(bytes)
                    } else {
                        null
                    }
                }
            } catch (e: IOException) {
                Logger.error(LOG_TAG, e.toString())
            }
            return null
        }
    }

    /** InventoryListener */
    private val inventoryListener: WrapperBilling.ProductDetailsListener = object : WrapperBilling.ProductDetailsListener {
        // Rebuilds both maps from scratch on each successful query, so entries from an earlier
        // query are dropped. Owned purchases are verified before anything else. Only when none are
        // left does it fill the list or, on the first pass, request the product list.
        override fun onProductDetails(result: BillingStatus, productCatalog: ProductCatalog?) {
            Logger.debug(LOG_TAG, "Query inventory finished.")
            try {
                // A failed query only hides the spinner; no dialog is shown.
                if (result.isFailure()) {
                    setProgressVisibility(View.GONE)
                } else {
                    purchasesByProductId = HashMap()
                    productDetailsById = HashMap()
                    // Each purchase is keyed by its first product id, so of two owned purchases
                    // for one product only the later one is kept.
                    productCatalog?.purchaseList?.forEach { purchase -> addPurchase(purchase) }
                    productCatalog?.productDetailsList?.forEach { productDetails -> addProductDetails(productDetails) }

                    if (!consumeNextPurchase()) {
                        if (purchaseInfoInitialized) {
                            populatePurchaseList()
                            Logger.debug(LOG_TAG, "Query inventory was successful.")
                        } else {
                            purchaseInfoInitialized = true
                            requestProductList()
                        }
                    }
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            } finally {
                // Runs after every result, so the spinner ends up hidden even when a request
                // started above has just shown it.
                setProgressVisibility(View.GONE)
            }
        }
    }

    /** Callback for when a consumption is complete */
    private val consumeListener = object : WrapperBilling.ConsumeListener {
        // On success every entry holding the consumed token is removed, and the next owned
        // purchase, if any, is sent for verification. Once none remain, purchase info is
        // requested. A failed consumption ends the chain.
        override fun onConsume(result: BillingStatus, s: String?) {
            Logger.debug(LOG_TAG, "Consumption finished. Purchase: $s, result: $result")
            try {
                if (!result.isFailure()) {
                    // A null token removes nothing, but the chain still continues.
                    s?.let { purchaseToken -> removePurchasesByToken(purchaseToken) }

                    // Maybe another consumption can be performed
                    if (!consumeNextPurchase()) {
                        requestPurchaseInfo()
                    }
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            } finally {
                setProgressVisibility(View.GONE)
            }
        }
    }

    /** Starts the purchase flow for the product id held in the clicked view's tag */
    private val purchaseClickListener = View.OnClickListener { v ->
        val productId = v.tag as String
        // The clicked view's tag must be a String product id, or the cast above throws
        // ClassCastException. An IllegalStateException from the wrapper is swallowed without
        // showing the spinner.
        try {
            if (getBillingWrapper() != null) {
                getBillingWrapper()!!.launchPurchaseFlow(this, productId, purchaseFinishedListener)
                setProgressVisibility(View.VISIBLE)
            }
        } catch (e: IllegalStateException) {
        }
    }

    private fun removeProductDetails(productDetails: ProductDetails) {
        val productId = productDetails.productId
        if (productDetailsById.containsKey(productId)) {
            productDetailsById.remove(productId)
        }
    }

    private fun removePurchaseEntry(purchase: Purchase) {
        val productId = purchase.products[0]
        if (purchasesByProductId.containsKey(productId)) {
            purchasesByProductId.remove(productId)
        }
    }

    /**
     * Removes every entry whose token equals the given one, through the iterator so the map is not
     * changed under a running loop.
     */
    private fun removePurchasesByToken(s: String) {
        val iterator = purchasesByProductId.values.iterator()
        while (iterator.hasNext()) {
            val purchase = iterator.next()
            if (Objects.equals(purchase.purchaseToken, s)) {
                iterator.remove()
            }
        }
    }

    /**
     * Replaces any details already stored under the same product id.
     */
    private fun addProductDetails(productDetails: ProductDetails) {
        removeProductDetails(productDetails)
        productDetailsById[productDetails.productId] = productDetails
    }

    /**
     * Keys the purchase by its first product id, so a later purchase of the same product replaces
     * the earlier one. A purchase with an empty product list throws IndexOutOfBoundsException.
     */
    internal fun addPurchase(purchase: Purchase) {
        removePurchaseEntry(purchase)
        purchasesByProductId[purchase.products[0]] = purchase
    }

    /**
     * Sends only the first purchase in map order for verification and returns true, or returns
     * false on an empty map. The purchase stays in the map until its consumption succeeds. The
     * result of requestPurchaseVerification is not checked, so true is returned even when the task
     * was rejected.
     */
    private fun consumeNextPurchase(): Boolean {
        for (purchase in purchasesByProductId.values) {
            requestPurchaseVerification(purchase)
            return true
        }
        return false
    }

    /**
     * Posted when billing setup fails. Like the other dialogs here it cannot be cancelled, and its
     * button or any key event finishes the activity.
     */
    private val purchaseUnavailableDialog = Runnable {
        AlertDialog.Builder(this@KdiPurchaseInformationActivity)
            .setTitle(getString(R.string.purchase_dialog_tittle))
            .setMessage(getString(R.string.purchase_dialog_message_purchase_unavailable))
            .setPositiveButton(getString(R.string.OK)) { _: DialogInterface?, _: Int -> finish() }
            .setOnKeyListener { _: DialogInterface?, keyCode: Int, event: KeyEvent ->
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    event.action
                }
                finish()
                false
            }
            .setCancelable(false).show()
    }

    /**
     * Posted for codes 101 and 401; unlike the server error and success dialogs, it hides the
     * spinner first.
     */
    private val alreadyPurchasedDialog = Runnable {
        setProgressVisibility(View.GONE)
        AlertDialog.Builder(this@KdiPurchaseInformationActivity)
            .setTitle(getString(R.string.purchase_dialog_tittle))
            .setMessage(getString(R.string.purchase_dialog_message_allready_purchased))
            .setPositiveButton(getString(R.string.OK)) { _: DialogInterface?, _: Int -> finish() }
            .setOnKeyListener { _: DialogInterface?, keyCode: Int, event: KeyEvent ->
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    event.action
                }
                finish()
                false
            }
            .setCancelable(false).show()
    }

    /**
     * Posted for code 400 after hiding the spinner.
     */
    private val noProductIdDialog = Runnable {
        setProgressVisibility(View.GONE)
        AlertDialog.Builder(this@KdiPurchaseInformationActivity)
            .setTitle(getString(R.string.purchase_dialog_tittle))
            .setMessage(getString(R.string.purchase_dialog_message_no_product_id))
            .setPositiveButton(getString(R.string.OK)) { _: DialogInterface?, _: Int -> finish() }
            .setOnKeyListener { _: DialogInterface?, keyCode: Int, event: KeyEvent ->
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    event.action
                }
                finish()
                false
            }
            .setCancelable(false).show()
    }

    private val purchaseErrorToRestoreDialog = Runnable {
        setProgressVisibility(View.GONE)
        AlertDialog.Builder(this@KdiPurchaseInformationActivity)
            .setTitle(getString(R.string.purchase_dialog_tittle))
            .setMessage(getString(R.string.purchase_dialog_message_purchase_error_to_restore))
            .setPositiveButton(getString(R.string.OK)) { _: DialogInterface?, _: Int -> finish() }
            .setOnKeyListener { _: DialogInterface?, keyCode: Int, event: KeyEvent ->
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    event.action
                }
                finish()
                false
            }
            .setCancelable(false).show()
    }

    /**
     * Shown when purchase info is accepted after initialization; OK closes the screen.
     */
    private val purchaseSuccessDialog = Runnable {
        AlertDialog.Builder(this@KdiPurchaseInformationActivity)
            .setTitle(getString(R.string.purchase_dialog_tittle))
            .setMessage(getString(R.string.purchase_dialog_message_success))
            .setPositiveButton(getString(R.string.OK)) { _: DialogInterface?, _: Int -> finish() }
            .setOnKeyListener { _: DialogInterface?, keyCode: Int, event: KeyEvent ->
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    event.action
                }
                finish()
                false
            }
            .setCancelable(false).show()
    }

    /**
     * Posted for code 200. The positive button opens the FAQ page in an external viewer and
     * finishes, while the negative button only finishes; the dialogs for codes 201, 202, 300 and
     * 402 have the same shape.
     */
    private val systemErrorDialog = Runnable {
        AlertDialog.Builder(this@KdiPurchaseInformationActivity)
            .setTitle(getString(R.string.purchase_dialog_tittle))
            .setMessage(getString(R.string.purchase_dialog_message_system_error))
            .setPositiveButton(getString(R.string.purchase_dialog_btn_title_faq)) { _: DialogInterface?, _: Int ->
                val intent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("http://www.support.example/app/faq.html")
                )
                startActivity(intent)
                finish()
            }
            .setNegativeButton(getString(R.string.OK)) { _: DialogInterface?, _: Int -> finish() }
            .setOnKeyListener { _: DialogInterface?, keyCode: Int, event: KeyEvent ->
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    event.action
                }
                finish()
                false
            }
            .setCancelable(false).show()
    }

    /**
     * Posted for code 201.
     */
    private val serverMaintenanceDialog = Runnable {
        AlertDialog.Builder(this@KdiPurchaseInformationActivity)
            .setTitle(getString(R.string.purchase_dialog_tittle))
            .setMessage(getString(R.string.purchase_dialog_message_server_maintenance))
            .setPositiveButton(getString(R.string.purchase_dialog_btn_title_faq)) { _: DialogInterface?, _: Int ->
                val intent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("http://www.support.example/app/faq.html")
                )
                startActivity(intent)
                finish()
            }
            .setNegativeButton(getString(R.string.OK)) { _: DialogInterface?, _: Int -> finish() }
            .setOnKeyListener { _: DialogInterface?, keyCode: Int, event: KeyEvent ->
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    event.action
                }
                finish()
                false
            }
            .setCancelable(false).show()
    }

    /**
     * Posted for code 202.
     */
    private val serverBusyDialog = Runnable {
        AlertDialog.Builder(this@KdiPurchaseInformationActivity)
            .setTitle(getString(R.string.purchase_dialog_tittle))
            .setMessage(getString(R.string.purchase_dialog_message_server_busy))
            .setPositiveButton(getString(R.string.purchase_dialog_btn_title_faq)) { _: DialogInterface?, _: Int ->
                val intent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("http://www.support.example/app/faq.html")
                )
                startActivity(intent)
                finish()
            }
            .setNegativeButton(getString(R.string.OK)) { _: DialogInterface?, _: Int -> finish() }
            .setOnKeyListener { _: DialogInterface?, keyCode: Int, event: KeyEvent ->
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    event.action
                }
                finish()
                false
            }
            .setCancelable(false).show()
    }

    /**
     * Posted for code 300.
     */
    private val parameterErrorDialog = Runnable {
        AlertDialog.Builder(this@KdiPurchaseInformationActivity)
            .setTitle(getString(R.string.purchase_dialog_tittle))
            .setMessage(getString(R.string.purchase_dialog_message_parameter_error))
            .setPositiveButton(getString(R.string.purchase_dialog_btn_title_faq)) { _: DialogInterface?, _: Int ->
                val intent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("http://www.support.example/app/faq.html")
                )
                startActivity(intent)
                finish()
            }
            .setNegativeButton(getString(R.string.OK)) { _: DialogInterface?, _: Int -> finish() }
            .setOnKeyListener { _: DialogInterface?, keyCode: Int, event: KeyEvent ->
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    event.action
                }
                finish()
                false
            }
            .setCancelable(false).show()
    }

    /**
     * Posted for code 402, after consumption of the pending purchase, if there is one, has been
     * started.
     */
    private val invalidTransactionDialog = Runnable {
        AlertDialog.Builder(this@KdiPurchaseInformationActivity)
            .setTitle(getString(R.string.purchase_dialog_tittle))
            .setMessage(getString(R.string.purchase_dialog_message_invalid_transaction))
            .setPositiveButton(getString(R.string.purchase_dialog_btn_title_faq)) { _: DialogInterface?, _: Int ->
                val intent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("http://www.support.example/app/faq.html")
                )
                startActivity(intent)
                finish()
            }
            .setNegativeButton(getString(R.string.OK)) { _: DialogInterface?, _: Int -> finish() }
            .setOnKeyListener { _: DialogInterface?, keyCode: Int, event: KeyEvent ->
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    event.action
                }
                finish()
                false
            }
            .setCancelable(false).show()
    }

    /**
     * Shown when the product list response has no product ids; it has only a negative button.
     */
    private val noProductDialog = Runnable {
        AlertDialog.Builder(this@KdiPurchaseInformationActivity)
            .setTitle(getString(R.string.dialog_title_no_product))
            .setMessage(getString(R.string.dialog_message_no_product))
            .setNegativeButton(getString(R.string.OK)) { _: DialogInterface?, _: Int -> finish() }
            .setOnKeyListener { _: DialogInterface?, keyCode: Int, event: KeyEvent ->
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    event.action
                }
                finish()
                false
            }
            .setCancelable(false).show()
    }

    /**
     * Always returns null, so callers can cancel and clear currentRequest in one assignment.
     */
    private fun cancelTaskIfRunning(task: HttpTask?): HttpTask? {
        if (isRequestRunning(task)) {
            task!!.cancel()
        }
        return null
    }

    /**
     * Hides the spinner and shows the dialog directly, not through mainHandler; the return value
     * is always true.
     */
    private fun showNetworkErrorDialog(): Boolean {
        setProgressVisibility(View.GONE)
        AlertDialog.Builder(this@KdiPurchaseInformationActivity)
            .setMessage(getString(R.string.dialog_message_network_error))
            .setPositiveButton(getString(R.string.OK)) { _: DialogInterface?, _: Int -> finish() }
            .setOnKeyListener { _: DialogInterface?, keyCode: Int, event: KeyEvent ->
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    event.action
                }
                finish()
                false
            }
            .setCancelable(false).show()
        return true
    }

    /**
     * Shown from onCreate when AppInfo has no serial.
     */
    private fun showNoSerialDialog() {
        AlertDialog.Builder(this@KdiPurchaseInformationActivity)
            .setTitle(getString(R.string.dialog_title_no_serial))
            .setMessage(getString(R.string.dialog_message_no_serial))
            .setPositiveButton(getString(R.string.OK)) { _: DialogInterface?, _: Int -> finish() }
            .setOnKeyListener { _: DialogInterface?, keyCode: Int, event: KeyEvent ->
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    event.action
                }
                finish()
                false
            }
            .setCancelable(false).show()
    }


    /**
     * Only logs; purchase outcomes arrive through PurchaseFinishedListener instead.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Logger.debug(LOG_TAG, "onActivityResult($requestCode,$resultCode,$data)")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_kdi_purchase_information)
        appInfo = (this.application as KdiApplication).appInfo
        currentRequest = null

        purchaseApiClient = (this.application as KdiApplication).purchaseApiClient

        pendingPurchase = null

        (findViewCached(ViewIds.purchase_info_toolbar) as Toolbar).setTitle(getString(R.string.title_item_purchase))
        (findViewCached(ViewIds.purchase_info_toolbar) as Toolbar).setNavigationIcon(R.drawable.arrow_back)
        (findViewCached(ViewIds.purchase_info_toolbar) as Toolbar).setOnClickListener() {
            finish()
        }
        // Without a serial only the dialog appears. Otherwise, a successful setup queries owned
        // purchases and details into inventoryListener, and a failed setup posts the unavailable
        // dialog.
        if (TextUtils.isEmpty(appInfo!!.serial)) {
            showNoSerialDialog()
            setProgressVisibility(View.GONE)
        } else {
            purchaseInfoInitialized = false
            billingWrapper = WrapperBilling(this)
            billingWrapper?.let { it ->
                it.setUp(object : WrapperBilling.SetupListener {
                    override fun onSetupFinished(result: BillingStatus) {
                        Logger.debug(LOG_TAG, "IadWrapper#onIabSetupFinished")
                        if (result.isSuccess()) {
                            // Re-read through getBillingWrapper so that a wrapper already cleared
                            // by onDestroy is not queried.
                            getBillingWrapper()?.let {
                                setProgressVisibility(View.VISIBLE)
                                it.queryProductDetails(inventoryListener)
                            }
                        } else {
                            mainHandler.post(purchaseUnavailableDialog)
                            return
                        }
                    }
                })
                // A single placeholder item with empty title and id fills the list until
                // populatePurchaseList swaps in a new adapter.
                val adapter = PurchaseInfoAdapter(
                    this,
                    listOf(ProductItem("", "")),
                    this,
                    it,
                    purchaseFinishedListener
                )
                val listView = findViewById<ListView>(R.id.purchase_info_main_contents)
                listView.adapter = adapter
                purchaseInfoListView = listView
            }
        }
        // Marks a fresh creation, so onRestoreInstanceState keeps the flag that onCreate set.
        lifecycleState = 0
    }

    /**
     * Stores the bound interface in kdiService for the restart in purchaseRequestCallback; a
     * connection that arrives while finishing is ignored.
     */
    private inner class KdiServiceConnection : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            if (isFinishing) {
                return
            }
            kdiService = IKdiService.Stub.asInterface(service)
        }

        override fun onServiceDisconnected(name: ComponentName) {
            kdiService = null
        }

    }

    /**
     * Disconnects billing and drops the wrapper, so later getBillingWrapper calls return null.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (billingWrapper != null) {
            billingWrapper!!.disconnect()
            billingWrapper = null
        }
    }

    /**
     * Cancels the running HTTP task, if any, and unbinds; onResume binds again because connection
     * is reset to null here.
     */
    override fun onPause() {
        super.onPause()
        cancelPendingRequest()
        if (connection != null) {
            unbindService(connection!!)
            connection = null
            kdiService = null
        }
    }

    override fun onRestart() {
        super.onRestart()
        lifecycleState = 2
    }

    /**
     * Restores the flag only after onRestart has set lifecycleState; otherwise the value from
     * onCreate stays.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        Logger.debug(LOG_TAG, "onRestoreInstanceState() savedInstanceState = $savedInstanceState")
        if (lifecycleState != 0) {
            purchaseInfoInitialized = savedInstanceState.getBoolean(STATE_KEY_INITIALIZED, purchaseInfoInitialized)
        }
    }

    override fun onResume() {
        super.onResume()
        bindKdiService()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        Logger.debug(LOG_TAG, "onSaveInstanceState() outState = $outState")
        outState.putBoolean(STATE_KEY_INITIALIZED, purchaseInfoInitialized)
    }


    /**
     * Sends a GET with the model, the serial and fixed client parameters; naviinfo is "0" when the
     * model is empty and "1" otherwise. No retries are made. Returns false, with the spinner
     * unchanged, if the executor rejects the task.
     */
    private fun requestProductList(): Boolean {
        // Cancel existing request
        currentRequest = cancelTaskIfRunning(currentRequest)
        val purchaseUrl = "https://api.server.example/app/product_list"
        val requestTask =
            RequestLoaders.LoaderHolder.instance.loadGetTask(
                this,
                purchaseUrl,
                productListCallback)
        val model = appInfo!!.model
        val naviInfo: String = if (TextUtils.isEmpty(model)) "0" else "1"

        requestTask.addParam("maker", "06")
        requestTask.addParam("model", encodeParameter(model))
        requestTask.addParam("serial", encodeParameter(appInfo!!.serial))
        requestTask.addParam("os", "2")
        requestTask.addParam("ver", "2")
        requestTask.addParam("naviinfo", naviInfo)
        requestTask.setTimeouts(10000)
        requestTask.setMaxRetries(0)
        currentRequest = requestTask
        try {
            requestTask.execute()
            setProgressVisibility(View.VISIBLE)
            return true
        } catch (e: RejectedExecutionException) {
            Logger.debug(LOG_TAG, e.toString())
        }
        return false
    }

    /**
     * Same parameters as requestProductList, sent to the purchase info endpoint; the spinner is
     * shown before the task starts as well as after.
     */
    private fun requestPurchaseInfo(): Boolean {
        // Show progress bar
        setProgressVisibility(View.VISIBLE)

        // Cancel existing request
        currentRequest = cancelTaskIfRunning(currentRequest)
        val purchaseUrl = "https://api.server.example/app/purchase_info"
        val task =
            RequestLoaders.LoaderHolder.instance.loadGetTask(this, purchaseUrl, purchaseInfoCallback)
        val model = appInfo!!.model
        val naviInfo: String = if (TextUtils.isEmpty(model)) "0" else "1"

        task.addParam("maker", "06")
        task.addParam("model", encodeParameter(model))
        task.addParam("serial", encodeParameter(appInfo!!.serial))
        task.addParam("os", "2")
        task.addParam("ver", "2")
        task.addParam("naviinfo", naviInfo)

        task.setTimeouts(10000)
        task.setMaxRetries(0)
        currentRequest = task
        try {
            task.execute()
            setProgressVisibility(View.VISIBLE)
            return true
        } catch (e: RejectedExecutionException) {
            Logger.debug(LOG_TAG, e.toString())
        }
        return false
    }

    /**
     * POSTs the purchase's original JSON and signature, percent-encoded, together with the device
     * parameters, allowing two retries. pendingPurchase is set only after execute succeeds, so a
     * rejected task leaves the previous value, which handleResultCode uses for code 402.
     */
    internal fun requestPurchaseVerification(purchase: Purchase): Boolean {
        // Cancel existing request
        currentRequest = cancelTaskIfRunning(currentRequest)

        val purchaseUrl = "https://api.server.example/app/purchase"
        val requestTask = RequestLoaders.LoaderHolder.instance.loadPostTask(
            this, purchaseUrl, purchaseRequestCallback)

        val model = appInfo!!.model
        val naviInfo: String = if (TextUtils.isEmpty(model)) "0" else "1"
        requestTask.addParam("maker", "06")
        requestTask.addParam("model", encodeParameter(model))
        requestTask.addParam("serial", encodeParameter(appInfo!!.serial))
        requestTask.addParam("os", "2")
        requestTask.addParam("ver", "2")
        requestTask.addParam("naviinfo", naviInfo)
        requestTask.addParam("purchase_info",
            encodeParameter(purchase.originalJson))
        requestTask.addParam("signature", encodeParameter(purchase.signature))
        requestTask.addHeader("Content-Type", "application/x-www-form-urlencoded")
        requestTask.setTimeouts(10000)
        requestTask.setMaxRetries(2)
        currentRequest = requestTask
        try {
            requestTask.execute()
            setProgressVisibility(View.VISIBLE)
            pendingPurchase = purchase
            return true
        } catch (e: RejectedExecutionException) {
            Logger.debug(LOG_TAG, e.toString())
        }
        return false
    }

    /**
     * Unlike cancelTaskIfRunning, this leaves currentRequest pointing at the cancelled task.
     */
    private fun cancelPendingRequest() {
        if (currentRequest != null) {
            if (currentRequest!!.isRunning) {
                currentRequest!!.cancel()
            }
        }
    }

    private fun isRequestRunning(task: HttpTask?): Boolean {
        return task != null && task.isRunning
    }

    /**
     * Does nothing when already bound. If the service is not running, it is started only when
     * Bluetooth is enabled, as a foreground service from Android O on; with Bluetooth off it
     * returns without binding, so kdiService stays null. The bind uses the interface name as
     * action, limited to this app's package.
     */
    private fun bindKdiService() {
        if (connection != null) {
            return
        }
        if (!ServiceChecker.isServiceRunning(this, KdiServerService::class.java)) {
            if (!KdiApplication.isBluetoothEnabled(applicationContext)) {
                return
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                startService(Intent(this@KdiPurchaseInformationActivity, KdiServerService::class.java))
            } else {
                startForegroundService(
                    Intent(
                        this@KdiPurchaseInformationActivity,
                        KdiServerService::class.java
                    )
                )
            }
        }
        connection = KdiServiceConnection()
        val intent = Intent(IKdiService::class.java.name)
        intent.setPackage("com.renvetro.kdi02")
        bindService(intent, connection!!, Context.BIND_AUTO_CREATE)
    }

    /**
     * Wrapped in runOnUiThread so billing and HTTP callbacks can call it; the base layout, bar and
     * text always change together.
     */
    internal fun setProgressVisibility(visibility: Int) {
        runOnUiThread {
            (findViewCached(ViewIds.purchase_info_progressbar_base) as ConstraintLayout).visibility = visibility
            (findViewCached(ViewIds.purchase_info_progressbar) as ProgressBar).visibility = visibility
            (findViewCached(ViewIds.about_application_progressbar_text) as TextView).visibility = visibility
        }
    }

    /**
     * Code 100 saves the returned token, model and serial through purchaseApiClient and succeeds.
     * The token is replaced by an empty string when either token or model is empty: token "abc"
     * with model "" saves "". Any other code goes through handleResultCode.
     */
    private fun handleServerResponse(
        statusCode : Int,
        token: String?,
        model: String?,
        serial: String?
    ): Boolean {
        // Check result
        if (statusCode == 100) {
            val effectiveToken = if (TextUtils.isEmpty(token)
                || TextUtils.isEmpty(model)) ""
            else
                token
            purchaseApiClient!!.savePurchaseInfo(appInfo!!.model,
                appInfo!!.serial, effectiveToken, model, serial)
            return true
        }
        return handleResultCode(statusCode)
    }

    /**
     * Builds items in the server's product id order and skips ids that billing returned no details
     * for. When either collection is empty it only hides the spinner.
     */
    private fun populatePurchaseList() {
        setProgressVisibility(View.GONE)
        if (productIds != null && productIds!!.isNotEmpty() && productDetailsById.isNotEmpty()) {
            Logger.error(LOG_TAG, "ProductIds " + productIds?.toList().toString())
            val productList = ArrayList<ProductItem>()
            if (productIds != null) {
                for (productId in productIds!!) {
                    if (productDetailsById.containsKey(productId)) {
                        val productDetails = productDetailsById[productId]
                        if (productDetails != null) {
                            var productTitle: String = productDetails.title
                            if (!TextUtils.isEmpty(productTitle)) {
                                // Cuts the title at the first " (", so "Gold (My App)" becomes
                                // "Gold"; a title that starts with " (" gives index 0 and is kept
                                // whole.
                                val openParen = productTitle.indexOf(" (")
                                if (openParen > 0) {
                                    productTitle = productTitle.substring(0, openParen)
                                }
                            }
                            val detailsProductId = productDetails.productId
                            productList.add(
                                ProductItem(productTitle, detailsProductId)
                            )
                            Logger.error(
                                LOG_TAG, "Title="+ "'" + productTitle + "'" +
                                        " Product ID=" + "'" + productDetails.productId + "'"
                            )
                        }
                    }
                }
            }

            // The adapter swap is posted to the UI thread; once billing has been disconnected,
            // nothing is shown.
            if (billingWrapper != null) {
                this.runOnUiThread(
                    ListAdapterRunnable(
                        billingWrapper!!,
                        this,
                        productList
                    )
                )
            }
        }
    }

    /**
     * Returns true for any code below 200 except 101, so 100 passes. Every other code returns
     * false: a dialog is posted for 101, 200, 201, 202, 300, 400, 401 and 402, and nothing at all
     * for unlisted codes such as 250.
     */
    private fun handleResultCode(retCode: Int): Boolean {
        if (retCode < 200 && retCode != 101) {
            return true
        }
        when (retCode) {
            101 -> {
                // no error except already purchased.
                mainHandler.post(alreadyPurchasedDialog)
            }

            200 -> {
                // system error
                mainHandler.post(systemErrorDialog)
            }
            201 -> {
                // server maintenance.
                mainHandler.post(serverMaintenanceDialog)
            }
            202 -> {
                // server busy.
                mainHandler.post(serverBusyDialog)
            }
            300 -> {
                // parameter error.
                mainHandler.post(parameterErrorDialog)
            }
            400 -> {
                // no product id.
                mainHandler.post(noProductIdDialog)
            }
            401 -> {
                // already purchased.
                mainHandler.post(alreadyPurchasedDialog)
            }
            402 -> {
                // invalid transaction: consume the pending purchase
                val wrapper = billingWrapper
                val purchase = pendingPurchase
                if (wrapper != null && purchase != null) {
                    // Resetting the flag makes the purchase-info pass that follows this
                    // consumption request the product list again instead of showing the success
                    // dialog.
                    purchaseInfoInitialized = false
                    wrapper.consume(purchase, consumeListener)
                }
                mainHandler.post(invalidTransactionDialog)
            }
        }
        return false
    }

    /**
     * Null or empty becomes an empty string; anything else is percent-encoded by Uri.encode, so "A
     * B" becomes "A%20B".
     */
    private fun encodeParameter(param: String?): String {
        return if (TextUtils.isEmpty(param)) "" else Uri.encode(param)
    }

    /**
     * Creates the cache on first use and stores each looked-up view by id, so repeated calls skip
     * findViewById; an id whose lookup gave null is looked up again next time.
     */
    fun findViewCached(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache!![id]
        if (view == null) {
            view = findViewById(id)
            viewCache!![id] = view
        }
        return view
    }

    fun getBillingWrapper(): WrapperBilling? {
        return billingWrapper
    }

    /**
     * Read by ListAdapterRunnable to install the populated adapter; it is null until onCreate sets
     * up billing.
     */
    fun getPurchaseInfoListView(): ListView? {
        return purchaseInfoListView
    }
}
