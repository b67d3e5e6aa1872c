/*
 * Drives MainActivity under Robolectric through its own WebViewClients and bridge, and reads
 * results from the WebView shadows: the last loaded URL, the last evaluated script and that
 * script's callback. JUnit makes a new instance for each test, so each test gets a fresh activity
 * that setup has already started, with EA and HOME loading. The tests fire script callbacks by
 * hand with the strings a page would send, which plays asynchronous answers in a chosen order, a
 * stale one included.
 */
package com.quaralio.mobile

import android.view.View
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = app.get()
    private val page = shadowOf(activity.page)
    private val panel = shadowOf(activity.panel)
    /**
     * addJavascriptInterface keeps the inner Bridge under this name, which is how the tests call
     * send.
     */
    private val bridge = panel.getJavascriptInterface("FutBridge") as MainActivity.Bridge
    private val signIn = "https://signin.ea.com/p/login"

    @Test
    fun startOpensTheGameAndServesThePanelFromTheAssets() {
        assertEquals(EA, page.lastLoadedUrl)
        assertEquals(HOME, panel.lastLoadedUrl)
        // true marks a main-frame request; the !! fails the test if Assets gives null.
        val home = panel.webViewClient.shouldInterceptRequest(activity.panel, PanelRequest(HOME, true))!!
        assertEquals(200, home.statusCode)
        assertTrue(home.data.reader().readText().contains("panel.js"))
        assertEquals(403, panel.webViewClient.shouldInterceptRequest(activity.panel, PanelRequest("https://$HOST/x.html"))!!.statusCode)
    }

    @Test
    fun bridgeRunsACommandInThePageAndRepliesToThePanel() {
        bridge.send("""{"id":"a1","name":"readPersona","args":[{}]}""")
        assertTrue(page.lastEvaluatedJavascript.contains(".go(\"a1\",'readPersona'"))
        // Answering true to the start script makes Session poll the page with read for the same
        // id.
        page.lastEvaluatedJavascriptCallback.onReceiveValue("true")
        assertTrue(page.lastEvaluatedJavascript.endsWith(".read(\"a1\") : null"))
        // A done result with no events ends the command, and the panel gets the asserted reply.
        page.lastEvaluatedJavascriptCallback.onReceiveValue("""{"events":[],"part":"{\"id\":7}","done":true}""")
        assertEquals("window.FutReply?.(\"a1\",null,true,\"\")", panel.lastEvaluatedJavascript)
    }

    @Test
    fun aTourKeepsTheScreenOnUntilPauseEndsIt() {
        // runId is a 36-character string of zeros.
        val tour = """{"runId":"${"0".repeat(36)}","ids":[104],"budget":1000,"destination":"club","account":"7"}"""
        bridge.send("""{"id":"t1","name":"beginTour","args":[$tour]}""")
        val on = { shadowOf(activity.window).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
        assertTrue(on())
        // pause alone must clear the flag, through Session.pause.
        app.pause()
        assertFalse(on())
    }

    @Test
    fun pageKeepsToEaAndGoogleAndAMoveOrReloadFailsWhatIsPending() {
        val client = page.webViewClient
        assertTrue(client.shouldOverrideUrlLoading(activity.page, PanelRequest("https://evil.example/")))
        assertFalse(client.shouldOverrideUrlLoading(activity.page, PanelRequest("https://accounts.google.com/o")))
        assertFalse(client.shouldOverrideUrlLoading(activity.page, PanelRequest(signIn)))
        assertTrue(panel.webViewClient.shouldOverrideUrlLoading(activity.panel, PanelRequest(EA)))
        // Two rounds, so that each pending command must be failed by its own page start.
        for (id in listOf("a2", "a3")) {
            bridge.send("""{"id":"$id","name":"syncExtras","args":[]}""")
            client.onPageStarted(activity.page, signIn, null)
            assertTrue(panel.lastEvaluatedJavascript.contains("\"$id\",null,true,\"EA sayfası değişti"))
        }
    }

    @Test
    fun signInHandoffBringsThePanelBackForTheLatestStampOnly() {
        val client = page.webViewClient
        activity.show(activity.page)
        client.onPageStarted(activity.page, signIn, null)
        client.onPageFinished(activity.page, EA)
        val stale = page.lastEvaluatedJavascriptCallback
        // A new round on Google makes the first check stale, so its true is ignored.
        client.onPageStarted(activity.page, "https://accounts.google.com/o", null)
        stale.onReceiveValue("true")
        assertEquals(View.GONE, activity.panel.visibility)
        client.onPageFinished(activity.page, EA)
        // A current check that answers false keeps the panel hidden too.
        page.lastEvaluatedJavascriptCallback.onReceiveValue("false")
        assertEquals(View.GONE, activity.panel.visibility)
        client.onPageFinished(activity.page, EA)
        page.lastEvaluatedJavascriptCallback.onReceiveValue("true")
        assertEquals(View.VISIBLE, activity.panel.visibility)
    }
}
