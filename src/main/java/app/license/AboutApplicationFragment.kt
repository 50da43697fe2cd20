/*
 * Fetches a text over HTTP when the fragment resumes and shows it in a message view, with a
 * progress overlay while the request runs and a modal error dialog when it fails or cannot start.
 * An integer state ties the lifecycle to the request: onViewCreated sets S_INITIALIZE, onResume
 * starts loadAboutText only from S_INITIALIZE or S_ERROR and moves to S_LOADING, and the callback
 * moves it on when the result arrives. Back presses, toolbar taps and the dialog's OK button all
 * end in the host's onAboutDismiss, reached through the listener captured in onAttach.
 */
package app.license

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import app.common.Logger
import app.settings.ViewIds
import com.renvetro.kdi02.R
import net.jalvovia.HttpGetTask
import net.rentarex.HttpTask
import net.rentarex.ResultCallback
import net.rentarex.TaskFactory

import java.io.IOException
import java.net.HttpURLConnection
import java.nio.charset.StandardCharsets
import java.util.concurrent.RejectedExecutionException

/**
 * Shows text fetched over HTTP. The host must implement AboutApplicationListener, or attaching throws.
 */
class AboutApplicationFragment : Fragment() {

    companion object {
        val TAG: String = AboutApplicationFragment::class.java.simpleName
    }

    /**
     * Exit callback the host activity must implement; attachListener throws otherwise.
     */
    interface AboutApplicationListener {
        fun onAboutDismiss()
    }

    /**
     * Load states; onResume starts a request only from S_INITIALIZE or S_ERROR, so resuming while
     * S_LOADING or S_LOADED does not fetch again.
     */
    @Suppress("PrivatePropertyName")
    private val S_INITIALIZE = 0
    @Suppress("PrivatePropertyName")
    private val S_LOADING = 1
    @Suppress("PrivatePropertyName")
    private val S_LOADED = 2
    @Suppress("PrivatePropertyName")
    private val S_ERROR = 3

    /**
     * Set on attach and cleared in onDetach, so calls through it use ?. and do nothing while
     * detached.
     */
    private var listener: AboutApplicationListener? = null

    /**
     * Kept so onDestroyView can cancel the running request; replaced by each load.
     */
    private var task: HttpTask? = null
    private var context: Context? = null
    /**
     * Filled by parseResponse and copied into the message view by onResult; stays empty until a
     * 200 response with a non-empty body arrives.
     */
    private var aboutText: String = ""

    private var state = S_INITIALIZE

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_kdi_about_application, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // A result arriving after this would find no view; onViewCreated resets the state so the
        // next onResume loads again.
        task?.cancel()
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
        when (state) {
            S_INITIALIZE, S_ERROR -> {
                state = S_LOADING

                loadAboutText()
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Only a Back press going down calls onAboutDismiss and is reported as consumed.
        view.setOnKeyListener { view, keyCode, keyEvent ->
            val down = keyCode == KeyEvent.KEYCODE_BACK && keyEvent.action == KeyEvent.ACTION_DOWN
            if (down) listener?.onAboutDismiss()
            down
        }
        // The root view must be focusable and focused for its key listener to receive the Back
        // key.
        view.isFocusableInTouchMode = true
        view.requestFocus()

        val toolbarId = ViewIds.about_application_toolbar
        requireView().findViewById<Toolbar>(toolbarId).title = getString(R.string.title_about_application)
        requireView().findViewById<Toolbar>(toolbarId).setNavigationIcon(R.drawable.arrow_back)

        // The click listener is on the toolbar view itself, so a tap on it calls onAboutDismiss.
        requireView().findViewById<Toolbar>(toolbarId).setOnClickListener {
            listener?.onAboutDismiss()
        }
        // Resets any earlier S_LOADING or S_LOADED so the onResume that follows loads the text for
        // this new view.
        state = S_INITIALIZE
    }

    /**
     * Stores the context for the error dialog and requires it to implement
     * AboutApplicationListener, else attaching fails with a RuntimeException.
     */
    private fun attachListener(context: Context) {
        this.context = context
        if (context is AboutApplicationListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement KdiTermsOfServiceListener")
        }
    }

    private val callback: ResultCallback<Boolean> = object : ResultCallback<Boolean> {
        override fun onResult(task: HttpTask?, result: Boolean?) {
            // A null result counts as failure, the same as false.
            if (result != null && result) {
                val messageView = requireView().findViewById<TextView>(ViewIds.about_application_message)
                messageView.text = aboutText
                state = S_LOADED
            } else {
                if (!showNetworkErrorDialog()) {state = S_ERROR
                }
                else state = S_LOADED
            }
            // The overlay is hidden on both paths, after the text or the dialog is shown.
            showProgress(false)
        }

        // Success needs response code 200 and a non-empty buffer, decoded as UTF-8; a 200 with an
        // empty body or a 404 returns false. Reading responseCode can throw IOException, which is
        // logged and treated as failure.
        override fun parseResponse(sender: HttpTask, con: HttpURLConnection?, buffer: ByteArray?): Boolean {
            try {
                if (con != null && con.responseCode == HttpURLConnection.HTTP_OK) {
                    if (buffer != null && buffer.isNotEmpty()) {
                        aboutText = String(buffer, StandardCharsets.UTF_8)
                        return true
                    }
                }
            } catch (ex: IOException) {
                Logger.error(TAG, ex.toString())
            }
            return false
        }
    }

    /**
     * Creates the GET task, sets a 10_000 timeout (unit defined by HttpGetTask) and zero retries,
     * then starts it. Returns true only when execute accepted the task; a
     * RejectedExecutionException shows the error dialog instead.
     */
    private fun loadAboutText(): Boolean {
        var result = false
        task = TaskFactory.createGetTask(context,
                "https://www2.vendor.example/cs/ce/mdvpj/kdi_description2.txt", callback)

        (task!! as HttpGetTask<*>).setTimeouts(10_000)
        (task!! as HttpGetTask<*>).setMaxRetries(0)
        try {
            task!!.execute()
            result = true
            // The overlay is shown only after execute returned, so a rejected task never shows it.
            showProgress(true)
        } catch (e: RejectedExecutionException) {
            Logger.debug(TAG, e.toString())
            showNetworkErrorDialog()
        }
        return result
    }

    /**
     * Applies one visibility to the overlay base, the spinner and its label together.
     */
    private fun showProgress(show: Boolean) {
         val baseView: ViewGroup
         val flag: Int
        if (show) {

            baseView = requireView().findViewById<ConstraintLayout>(ViewIds.about_application_progressbar_base)
            flag = View.VISIBLE
        } else {
            baseView = requireView().findViewById<ConstraintLayout>(ViewIds.about_application_progressbar_base)
            flag = View.GONE
        }

        baseView.visibility = flag
        requireView().findViewById<ProgressBar>(ViewIds.about_application_progressbar).visibility = flag
        requireView().findViewById<TextView>(ViewIds.about_application_progressbar_text).visibility = flag
    }

    private fun showNetworkErrorDialog(): Boolean {
        // Its OK button calls onAboutDismiss. context!! is set by attachListener, so this must run
        // after onAttach.
        AlertDialog.Builder(context!!)
                .setMessage(getString(R.string.dialog_message_network_error))
                .setPositiveButton(getString(R.string.OK), DialogInterface.OnClickListener { _, _ ->
                    listener?.onAboutDismiss()
                })
                .setOnKeyListener(DialogInterface.OnKeyListener { _, keyCode, event ->
                    // Back going down on the dialog calls onAboutDismiss. Returning false lets the
                    // dialog handle the key as usual, and setCancelable(false) keeps outside
                    // touches from closing it.
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN) {
                        listener?.onAboutDismiss()
                    }

                    false
                })
                .setCancelable(false)
                .show()
        return true
    }


}
