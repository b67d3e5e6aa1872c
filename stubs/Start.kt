/*
 * The app's start here, where Robolectric stands in for Android: MainActivity runs through create,
 * resume, pause and destroy, with the public-data stand-in up, and what its two WebViews opened is
 * printed. A launcher that JUnit runs, as Robolectric needs its runner; not a test.
 */
package com.quaralio.mobile

import android.net.Uri
import android.webkit.WebResourceRequest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * A WebView's request, as the panel's WebViewClient gets it.
 */
class PanelRequest(private val url: String, private val main: Boolean = false) : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = main
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val server = PublicData.start()
        try {
            val app = Robolectric.buildActivity(MainActivity::class.java).setup()
            val panel = app.get().panel
            println("page: ${shadowOf(app.get().page).lastLoadedUrl}\npanel: ${shadowOf(panel).lastLoadedUrl}")
            val lookup = "https://$HOST/public-data?url=" + Uri.encode("https://api-fc27.easysbc.io/players/101")
            for (url in listOf(HOME, lookup)) {
                val answer = shadowOf(panel).webViewClient.shouldInterceptRequest(panel, PanelRequest(url, url == HOME))
                println("$url -> ${answer?.statusCode} ${answer?.data?.reader()?.readText()?.take(120)}")
            }
            app.pause().stop().destroy()
            println("destroyed")
        } finally {
            server.stop(0)
        }
    }
}
