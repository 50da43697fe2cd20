/*
 * Shows a remote terms page in a ScrollCheckWebView and records the user's choice in
 * AppPreferences. Both buttons start disabled: onPageFinished enables Not accept, and Accept waits
 * for the scroll listener, whose callbacks onPageFinished enables only for a load that saw no
 * error. Load errors hide the web view and show a modal dialog, and onResume repeats the load when
 * pendingLoad is set. Back, a toolbar tap, either button and the dialog all end in the host's
 * onDismiss.
 */
package app.license

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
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

import app.settings.AppPreferences
import app.settings.ViewIds
import com.renvetro.kdi02.R
import com.renvetro.kdi02.views.ScrollCheckWebView

class SmartLoopAcceptFragment : Fragment() {

    /**
     * Exit callback the host activity must implement; attachListener throws otherwise.
     */
    interface SmartLoopListener {
        fun onDismiss()
    }

    /**
     * Cleared in onDetach, so calls through it do nothing while detached.
     */
    private var listener: SmartLoopListener? = null
    private var context: Context? = null
    /**
     * Page address set in onViewCreated and reused by onResume for a pending reload.
     */
    private var url: String? = null
    /**
     * Set by the error handlers when a reload is wanted; onResume clears it and loads url once.
     */
    private var pendingLoad = false

    private fun attachListener(context: Context) {
        this.context = context
        if (context is SmartLoopListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement KdiTermsOfServiceListener")
        }
    }

    /**
     * Only state 3 enables Accept; other states leave the button as it is. onPageStarted disables
     * it again for each new load.
     */
    private val scrollListener = object : ScrollCheckWebView.ScrollPositionListener {
        override fun onScrollStateChanged(state: Int) {
            if (state == 3) {
                val acceptButton = view!!.findViewById<Button>(ViewIds.smart_loop_accept_accept_button)
                acceptButton.isEnabled = true
            }
        }
    }

    /**
     * Applies one visibility to the overlay base, spinner and label together.
     */
    private fun showProgress(show: Boolean) {
        val baseView: ViewGroup
        val flag: Int
        if (show) {

            baseView = requireView().findViewById<ConstraintLayout>(ViewIds.smart_loop_accept_progressbar_base)
            flag = View.VISIBLE
        } else {
            baseView = requireView().findViewById<ConstraintLayout>(ViewIds.smart_loop_accept_progressbar_base)
            flag = View.GONE
        }

        baseView.visibility = flag
        requireView().findViewById<ProgressBar>(ViewIds.smart_loop_accept_progressbar).visibility = flag
        requireView().findViewById<TextView>(ViewIds.smart_loop_accept_progressbar_text).visibility = flag
    }

    /**
     * Modal dialog whose OK button and Back key both call onDismiss; setCancelable(false) keeps
     * outside touches from closing it. context!! comes from attachListener, so this must run after
     * onAttach.
     */
    private fun showNetworkErrorDialog(): Boolean {
        AlertDialog.Builder(context!!)
                .setMessage(getString(R.string.dialog_message_network_error))
                .setPositiveButton(getString(R.string.OK), DialogInterface.OnClickListener{ _, _ ->
                    listener?.onDismiss()
                })
                .setOnKeyListener(DialogInterface.OnKeyListener{_, keyCode, event ->
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN) {
                        listener?.onDismiss()
                    }
                    false
                })
                .setCancelable(false)
                .show()
        return true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_kdi_smartloop_accept, container, false)
        return v
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        // Above API 22 this overload returns and the Context overload alone attaches; on older
        // systems attachListener may run from both, which only assigns the same fields again.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            return
        }
        attachListener(activity)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        attachListener(context)
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onResume() {
        super.onResume()

        // The flag is cleared before loading so later resumes do not reload again.
        if (pendingLoad) {
            pendingLoad = false
            if (url != null) {
                view!!.findViewById<ScrollCheckWebView>(ViewIds.smart_loop_accept_web_view).loadUrl(url)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Back going down calls onDismiss and is consumed; the root view is made focusable below
        // so it receives keys.
        view.setOnKeyListener { view, keyCode, keyEvent ->
            val down = keyCode == KeyEvent.KEYCODE_BACK && keyEvent.action == KeyEvent.ACTION_DOWN
            if (down) listener?.onDismiss()
            down
        }
        view.isFocusableInTouchMode = true
        view.requestFocus()

        val toolbarId = ViewIds.smart_loop_accept_toolbar
        requireView().findViewById<Toolbar>(toolbarId).title = getString(R.string.title_smartloop_accept)
        requireView().findViewById<Toolbar>(toolbarId).setNavigationIcon(R.drawable.arrow_back)

        requireView().findViewById<Toolbar>(toolbarId).setOnClickListener {
            listener?.onDismiss()
        }

        // Not accept stores the terms-of-use state as true and leaves; it stays disabled until
        // onPageFinished.
        val notAcceptId = ViewIds.smart_loop_accept_not_accept_button
        requireView().findViewById<Button>(notAcceptId).isEnabled = false
        requireView().findViewById<Button>(notAcceptId).setOnClickListener {
            AppPreferences.setTermsOfUseState(activity, true)
            listener?.onDismiss()
        }

        // Accept stores the license as accepted and leaves; it stays disabled until the scroll
        // listener enables it.
        val acceptId = ViewIds.smart_loop_accept_accept_button
        requireView().findViewById<Button>(acceptId).isEnabled = false
        requireView().findViewById<Button>(acceptId).setOnClickListener {
            AppPreferences.setSmartloopLicense(context, true)
            listener?.onDismiss()
        }

        url = "https://www2.vendor.example/cs/ce/mdvpj/kdi_provision3.htm"
        val browser = view.findViewById<ScrollCheckWebView>(R.id.smart_loop_accept_web_view)
        browser.setScrollPositionListener(scrollListener)
        // hasError carries an error from the error callbacks to the next onPageFinished, which
        // then leaves scroll callbacks off so the scroll listener is not armed for an error page.
        val client = object : WebViewClient() {
            var hasError = false

            override fun onPageFinished(view: WebView, url: String) {
                showProgress(false)
                requireView().findViewById<Button>(ViewIds.smart_loop_accept_not_accept_button).isEnabled = true
                if (!hasError) (view as ScrollCheckWebView).enableScrollCallbacks()
                // Reset after use so the next load starts without the error mark.
                hasError = false
            }

            // Each load starts with the overlay shown and both buttons disabled, so Accept must be
            // enabled again by the scroll listener.
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                showProgress(true)
                requireView().findViewById<Button>(ViewIds.smart_loop_accept_accept_button).isEnabled = false
                requireView().findViewById<Button>(ViewIds.smart_loop_accept_not_accept_button).isEnabled = false
            }

            override fun onReceivedError(view: WebView, errorCode: Int, description: String,
                                         failingUrl: String) {
                super.onReceivedError(view, errorCode, description, failingUrl)
                // On API 23 and above this overload returns at once and the WebResourceRequest
                // overload handles errors.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    return
                }
                // Any code other than 200 hides the web view and the overlay, shows the dialog and
                // marks the load as failed.
                if (errorCode != 200) {
                    view.visibility = View.INVISIBLE
                    showProgress(false)
                    val retval = showNetworkErrorDialog()
                    if (!retval) pendingLoad = true
                    hasError = true
                }
            }

            //API23以降
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error:WebResourceError) {
                // Used on API 23 and above; hides the web view, shows the dialog and marks the
                // load failed for onPageFinished.
                super.onReceivedError(view, request, error)
                view.visibility = View.INVISIBLE
                val retval = showNetworkErrorDialog()
                showProgress(false)
                if (!retval) pendingLoad = true
                hasError = true
            }

        }
            // The client is attached before loadUrl so onPageStarted and the error callbacks see
            // the first load.
            pendingLoad = false
            browser.webViewClient = client
            if (url != null) {
                browser.loadUrl(url)
        }
    }
}
