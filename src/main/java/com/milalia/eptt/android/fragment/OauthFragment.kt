/*
 * Shows the OAuth sign-in page in a WebView and passes the result of its redirect to the use case.
 * When the view is created it sets up the toolbar and menu, then loadAuthUrl builds the
 * authorization URL from url, method and the use case's client id, and installs a WebViewClient.
 * That client checks each navigation for the https localhost redirect, reads the code or access
 * token from its query, hands it to useCase and clears cookies. The menu can reload the page,
 * reset the device configuration after confirmation, or open email support when the service is
 * bound.
 */
package com.milalia.eptt.android.fragment

import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity

import androidx.databinding.DataBindingUtil
import app.ui.binding.WebViewBinding
import app.call.NoOpValue

import com.bluebirdcorp.eptt.android.R
import com.milalia.eptt.android.ESChatServiceConnection
import com.milalia.eptt.android.PttActivity
import com.milalia.eptt.android.di.base.BaseFragment
import com.milalia.eptt.android.util.ext.navigateToEmailSupportFragment
import com.milalia.eptt.android.viewState.ViewState
import com.milalia.eptt.jcommon.Debugger

/**
 * A [BaseFragment] that shows a web view for the OAuth sign-in page.
 *
 * The redirect to https://localhost hands the code or access token to the use case.
 */
class OauthFragment(
    private val url: String,
    private val method: String
) : BaseFragment(ViewState.OauthViewState.INSTANCE) {

    /**
     * Set in onCreateView; loadAuthUrl reads it, so it must not run before the view exists.
     */
    private lateinit var binding: WebViewBinding
    /**
     * Must be assigned before onCreateView, because loadAuthUrl reads the client id from it while
     * building the URL.
     */
    lateinit var useCase: NoOpValue

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_oauth, menu)
    }

    /**
     * Every branch returns true, so every item, known or not, is reported as handled.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        R.id.refresh -> {
            // Installs a new client, turns cookies back on after an earlier redirect turned them
            // off, and reloads the sign-in page.
            loadAuthUrl()
            true
        }
        // Only the positive action resets: the use case clears the configuration first, then the
        // host is told; the cast throws if the host is not a PttActivity.
        R.id.reset_device_config -> {
            dialogFactory.showYesCancelDialogWithDefaults(
                title = getString(R.string.provision_reset_menu),
                message = getString(
                    R.string.provision_reset_warning,
                    getString(com.britetia.csmlib.R.string.app_name)
                ),
                positiveText = getString(R.string.ok),
                positiveAction = {
                    useCase.resetDeviceConfig()
                    (requireActivity() as PttActivity).onDeviceConfigReset()
                },
                negativeAction = {},
                tag = "TAG_RESET_DEVICE_CONFIG"
            )
            true
        }
        // Opens email support only when the connection is bound and has a core; otherwise the
        // chain gives null and the elvis branch logs the skip.
        R.id.email_support -> {
            (if (ESChatServiceConnection.bound) ESChatServiceConnection.service?.service?.core else null)?.let {
                Debugger.w("OF", "emailSupport")
                requireActivity().navigateToEmailSupportFragment()
            } ?: Debugger.w("OF", "skip emailSupport service not bound")
            true
        }
        else -> true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Debugger.i("ACF", "onCreateView oauth screen")
        binding = DataBindingUtil.inflate(inflater, R.layout.oauth_frag, container, false)

        // The cast throws if the fragment has no host or the host is not an AppCompatActivity.
        val activity = getActivity() as AppCompatActivity
        activity.setSupportActionBar(binding.toolbar)
        binding.toolbar.title = getString(R.string.user_login)
        // Without this, onCreateOptionsMenu is not called and the oauth menu does not appear.
        setHasOptionsMenu(true)

        loadAuthUrl()

        return binding.root
    }

    private fun loadAuthUrl() {
        val webview = binding.webview
        // Turned on for every load because a completed redirect turns cookie acceptance off.
        CookieManager.getInstance().setAcceptCookie(true)
        webview.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, redirectUrl: String): Boolean {
                // Both overloads send the URL to handleRedirect; if it does not take the URL, the
                // default decision applies.
                return handleRedirect(Uri.parse(redirectUrl)) || super.shouldOverrideUrlLoading(view, redirectUrl)
            }

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {

                return handleRedirect(request.url) || super.shouldOverrideUrlLoading(view, request)
            }

            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                // Log the error for debugging
                Debugger.w("OF", "onReceivedSslError: $error")
                // The default WebViewClient handling cancels the load, so after a certificate
                // error is logged the page stops.
                super.onReceivedSslError(view, handler, error)
            }

            private fun handleRedirect(uri: Uri): Boolean {
                // Both checks are case-sensitive. A null scheme or host does not match, so that
                // URI loads as normal.
                if (uri.scheme.equals("https", ignoreCase = false) &&
                        uri.host.equals("localhost", ignoreCase = false)) {
                    // A missing parameter becomes a fixed placeholder, so a matching redirect
                    // always reaches the use case. Example: method code with query code=abc gives
                    // abc; with no code parameter it gives bad_code.
                    val data = if (method == "code") {
                        uri.getQueryParameter("code") ?: "bad_code"
                    } else {
                        uri.getQueryParameter("access_token") ?: "bad_token"
                    }

                    // Only the code flow shows the signing-in dialog, and it is shown before the
                    // callback runs.
                    if (method == "code") {
                        showConfirmDialog(
                            getString(R.string.signing_in_title),
                            getString(R.string.signing_in_message),
                            false,
                            "SIGNING_IN"
                        )
                        // The code goes in the first argument and the token in the second; the
                        // other one is null.
                        useCase.processRedirectCallback(data, null)
                    } else {
                        useCase.processRedirectCallback(null, data)
                    }

                    // Clear the cookie session
                    with(CookieManager.getInstance()) {
                        // Cookies stay off until loadAuthUrl runs again. No callback is given to
                        // removeAllCookies.
                        setAcceptCookie(false)
                        removeAllCookies(null)
                    }

                    // Returning true stops the WebView from loading the localhost address.
                    return true
                } else {
                    // return false to continue loading
                    return false
                }
            }
        }
        webview.settings.javaScriptEnabled = true
        val sb = StringBuilder(url)
        // The separator depends on whether url already has a query. Example: a base ending in
        // /authorize?x=1 gets &response_type=code&client_id=… appended, while /authorize alone
        // gets ?response_type=code….
        if (url.contains("?")) sb.append("&") else sb.append("?")
        // method is used as-is for response_type. handleRedirect also uses it to choose which
        // query parameter to read, and any value other than code takes the token path.
        sb.append("response_type=$method")
        sb.append("&client_id=${useCase.getClientId()}")
        sb.append("&redirect_uri=https://localhost")
        webview.loadUrl(sb.toString())
    }
}
