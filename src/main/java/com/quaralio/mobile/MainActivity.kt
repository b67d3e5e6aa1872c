/*
 * The launcher activity: the game page (EA) and the panel (the app's assets) in two WebViews, one
 * shown at a time. The panel's bridge hands its requests to Session, which runs them in the page.
 */
package com.quaralio.mobile

import android.app.Activity
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast

/**
 * Created in onCreate; one sign-in round on the page: onPageStarted restarts it, onPageFinished
 * checks it, and toggle cancels it.
 */
class MainActivity : Activity() {
    lateinit var page: WebView
    lateinit var panel: WebView
    lateinit var session: Session
    private val handoff = LoginHandoff()

    /**
     * The panel's one call: its JSON request goes to Session on the main thread.
     */
    inner class Bridge {
        // WebView calls this on a background thread, so the request is posted to the UI thread,
        // where Session may drive both WebViews.
        @JavascriptInterface
        fun send(json: String) = runOnUiThread { session.accept(json) }
    }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        page = WebView(this)
        panel = WebView(this)
        // Session reports whether the screen must stay lit, for instance from the start of a tour
        // until pause.
        session = Session(this, page, panel) { on ->
            if (on) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        session.showTask = { show(page) }
        session.taskMessage = { Toast.makeText(this, it, Toast.LENGTH_LONG).show() }
        page.settings.javaScriptEnabled = true
        page.settings.domStorageEnabled = true
        page.webViewClient = object : WebViewClient() {
            // True blocks the load, so the page only goes where webApp, onEa or onGoogle accept.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest) =
                request.url.let { !(it.webApp() || it.onEa() || it.onGoogle()) }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                // Any navigation resets Session; per the tests, each pending command is then
                // answered to the panel with an error.
                session.reset()
                val uri = Uri.parse(url)
                // Leaving the web app for EA or Google starts a new round, so a persona check
                // begun earlier no longer counts.
                if (!uri.webApp() && (uri.onEa() || uri.onGoogle())) handoff.restart()
            }

            override fun onPageFinished(view: WebView, url: String) {
                if (!Uri.parse(url).webApp() || !handoff.waiting) return
                // Captured before the asynchronous check, so ready can drop an answer that arrives
                // after another restart.
                val stamp = handoff.generation
                // Any missing step in the optional chain gives undefined, so the callback gets
                // true only for a selected persona with a truthy id.
                page.evaluateJavascript("!!window.services?.User?.getUser?.()?.getSelectedPersona?.()?.id") {
                    if (handoff.ready(stamp, it == "true")) show(panel)
                }
            }
        }
        panel.settings.javaScriptEnabled = true
        panel.addJavascriptInterface(Bridge(), "FutBridge")
        val assets = Assets(assets)
        panel.webViewClient = object : WebViewClient() {
            // Assets answers every panel request, for instance 200 for HOME and 403 for another
            // .html on HOST.
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest) = assets.serve(request)
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest) = !request.url.local()
        }
        // page is added first, so panel lies above it; show still hides whichever is not in front.
        setContentView(FrameLayout(this).apply { addView(page); addView(panel) })
        show(panel)
        page.loadUrl(EA)
        panel.loadUrl(HOME)
    }

    fun show(front: WebView) {
        // Exactly one view is VISIBLE, and the menu is rebuilt because its one action names the
        // other view.
        panel.visibility = if (front === panel) View.VISIBLE else View.GONE
        page.visibility = if (front === page) View.VISIBLE else View.GONE
        invalidateOptionsMenu()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(if (panel.visibility == View.VISIBLE) "EA" else "Panel").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return true
    }

    /**
     * The user's switch between the two. Leaving the page by hand ends a sign-in handoff.
     */
    private fun toggle() {
        // Only leaving the page ends the handoff; going to the page keeps it waiting.
        if (page.visibility == View.VISIBLE) handoff.cancel()
        show(if (panel.visibility == View.VISIBLE) page else panel)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        toggle()
        return true
    }

    @Deprecated("Back switches from the page to the panel")
    override fun onBackPressed() {
        // On the panel, Back falls through to the default, which finishes the activity.
        if (page.visibility == View.VISIBLE) toggle() else super.onBackPressed()
    }

    override fun onResume() {
        super.onResume()
        session.resume()
    }

    override fun onPause() {
        session.pause()
        super.onPause()
    }

    override fun onDestroy() {
        session.close()
        super.onDestroy()
    }
}
