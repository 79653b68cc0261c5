/*
 * Composes a full-screen dialog holding a toolbar, an optional error line and a WebView that loads
 * the account portal. The WebView client callbacks decide each navigation through AccountPortal
 * checks. Handoff URLs go to onHandoff, allowed URLs load in place, and mail and other links
 * either go to an external activity or produce an error message. The callbacks write into
 * remembered Compose state (canGoBack, isLoading, currentHost, navigationError), and that state
 * redraws the toolbar and the error line. The factory stores the WebView reference in state and
 * onRelease clears it, so the toolbar buttons reach a view only while one exists.
 */
package digital.svoboda.android.account

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.io.ByteArrayInputStream

/**
 * Full-screen dialog that shows the account portal in a WebView.
 *
 * Mixed content is never allowed, and in the Play channel every main-frame
 * URL and every resource must pass the [AccountPortal] allow checks.
 */
@Composable
fun AccountPortalDialog(
    initialUrl: String,
    clientChannel: String,
    language: String,
    onHandoff: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // Holds the live view set by the factory; it is null before creation and after release, so the
    // toolbar calls use safe calls.
    var webView by remember { mutableStateOf<WebView?>(null) }
    var canGoBack by remember { mutableStateOf(false) }
    var isLoading by remember { mutableStateOf(true) }
    // Starts as portal.example and returns to that value whenever a page URL has no host.
    var currentHost by remember { mutableStateOf("portal.example") }
    var navigationError by remember { mutableStateOf<String?>(null) }
    // Only the exact code "ru" picks the Russian strings; any other value, including "RU", gives
    // English.
    val russian = language == "ru"
    // Restricted mode turns on only for the exact channel string "android-play".
    val restrictedChannel = clientChannel == "android-play"
    // True only when initialUrl equals the deletion page URL for this language exactly; such a URL
    // is loaded as given, and any other URL is wrapped by embeddedCabinetUrl.
    val deletionFlow = initialUrl == AccountPortal.deletionPageUrl(language)
    val unavailableLink = if (russian) {
        "Эта ссылка недоступна в версии из Google Play."
    } else {
        "This link is unavailable in the Google Play version."
    }
    // Keyed on the three inputs, so the wrapped URL is recomputed only when one of them changes;
    // the factory reads it once, when the view is created.
    val embeddedInitialUrl = remember(initialUrl, clientChannel, language) {
        if (deletionFlow) initialUrl else AccountPortal.embeddedCabinetUrl(initialUrl, clientChannel, language)
    }
    // Returns true in every case, so shouldOverrideUrlLoading can return its result directly and
    // cancel the in-view load whether or not an app was found.
    val openExternal = remember(restrictedChannel, context, russian) {
        { url: String ->
            try {
                // In the Play channel, support email URLs use ACTION_SENDTO so that only mail apps
                // receive them; every other URL goes out as a browsable VIEW intent.
                val intent = if (restrictedChannel && AccountPortal.isSupportEmailUrl(url)) {
                    Intent(Intent.ACTION_SENDTO, Uri.parse(url))
                } else {
                    Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                        addCategory(Intent.CATEGORY_BROWSABLE)
                    }
                }
                context.startActivity(intent)
            } catch (_: ActivityNotFoundException) {
                // A missing handler shows a message in the error line instead of propagating the
                // exception.
                navigationError = if (russian) {
                    "Нет приложения, которое может открыть эту ссылку."
                } else {
                    "No application can open this link."
                }
            }
            true
        }
    }
    // Goes back in the WebView history when it can; otherwise it dismisses the dialog.
    val handleBack = remember(onDismiss) {
        {
            val currentWebView = webView
            if (currentWebView?.canGoBack() == true) {
                currentWebView.goBack()
            } else {
                onDismiss()
            }
        }
    }

    // Kept disabled; back presses dismiss the dialog.
    BackHandler(enabled = false, onBack = handleBack)

    // usePlatformDefaultWidth = false lets the dialog span the whole screen, and
    // decorFitsSystemWindows = false leaves the window insets to the content.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            shape = RectangleShape,
            color = MaterialTheme.colorScheme.background,
        ) {
            Column(Modifier.fillMaxSize()) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // canGoBack is refreshed only in onPageStarted and onPageFinished, so this
                    // button can lag until the next page event.
                    TextButton(onClick = { webView?.goBack() }, enabled = canGoBack) {
                        Text(if (russian) "Назад" else "Back")
                    }
                    TextButton(
                        onClick = {
                            val currentWebView = webView
                            if (restrictedChannel && currentWebView != null) {
                                // A null URL becomes an empty string and goes through the same
                                // allow check. In the Play channel, a URL that fails the check is
                                // not reloaded; the dialog loads the deletion URL or the embedded
                                // cabinet URL instead.
                                val currentUrl = currentWebView.url.orEmpty()
                                if (AccountPortal.isAllowedMainFrameUrl(currentUrl, clientChannel)) {
                                    currentWebView.reload()
                                } else {
                                    val cabinetUrl = if (deletionFlow) {
                                        embeddedInitialUrl
                                    } else {
                                        AccountPortal.embeddedCabinetUrl(
                                            AccountPortal.cabinetUrl(clientChannel),
                                            clientChannel,
                                            language,
                                        )
                                    }
                                    currentWebView.loadUrl(cabinetUrl)
                                }
                            } else {
                                currentWebView?.reload()
                            }
                        },
                    ) { Text(if (russian) "Обновить" else "Refresh") }
                    // weight(1f) gives the title column the space left over by the three buttons.
                    Column(Modifier.weight(1f)) {
                        Text(
                            text = when {
                                deletionFlow -> if (russian) "Удаление аккаунта" else "Account deletion"
                                restrictedChannel -> if (russian) "Кабинет" else "Account"
                                else -> if (russian) "Кабинет и оплата" else "Account and payment"
                            },
                            style = MaterialTheme.typography.titleMedium,
                        )
                        // While loading, this shows text such as "Loading portal.example"; once
                        // loading finishes, it shows only the host.
                        Text(
                            text = if (isLoading) {
                                "${if (russian) "Загрузка " else "Loading "}$currentHost"
                            } else {
                                currentHost
                            },
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    TextButton(onClick = onDismiss) { Text(if (russian) "Закрыть" else "Close") }
                }
                HorizontalDivider()
                // The error line appears only while navigationError is non-null; it is cleared
                // when an allowed page starts loading.
                navigationError?.let { message ->
                    Text(
                        text = message,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                        color = MaterialTheme.colorScheme.error,
                    )
                }
                Box(Modifier.weight(1f)) {
                    AndroidView(
                        modifier = Modifier.fillMaxSize(),
                        factory = { viewContext ->
                            WebView(viewContext).apply {
                                settings.javaScriptEnabled = true
                                settings.domStorageEnabled = true
                                // Scripts may open windows only outside the Play channel.
                                settings.javaScriptCanOpenWindowsAutomatically = !restrictedChannel
                                settings.setSupportMultipleWindows(false)
                                // LOAD_NO_CACHE, together with the no-store header on the first
                                // load, keeps responses from being served from the cache.
                                settings.cacheMode = WebSettings.LOAD_NO_CACHE
                                settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                                settings.allowFileAccess = false
                                settings.allowContentAccess = false
                                settings.mediaPlaybackRequiresUserGesture = true
                                // safeBrowsingEnabled exists only from API 26 (O), hence the
                                // version check.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    settings.safeBrowsingEnabled = true
                                }
                                // Appends an app token to the platform user agent, which is sent
                                // with every request from this view.
                                settings.userAgentString = "${settings.userAgentString} SvobodaAndroid/0.2"
                                CookieManager.getInstance().setAcceptCookie(true)
                                // Third-party cookies are accepted only outside the Play channel.
                                CookieManager.getInstance()
                                    .setAcceptThirdPartyCookies(this, !restrictedChannel)
                                webChromeClient = WebChromeClient()
                                webViewClient = object : WebViewClient() {
                                    override fun shouldOverrideUrlLoading(
                                        view: WebView,
                                        request: WebResourceRequest,
                                    ): Boolean {
                                        // Subframe navigations are left to the WebView; in the
                                        // Play channel they still pass through
                                        // shouldInterceptRequest.
                                        if (!request.isForMainFrame) return false
                                        val url = request.url.toString()
                                        // The handoff check runs before the allow check, so a
                                        // handoff URL is passed to onHandoff and never loaded,
                                        // even when it would also be allowed.
                                        if (AccountPortal.isHandoffUrl(url, clientChannel)) {
                                            onHandoff(url)
                                            return true
                                        }
                                        // Returning false lets the WebView load the URL itself.
                                        if (AccountPortal.isAllowedMainFrameUrl(url, clientChannel)) return false
                                        // Support email links open externally in every channel;
                                        // other mailto links open externally only outside the Play
                                        // channel.
                                        if (AccountPortal.isSupportEmailUrl(url) ||
                                            (!restrictedChannel && request.url.scheme.equals("mailto", true))
                                        ) return openExternal(url)
                                        // In the Play channel no other link leaves the view; the
                                        // load is cancelled and the message is shown.
                                        if (restrictedChannel) {
                                            navigationError = unavailableLink
                                            return true
                                        }
                                        // Outside the Play channel, https links open in an
                                        // external app, while any other scheme, for example tel,
                                        // is blocked with a message.
                                        return if (request.url.scheme.equals("https", true)) openExternal(url)
                                        else {
                                            navigationError = if (russian) {
                                                "Этот тип ссылки не разрешён."
                                            } else {
                                                "This link type is not allowed."
                                            }
                                            true
                                        }
                                    }

                                    override fun shouldInterceptRequest(
                                        view: WebView,
                                        request: WebResourceRequest,
                                    ): WebResourceResponse? {
                                        // Returning null lets the WebView fetch the request
                                        // normally, so outside the Play channel every resource
                                        // passes.
                                        if (!restrictedChannel) return null
                                        val url = request.url.toString()
                                        // A blocked resource gets an empty 403 response, so the
                                        // page sees a failed fetch instead of the real content.
                                        return if (AccountPortal.isAllowedPlayResource(url, request.isForMainFrame)) null
                                        else WebResourceResponse(
                                            "text/plain",
                                            "UTF-8",
                                            403,
                                            "Forbidden",
                                            emptyMap(),
                                            ByteArrayInputStream(ByteArray(0)),
                                        )
                                    }

                                    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                                        // Also covers main-frame loads that never reach
                                        // shouldOverrideUrlLoading, such as loads started with
                                        // loadUrl.
                                        if (restrictedChannel && !AccountPortal.isAllowedMainFrameUrl(url, clientChannel)) {
                                            // Stop a disallowed page before it renders.
                                            view.stopLoading()
                                            // Only isLoading and the error change here, so
                                            // canGoBack and currentHost keep their values from the
                                            // previous page.
                                            isLoading = false
                                            navigationError = unavailableLink
                                            return
                                        }
                                        isLoading = true
                                        canGoBack = view.canGoBack()
                                        // Uri.parse returns no host for URLs without an authority,
                                        // such as about:blank, hence the fallback.
                                        currentHost = Uri.parse(url).host ?: "portal.example"
                                        navigationError = null
                                    }

                                    override fun onPageFinished(view: WebView, url: String) {
                                        isLoading = false
                                        canGoBack = view.canGoBack()
                                        currentHost = Uri.parse(url).host ?: "portal.example"
                                    }
                                }
                                // Storing the view before the first load lets the toolbar buttons
                                // reach it once the state change recomposes them.
                                webView = this
                                // The no-store header is sent with this first request only.
                                loadUrl(
                                    embeddedInitialUrl,
                                    mapOf("Cache-Control" to "no-store"),
                                )
                            }
                        },
                        onRelease = { released ->
                            released.stopLoading()
                            CookieManager.getInstance().flush()
                            released.webChromeClient = null
                            released.webViewClient = WebViewClient()
                            released.destroy()
                            webView = null
                        },
                    )
                }
            }
        }
    }
}
