/*
 * Sends the panel's /public-data requests through its WebViewClient to the local PublicData server
 * and checks the status and body. Each test gets a fresh server and activity, and stop frees port
 * 443 after each test.
 */
package com.quaralio.mobile

import android.net.Uri
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PublicDataTest {
    private val server = PublicData.start()
    private val panel = Robolectric.buildActivity(MainActivity::class.java).setup().get().panel

    @After
    fun stop() = server.stop(0)

    // The panel's request for /public-data, as its WebViewClient answers it: status and text.
    private fun fetch(url: String, q: String? = null): Pair<Int, String> {
        // q is left out when null, but an empty string is still sent as q=.
        val query = "https://$HOST/public-data?url=" + Uri.encode(url) + (q?.let { "&q=" + Uri.encode(it) } ?: "")
        val answer = shadowOf(panel).webViewClient.shouldInterceptRequest(panel, PanelRequest(query))!!
        return answer.statusCode to answer.data.reader().readText()
    }

    @Test
    fun lookupAndSearchReachTheServer() {
        assertEquals(200 to """{"id":101,"name":"Arda"}""", fetch("https://api-fc27.easysbc.io/players/101"))
        assertEquals(200 to """[{"id":103,"name":"Hakan"}]""", fetch("https://api-fc27.easysbc.io/players/search", "hak"))
    }

    @Test
    fun refusals() {
        assertEquals(403, fetch("https://example.com/players/101").first)
        assertEquals(403, fetch("https://www.fut.gg/admin/").first)
        assertEquals(403, fetch("https://api-fc27.easysbc.io/players/search", "").first)
        assertEquals(502, fetch("https://www.fut.gg/players/101").first)
        // An unknown id gets 404 from the server, and that status reaches the panel.
        assertEquals(404, fetch("https://api-fc27.easysbc.io/players/999").first)
    }
}
