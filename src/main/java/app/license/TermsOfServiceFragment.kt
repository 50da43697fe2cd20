/*
 * Shows the terms-of-use page in a scroll-tracking web view and tells the host activity when the
 * user is done with it. In accept mode the accept button starts disabled and is enabled by a
 * scroll-state callback. Clicking it records acceptance in AppPreferences and then dismisses. In
 * view-only mode the button is hidden and the toolbar dismisses instead. The host must implement
 * TermsOfServiceListener, which is checked on attach and cleared on detach, while a WebViewClient
 * tracks loading and main-page errors and offers a retry or dismiss dialog.
 */
package app.license

import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.renvetro.kdi02.R
import com.renvetro.kdi02.views.ScrollCheckWebView
import app.settings.AppPreferences
import app.settings.ViewIds

class TermsOfServiceFragment : Fragment() {

    /**
     * Set by attachListener and nulled in onDetach, so every call goes through ?. and does nothing
     * after detach.
     */
    private var listener: TermsOfServiceListener? = null
    /**
     * Read from the arguments in onCreate; it stays false when there are no arguments, which gives
     * accept mode.
     */
    private var viewOnly: Boolean = false
    private var webView: ScrollCheckWebView? = null
    /**
     * When set, onResume loads currentUrl once and clears the flag.
     */
    private var urlLoadPending = false
    /**
     * Shadows the Fragment's own context with the value given to attachListener; showRetryDialog
     * uses it with !!, so a dialog needs a prior attach.
     */
    private var context: Context? = null
    private var currentUrl = policyUrl

    companion object {

        private const val policyFileName = "kdi_use_policy2.htm"

        private const val policyUrl = "http://terms.example/policy/$policyFileName"

        fun newInstance(viewOnly: Boolean): TermsOfServiceFragment {
            val fragment = TermsOfServiceFragment()
            val args = Bundle()
            // onCreate reads viewOnly back with this same key, so the two strings must match.
            args.putBoolean("arg_terms_of_service_state", viewOnly)
            fragment.arguments = args
            return fragment
        }
    }

    interface TermsOfServiceListener {
        fun onDismiss()
    }

    /**
     * Throws when the host lacks TermsOfServiceListener, so a host without the interface fails at
     * attach instead of later.
     */
    private fun attachListener(context: Context) {
        this.context = context
        if (context is TermsOfServiceListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement KdiTermsOfServiceListener")
        }
    }

    /**
     * The base, spinner and label always share one visibility, VISIBLE or GONE; requireView throws
     * if the fragment has no view.
     */
    private fun showProgress(show: Boolean) {
        val visibility = if (show) View.VISIBLE else View.GONE
        requireView().findViewById<ConstraintLayout>(ViewIds.terms_of_service_progressbar_base).visibility = visibility
        requireView().findViewById<ProgressBar>(ViewIds.terms_of_service_progressbar).visibility = visibility
        requireView().findViewById<TextView>(ViewIds.terms_of_service_progressbar_text).visibility = visibility
    }

    /**
     * The dialog cannot be cancelled, so the user must press its button. In view-only mode it
     * reads OK and dismisses; otherwise it reads Retry and reloads the page, whose onPageStarted
     * shows the progress again.
     */
    private fun showRetryDialog() {
        var positiveButtonText = getString(R.string.Retry)
        if (viewOnly) {
            positiveButtonText = getString(R.string.OK)
        }

        AlertDialog.Builder(context!!)
            .setMessage(getString(R.string.dialog_message_network_error))
            .setPositiveButton(positiveButtonText, DialogInterface.OnClickListener { dialogInterface, which ->
                if (viewOnly) listener?.onDismiss() else webView?.reload()
            })
            .setOnKeyListener(DialogInterface.OnKeyListener { iFace, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.action == KeyEvent.ACTION_DOWN) {
                    }
                }
                listener?.onDismiss()
                false
            })
            .setCancelable(false)
            .show()
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        // On API 22 and below this older overload also attaches; attachListener only overwrites
        // the same two fields, so running it from both overloads leaves the same state.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            attachListener(activity)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        attachListener(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            viewOnly = it.getBoolean("arg_terms_of_service_state")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_kdi_terms_of_service, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onResume() {
        super.onResume()
        // onViewCreated clears this flag before its own load, so this branch loads only if the
        // flag is set again after the view exists.
        if (urlLoadPending) {
            urlLoadPending = false
            webView!!.loadUrl(currentUrl)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // handled is true only for the back key's down action, so the matching up action and all
        // other keys are reported as unhandled.
        view.setOnKeyListener { v, keyCode, event ->
            var handled = false
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.action == KeyEvent.ACTION_DOWN) {
                    handled = true
                }
            }
            listener?.onDismiss()
            return@setOnKeyListener handled
        }
        // The root view must be focusable and focused to receive the key events above.
        view.isFocusableInTouchMode = true
        view.requestFocus()
        val toolbar = view.findViewById<Toolbar>(ViewIds.terms_of_service_toolbar)
        toolbar.title = getString(R.string.title_terms_of_use)

        if (viewOnly) {
            view.findViewById<Button>(ViewIds.terms_of_service_button).visibility = View.GONE
            // The whole toolbar, not just the navigation icon, takes the click that dismisses.
            toolbar.setNavigationIcon(R.drawable.arrow_back)
            toolbar.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    listener?.onDismiss()
                }
            })
        } else {
            view.findViewById<Button>(ViewIds.terms_of_service_button).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Acceptance is stored before dismissing, so the host can read the stored
                    // state when onDismiss runs.
                    AppPreferences.setTermsOfUseState(getContext(), true)
                    listener?.onDismiss()
                }
            })
            // The button stays disabled until scrollListener receives state 3. onPageFinished
            // calls enableScrollCallbacks only when the load had no error.
            view.findViewById<Button>(ViewIds.terms_of_service_button).isEnabled = false
        }

        webView = view.findViewById<View>(R.id.terms_of_service_web_view) as ScrollCheckWebView
        view.findViewById<ScrollCheckWebView>(ViewIds.terms_of_service_web_view).setScrollPositionListener(scrollListener)
        view.findViewById<ScrollCheckWebView>(ViewIds.terms_of_service_web_view).setBackgroundColor(Color.BLACK)
        val webViewClient = object : WebViewClient() {

            // Either error callback sets this flag, and onPageFinished reads it and then resets
            // it. One failed load therefore does not hide the next one, such as a successful
            // retry.
            private var pageError = false

            override fun onPageFinished(view: WebView, url: String) {
                showProgress(false)
                if (!pageError) {
                    (view as ScrollCheckWebView).enableScrollCallbacks()
                }
                view.visibility = if (pageError) View.INVISIBLE else View.VISIBLE
                pageError = false
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                showProgress(true)
            }

            @Suppress("deprecation")
            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                super.onReceivedError(view, errorCode, description, failingUrl)
                showProgress(false)
                // From API 23 on, this legacy callback only hides the progress. Marking the error
                // and showing the dialog are left to the request-based overload, so one failure is
                // handled once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    return
                }
                // Any error code other than 200 counts as a failure.
                if (errorCode != 200) {
                    pageError = true
                    view.visibility = View.INVISIBLE
                    showRetryDialog()
                }
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                super.onReceivedError(view, request, error)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Only main-frame failures hide the page; a failing subresource such as an
                    // image leaves it visible.
                    if (request.isForMainFrame) {
                        showProgress(false)
                        pageError = true
                        view.visibility = View.INVISIBLE
                        showRetryDialog()
                    }
                }
            }

            override fun onScaleChanged(view: WebView, oldScale: Float, newScale: Float) {
                super.onScaleChanged(view, oldScale, newScale)
                webView!!.setWebViewContentsScale(newScale)
            }
        }
        webView!!.setWebViewClient(webViewClient)
        // The flag is cleared because the page is loaded right here, which keeps onResume from
        // loading it a second time.
        urlLoadPending = false
        webView!!.loadUrl(currentUrl)
    }

    private val scrollListener = object : ScrollCheckWebView.ScrollPositionListener {
        override fun onScrollStateChanged(newState: Int) {
            // Only a state value of 3 enables the button; other values leave it unchanged, and
            // nothing here disables it again.
            if (newState == 3) {
                val v = requireView().findViewById<Button>(ViewIds.terms_of_service_button)
                v.isEnabled = true
            }
        }
    }
}
