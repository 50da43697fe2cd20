package com.renvetro.wrapperbillinglibrary;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import app.billing.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import app.billing.ProductParams;
import app.billing.PurchasesUpdateListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import billing.BillingException;
import app.billing.BillingStatus;

import logging.LogConfig;
import logging.Logger;

/**
 * Wrapper for billing service.
 *
 * @property appContext application context.
 * @property purchaseListener instance of app purchase listener.
 */
public final class WrapperBilling {
    /**
     * Companion.
     *
     * @constructor Create empty Companion.
     */
    public static final class Companion {
        private Companion() {
        }

        /**
         * Enables or disables logging.
         *
         * @param isEnabled flag to enable logging.
         *                  `true`: enable logging
         *                  `false`: disable logging
         */
        public final void setLoggingEnabled(final boolean isEnabled) {
            // Enabling goes through LogConfig, but disabling only clears the Logger output, so
            // re-enabling relies on LogConfig to restore an output.
            if (isEnabled) {
                LogConfig.enable();
            } else {
                Logger.setOutput(null);
            }
        }
    }

    /**
     * Consume listener.
     *
     * @constructor Create empty Consume listener.
     */
    public interface ConsumeListener {
        /**
         * On consume.
         *
         * @param status billing status.
         * @param purchaseToken purchase token of purchased item.
         */
        void onConsume(
                BillingStatus status,
                String purchaseToken);
    }

    /**
     * Product details listener.
     *
     * @constructor Create empty Product details listener.
     */
    public interface ProductDetailsListener {
        /**
         * On product details.
         *
         * @param status billing status.
         * @param productCatalog catalog having all information regarding products.
         */
        void onProductDetails(
                BillingStatus status,
                ProductCatalog productCatalog);
    }

    /**
     * Purchase listener.
     *
     * @constructor Create empty Purchase listener.
     */
    public interface PurchaseListener {
        /**
         * On purchase.
         *
         * @param status billing status.
         * @param purchase purchased item.
         */
        void onPurchase(
                BillingStatus status,
                Purchase purchase);
    }

    /**
     * Purchases listener.
     *
     * @constructor Create empty Purchases listener.
     */
    public interface PurchasesListener {
        /**
         * On purchases.
         *
         * @param status billing status.
         * @param purchase list of purchases.
         */
        void onPurchases(
                BillingStatus status,
                List<? extends Purchase> purchase);
    }

    /**
     * Setup listener.
     *
     * @constructor Create empty Setup listener.
     */
    public interface SetupListener {
        /**
         * On setup finished.
         *
         * @param status billing status.
         */
        void onSetupFinished(BillingStatus status);
    }

    /**
     * Google play billing library wrapper.
     *
     * @property listener listener.
     */
    public final class GooglePlayBillingLibraryWrapper
            implements androidx.lifecycle.LifecycleObserver, PurchasesUpdateListener {

        private final String tag;
        private BillingClient billingClient;
        private MutableLiveData<Map<String, ProductDetails>> productDetailsLiveData;

        private final SetupListener listener;

        /**
         * Instantiate google play billing library wrapper.
         *
         * @param listener listener to be called when setup finished.
         */
        public GooglePlayBillingLibraryWrapper(
                final SetupListener listener) {
            this.listener = listener;
            // This tag marks every log line written by this wrapper and by its callbacks.
            this.tag = GooglePlayBillingLibraryWrapper.class
                    .getSimpleName();

            final Context context = WrapperBilling.this.appContext;

            // Without a context no client is built and no connection is started, so the setup
            // listener is never called.
            if (context != null) {
                // setListener(this) sends every purchase update from the client to
                // onPurchasesUpdated of this wrapper.
                this.billingClient = BillingClient
                        .newBuilder(context)
                        .enablePendingPurchases()
                        .setListener(this)
                        .build();

                // The connection is asynchronous; its result arrives in onBillingSetupFinished on
                // a later callback.
                this.billingClient.startConnection(
                        new BillingClientStateListener() {
                            @Override
                            public void onBillingServiceDisconnected() {
                                // A disconnect is only logged: the setUp flag keeps its value and
                                // no reconnect is started here.
                                Logger.debug(tag,
                                        "onBillingServiceDisconnected() called");
                            }

                            @Override
                            public void onBillingSetupFinished(
                                    @NonNull final BillingResult billingResult) {
                                Logger.debug(
                                        tag,
                                        "onBillingSetupFinished: "
                                                + "billingResult={" + billingResult + "}");

                                try {
                                    // Nothing here throws RemoteException; this guard keeps the handler legal.
                                    if (false) {
                                        throw (RemoteException) null;
                                    }
                                    // connecting is cleared for every result, whether or not setup
                                    // succeeded.
                                    connecting = false;

                                    // Response code 0 is the billing library's OK. Only then is
                                    // setUp set; for any other code the setup listener is told
                                    // that code.
                                    if (billingResult.getResponseCode() == 0) {
                                        WrapperBilling.this.setSetUp(true);

                                        final SetupListener listener =
                                                getListener();

                                        if (listener != null) {
                                            listener.onSetupFinished(
                                                    new BillingStatus(0));
                                        }
                                    } else if (getListener() != null) {
                                        getListener().onSetupFinished(
                                                new BillingStatus(billingResult.getResponseCode()));
                                    }
                                } catch (final RemoteException rex) {
                                    final SetupListener listener =
                                            getListener();

                                    if (listener != null) {
                                        listener.onSetupFinished(
                                                new BillingStatus(3));
                                    }
                                }
                            }
                        });
            }

            // The LiveData holds no map until a product details query succeeds, so
            // launchBillingFlow launches nothing before that.
            this.productDetailsLiveData = new MutableLiveData<>();
        }

        public final MutableLiveData<Map<String, ProductDetails>>
        getProductDetailsLiveData() {
            return this.productDetailsLiveData;
        }

        /**
         * Get listener.
         *
         * @return current listener.
         */
        public final SetupListener getListener() {
            return this.listener;
        }

        /**
         * onPurchasesUpdated
         *
         * @param billingResult billing result.
         * @param purchases purchases.
         */
        @Override
        public void onPurchasesUpdated(
                @NonNull final BillingResult billingResult,
                @Nullable final List<Purchase> purchases) {
            final int billingResponse = billingResult.getResponseCode();

            Logger.debug(this.tag, "onPurchasesUpdated: "
                    + "billingResult={" + billingResult + "}");

            // The operation slot is released first, for every response code, including codes
            // without a case.
            endOperation();

            switch (billingResponse) {
                case 0:
                    // On OK only the first purchase in the list reaches the listener; any further
                    // purchases in the same update are not reported.
                    if (purchases != null) {
                        final Purchase purchaseItem =
                                purchases.get(0);

                        notifyListener(
                                purchaseListener,
                                0,
                                purchaseItem);
                    } else {
                        // OK with no purchase list is reported as -1002 with a null purchase.
                        notifyListener(
                                purchaseListener,
                                -1002,
                                null);
                    }

                    break;

                // Code 1 is the library's USER_CANCELED; it is reported to the listener as -1005.
                case 1:
                    Logger.info(this.tag,
                            "onPurchasesUpdated: User canceled the purchase");

                    notifyListener(
                            purchaseListener,
                            -1005,
                            null);

                    break;

                case 5:
                    Logger.error(this.tag,
                            "onPurchasesUpdated: Developer error means"
                                    + " that Google Play does not recognize"
                                    + " the configuration. If you are just"
                                    + " getting started,"
                                    + " make sure you have configured the"
                                    + " application correctly in the Google"
                                    + " Play Console."
                                    + " The SKU product ID must match and"
                                    + " the APK you are using must be signed"
                                    + " with release keys.");

                    // For the library's DEVELOPER_ERROR (5) the raw code is passed to the
                    // listener.
                    notifyListener(
                            purchaseListener,
                            billingResponse,
                            null);

                    break;

                // Code 7 is the library's ITEM_ALREADY_OWNED; it is logged and, like codes without a
                // case, passed to the listener as the raw code.
                case 7:
                    Logger.info(this.tag, "onPurchasesUpdated:"
                            + " The user already owns this item");

                default:
                    notifyListener(
                            purchaseListener,
                            billingResponse,
                            null);
            }
        }

        /**
         * Consume the purchase with the given token.
         *
         * @param purchaseToken purchase token of purchased item.
         * @param listener listener to be called with the consume result.
         */
        public final void
        consumePurchase(
                @NonNull final String purchaseToken,
                @Nullable final ConsumeListener listener) {
            // The result arrives asynchronously through ConsumeResponseAdapter; a null listener
            // means the result is dropped.
            final ConsumeParams consumeParams =
                    ConsumeParams
                            .newBuilder()
                            .setPurchaseToken(purchaseToken)
                            .build();

            final BillingClient client =
                    this.billingClient;

            final ConsumeResponseListener responseListener = new ConsumeResponseAdapter(listener);
            client.consumeAsync(consumeParams, responseListener);
        }

        /**
         * Launch billing flow for a product whose details were queried.
         *
         * @param productId product id to be purchased.
         * @param activity activity.
         * @return `true` if the billing flow was launched.
         */
        public final boolean
        launchBillingFlow(
                @NonNull final String productId,
                @NonNull final Activity activity) {
            // Only products from the latest successful queryProductDetails can be bought. An
            // unknown id, or no query yet, launches nothing and returns false.
            final Map<String, ProductDetails> productMap =
                    this.productDetailsLiveData.getValue();

            if (productMap != null) {
                final ProductDetails productDetails =
                        productMap.get(productId);

                if (productDetails != null) {
                    final List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                            Collections
                                    .singletonList(BillingFlowParams.ProductDetailsParams
                                            .newBuilder().setProductDetails(productDetails).build());

                    final BillingFlowParams billingFlowParams =
                            BillingFlowParams
                                    .newBuilder()
                                    .setProductDetailsParamsList(productDetailsParamsList)
                                    .build();

                    final BillingClient client =
                            this.billingClient;

                    // The returned result is not used here; the outcome of the purchase arrives
                    // through onPurchasesUpdated.
                    client.launchBillingFlow(activity, billingFlowParams);
                    return true;
                }
            }
            return false;
        }

        /**
         * Query details of the given products.
         *
         * @param productList products to be queried.
         * @param listener listener to be called with the product catalog.
         */
        public final void queryProductDetails(
                @NonNull final List<? extends QueryProductDetailsParams.Product> productList,
                @Nullable final ProductDetailsListener listener) {
            // The raw List cast passes the wildcard-typed list to the builder, which takes a list
            // of Product.
            final QueryProductDetailsParams queryProductDetailsParams =
                    QueryProductDetailsParams
                            .newBuilder()
                            .setProductList((List) productList)
                            .build();
            final BillingClient client = this.billingClient;

            client.queryProductDetailsAsync(queryProductDetailsParams,
                    new app.billing.ProductDetailsListener() {
                        @Override
                        public final void onProductDetailsResponse(@NonNull final BillingResult billingResult,
                                                                   @NonNull final List<ProductDetails> productDetailsList) {
                            final int billingResponse = billingResult.getResponseCode();

                            // For these codes the listener gets the code and a null catalog, after
                            // the switch. The unexpected codes are logged as errors, and the service
                            // and availability codes only at debug level.
                            switch(billingResponse) {
                                case -2:
                                case 1:
                                case 7:
                                case 8:
                                    Logger.error(tag, "onProductDetailsResponse(response codes are not expected.): billingResult={" + billingResult + "}");
                                    break;

                                case -1:
                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                case 6:
                                    Logger.debug(tag, "onProductDetailsResponse: billingResult={" + billingResult + "}");
                                    break;

                                case 0:
                                    Logger.debug(tag, "onProductDetailsResponse: billingResult={" + billingResult + "}");
                                    final ProductCatalog productCatalog = new ProductCatalog();
                                    // This replaces the LiveData instance. Observers on the
                                    // previous instance get no further values, so callers must
                                    // fetch it again through getProductDetailsLiveData.
                                    WrapperBilling.GooglePlayBillingLibraryWrapper.this.setProductDetailsLiveData(new MutableLiveData<>());
                                    // LinkedHashMap keeps the order of the response. A repeated
                                    // product id overwrites the earlier entry.
                                    final Map<String, ProductDetails> productDetailsMap = new LinkedHashMap<>();
                                    int index = 0;
                                    Iterator catalogIterator = productDetailsList.iterator();

                                    while(catalogIterator.hasNext()) {
                                        final Object item = catalogIterator.next();
                                        final int i = index++;

                                        final ProductDetails details = (ProductDetails)item;
                                        String productId = details.getProductId();
                                        productDetailsMap.put(productId, details);
                                        productCatalog.addProductDetails(details);
                                        Logger.debug(tag, "[" + i + "] " + details);
                                    }

                                    WrapperBilling.GooglePlayBillingLibraryWrapper.this.getProductDetailsLiveData().setValue(productDetailsMap);
                                    final ProductDetailsListener productDetailsListener = listener;
                                    if (productDetailsListener != null) {
                                        // The status here is always 0, because this code runs only
                                        // in the OK case.
                                        productDetailsListener.onProductDetails(new BillingStatus(billingResponse), productCatalog);
                                    }

                                default:
                            }
                            // Every code but OK, also one without a case, is passed on with no catalog.
                            if (billingResponse != 0 && listener != null) {
                                listener.onProductDetails(new BillingStatus(billingResponse), null);
                            }
                        }
            });
        }

        /**
         * Query purchased in-app items.
         *
         * @param listener listener to be called with the purchases.
         */
        public final void
        queryPurchases(
                @Nullable final PurchasesListener listener) {
            // Only in-app products are queried; subscriptions are not returned.
            final ProductParams queryPurchasesParams = ProductParams
                    .newBuilder()
                    .setProductType("inapp")
                    .build();

            final BillingClient client =
                    this.billingClient;

            client.queryPurchasesAsync(queryPurchasesParams, new PurchasesResponseListener() {
                @Override
                public final void onQueryPurchasesResponse(
                        @NonNull final BillingResult billingResult,
                        @NonNull final List<Purchase> purchases) {
                    Logger.debug(tag,
                            "onQueryPurchasesResponse: billingResult={"
                                    + billingResult + "}");

                    final PurchasesListener purchasesListener = listener;

                    if (purchasesListener != null) {
                        // The raw response code and the list are passed on as they are, also for
                        // codes other than OK.
                        purchasesListener.onPurchases(
                                new BillingStatus(
                                        billingResult.getResponseCode()),
                                purchases);
                    }
                }
            });
        }

        public final void setProductDetailsLiveData(@NonNull MutableLiveData<Map<String, ProductDetails>> productDetailsLiveData) {
            this.productDetailsLiveData = productDetailsLiveData;
        }

    }

    /**
     * Consume response adapter.
     *
     * @property listener
     * @constructor Create empty Consume adapter.
     */
    private final class ConsumeResponseAdapter
            implements ConsumeResponseListener {

        /*package*/ final ConsumeListener listener;

        /*package*/ ConsumeResponseAdapter(
                final ConsumeListener listener) {
            super();
            this.listener = listener;
        }

        /**
         * Forward the consume result to the listener.
         *
         * @param billingResult billing result.
         * @param purchaseToken purchase token of consumed item.
         */
        @Override
        public final void
        onConsumeResponse(@NonNull final BillingResult billingResult,
                          @NonNull final String purchaseToken) {
            final ConsumeListener listener = this.listener;

            // With a null listener the consume result is dropped.
            if (listener != null) {
                listener.onConsume(
                        new BillingStatus(
                                billingResult.getResponseCode()),
                        purchaseToken);
            }
        }

    }


    /**
     * Consume purchased items.
     *
     * @param purchases purchased items.
     * @param listener listener passed on for each item.
     */
    private void consumePurchases(
            final List<? extends Purchase> purchases, final ConsumeListener listener) {
        // This throws IllegalStateException if another operation holds the slot. The slot is freed
        // right after the loop, before any asynchronous consume result arrives.
        startOperation(consumeName);

        for (
                final Purchase itemInfo: purchases) {
            try {
                // If one item fails, for example because its token is empty, that item is skipped
                // and its listener is not told.
                consumeSinglePurchase(itemInfo, listener);
            } catch (final BillingException bsex) {
                // skip this item and continue with the next one
            }
        }

        endOperation();
    }

    /**
     * End operation.
     */
    private void endOperation(){
        // The slot goes back to the idle name, so a later start may proceed.
        currentOperation = idleOperation;
        asyncInProgress = false;
    }

    /**
     * Notify listener.
     *
     * @param responseType response type.
     * @param purchaseItem purchased item.
     */
    private void notifyListener(
            final PurchaseListener listener, final int responseType, final Purchase purchaseItem) {
        if (listener != null) {
            listener.onPurchase(new BillingStatus(responseType), purchaseItem);
        }
    }

    /**
     * Start operation.
     *
     * @param name operation name.
     */
    private void startOperation(final String name) {
        // Only one operation runs at a time. The slot taken by launchPurchaseFlow is released in
        // onPurchasesUpdated, or at once if nothing is launched, and while it is held every further
        // start throws.
        if (asyncInProgress) {
            throw new IllegalStateException("Can't start async operation"
                    + " (" + name + ") because"
                    + " another async operation("
                    + currentOperation + ")"
                    + " is in progress.");
        }
        currentOperation = name;
        asyncInProgress = true;
    }

    // operations
    /**
     * Idle state.
     */
    private final String idleOperation = "";
    /**
     * Operation name of `Launch purchase flow`.
     */
    private final String launchPurchaseFlowName = "launchPurchaseFlow";
    /**
     * Operation name of `Consume`.
     */
    private final String consumeName = "consume";
    /**
     * Application context.
     */
    private final Context appContext;
    /**
     * Instance of GooglePlayBillingLibraryWrapper
     */
    private GooglePlayBillingLibraryWrapper billingWrapper;

    /**
     * Flag to see connection progressing.
     */
    private boolean connecting = false;

    /**
     * Flag to see whether connection is set up or not.
     */
    private boolean setUp = false;

    /**
     * Current running operation. Idle when operation ends.
     */
    private String currentOperation;

    /**
     * Flag to see async operation.
     * No other operation can be started during async
     * operation. The value is false when there are no ongoing operations.
     *
     * @see currentOperation.
     */
    private boolean asyncInProgress = false;

    /**
     * This is set on each purchase launch, read in onPurchasesUpdated and cleared by disconnect.
     */
    private PurchaseListener purchaseListener;

    /**
     * Instantiate wrapper billing.
     *
     * @param context context.
     */
    public WrapperBilling(final Context context) {
        super();
        this.currentOperation = this.idleOperation;
        // Only the application context is kept, so a passed Activity is not held by the wrapper.
        this.appContext = context.getApplicationContext();
    }

    /**
     * Consume single purchase.
     *
     * @param consumeListener listener.
     * @param itemInfo purchase information.
     */
    private void consumeSinglePurchase(
            final Purchase itemInfo, final ConsumeListener consumeListener)
            throws BillingException {
        try {
            // Nothing here throws RemoteException; this guard keeps the handler legal.
            if (false) {
                throw (RemoteException) null;
            }
            final String token = itemInfo.getPurchaseToken();

            // A null or empty token fails with -1007, which consumePurchases catches so that it
            // can continue with the next item.
            if (TextUtils.isEmpty(token)) {
                throw new BillingException(-1007);
            }

            final GooglePlayBillingLibraryWrapper billingWrapper = WrapperBilling.this.billingWrapper;
            // Without a wrapper, that is before setUp, nothing is consumed and the listener is not
            // called.
            if (billingWrapper != null) {
                billingWrapper.consumePurchase(token, consumeListener);
            }
        } catch (final RemoteException rex) {
            throw new BillingException(-1001);
        }
    }

    /**
     * End the billing client's connection, mark wrapper as not set up and drop the purchase listener.
     */
    public final void disconnect() {
        // The connection is ended, so a purchase flow still running gets no result: its slot is
        // released here. setUp may be called again afterwards and builds a new client.
        if (this.billingWrapper != null && this.billingWrapper.billingClient != null) {
            this.billingWrapper.billingClient.endConnection();
        }
        endOperation();
        this.setUp = false;
        this.purchaseListener = null;
        return;
    }

    /**
     * Consume purchased item.
     *
     * @param itemInfo purchased item info.
     * @param consumeListener listener to be called on success or error.
     */
    public final void consume(
            final Purchase itemInfo, final ConsumeListener consumeListener) {

        // A single item goes through the list path so that it shares the operation bookkeeping.
        List<Purchase> purchases = new ArrayList<>();

        purchases.add(itemInfo);
        consumePurchases(purchases, consumeListener);
        return;
    }

    /**
     * Launch purchase flow.
     *
     * @param activity activity.
     * @param productId product id to be purchased.
     * @param purchaseListener listener to be called on success or error.
     */
    public final void launchPurchaseFlow(
            final Activity activity,
            final String productId, final PurchaseListener purchaseListener) {
        // This throws if another operation is running; the slot stays held until
        // onPurchasesUpdated, unless nothing is launched.
        startOperation(this.launchPurchaseFlowName);
        int responseCode = -1001;

        try {
            // Nothing here throws these exceptions; these guards keep the handlers legal.
            if (false) {
                throw (IntentSender.SendIntentException) null;
            }
            if (false) {
                throw (RemoteException) null;
            }
            // The listener is stored before launching so that onPurchasesUpdated can reach it.
            this.purchaseListener = purchaseListener;
            // With a null product id, no wrapper or a product not queried, nothing is launched; the
            // slot is released and the listener gets -1001.
            if (productId != null) {
                final GooglePlayBillingLibraryWrapper
                        billingWrapper = this.billingWrapper;
                if (billingWrapper != null && billingWrapper.launchBillingFlow(
                            productId, activity)) {
                    return;
                }
            }
        } catch (IntentSender.SendIntentException isex) {
            responseCode = -1004;
            // fall through
        } catch (RemoteException rex) {
        }

        endOperation();
        // The failure is told later on the main looper, as billing results are, so a caller that
        // shows progress after this call sees it end.
        final int failureCode = responseCode;
        new Handler(Looper.getMainLooper()).post(() -> notifyListener(purchaseListener, failureCode, null));
    }

    /**
     * @param listener listener be called when query productdetails finished.
     */
    public final void queryProductDetails(
            final ProductDetailsListener listener) {
        // With a null list no query is made; the listener gets status 0 and a null catalog.
        queryProductDetailsList(null, listener);
    }

    /**
     * Query product details.
     *
     * @param listener listener be called when query productdetails finished.
     */
    public final void queryProductDetailsList(
            final List<? extends QueryProductDetailsParams.Product> productList,
            final ProductDetailsListener listener) {

        // Callers must handle a null catalog, because a null list reports success without any
        // data.
        if (productList == null && listener != null) {
            listener.onProductDetails(new BillingStatus(0), null);
        }

        if (productList != null) {

            final GooglePlayBillingLibraryWrapper
                    billingWrapper = this.billingWrapper;

            if (billingWrapper != null) {
                billingWrapper
                        .queryProductDetails(productList, listener);
            }
        }
    }

    /**
     * Query purchased items.
     *
     * @param listener be called when purchased items query finished.
     */
    public final void queryPurchases(final PurchasesListener listener) {

        final GooglePlayBillingLibraryWrapper
                billingWrapper = this.billingWrapper;

        if (billingWrapper != null) {
            billingWrapper.queryPurchases(listener);
        }
    }

    /**
     * Set up wrapper billing.
     *
     * @param listener listener to be called when setup finished.
     */
    public final void setUp(final SetupListener listener) {
        // setUp becomes true only after a successful connection. A second call before that does
        // not throw and replaces the wrapper.
        if (this.setUp) {
            throw new IllegalStateException(
                    "IAB wrapper is already set up.");
        }

        billingWrapper =
                new GooglePlayBillingLibraryWrapper(listener);
    }

    /**
     * Set setup flag.
     *
     * @param flag `true`: setup is finished.
     *             `false`: otherwise.
     */
    public final void setSetUp(final boolean flag) {
        // The connection callback calls this with true when setup returns OK.
        setUp = flag;
    }

    public static final Companion Companion = new Companion();
}
