/*
 * Serves bundled asset files to a WebView under a fixed virtual https host, adding strict security
 * headers. All other requests are blocked, except image subresources from a few named hosts and a
 * local public-data path that fetches allow-listed remote endpoints. The Uri predicates classify
 * URLs, `serve` routes each request, and `remote` does the proxied fetch. Every rejection is an
 * empty no-store response, 403 unless a code is given.
 */
package com.quaralio.mobile

import android.content.res.AssetManager
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

const val HOST = "appassets.androidplatform.net"
const val HOME = "https://$HOST/app/app.html"
const val EA = "https://www.ea.com/ea-sports-fc/ultimate-team/web-app/"

/**
 * Requires https, the default port (-1 when absent, or 443), no user info, no backslash in the raw
 * authority and a parsed host; the other predicates build on it.
 */
fun Uri.trustedHost() =
    scheme == "https" && (port == -1 || port == 443) && userInfo == null && encodedAuthority.orEmpty().let { !it.contains('\\') } &&
        host != null

fun Uri.local() = trustedHost() && host == HOST
/**
 * Matches only this exact path, with or without a trailing slash: ".../web-app/" passes and
 * ".../web-app/x" does not.
 */
fun Uri.webApp() = trustedHost() && host == "www.ea.com" && path?.trimEnd('/') == "/ea-sports-fc/ultimate-team/web-app"
/**
 * Accepts the bare domain or any subdomain; the leading dot keeps a host such as "notea.com" from
 * matching.
 */
fun Uri.onEa() = trustedHost() && (host == "ea.com" || host.orEmpty().endsWith(".ea.com"))
fun Uri.onGoogle() = trustedHost() && host == "accounts.google.com"

class Assets(private val files: AssetManager) {
    private val contentPolicy = "default-src 'none'; script-src 'self'; style-src 'self' 'unsafe-inline'; " +
        "worker-src 'self'; connect-src 'self'; frame-src 'self'; object-src 'none'; " +
        "base-uri 'none'; form-action 'none'; " +
        "img-src 'self' data: blob: https://*.fut.gg https://*.ea.com https://fcdata.io https://*.easysbc.io; " +
        "media-src 'self' blob: data:; font-src 'self' data:; frame-ancestors 'self'"
    /**
     * The path must start with one of these folders and a slash, then only listed characters;
     * `serve` separately rejects ".." and "//", which this character class alone would allow.
     */
    private val allowed = Regex("(app|lib|data|fonts|icons|icon|mobile)/[A-Za-z0-9_./@() +-]+")
    /**
     * Keyed by the lowercased extension; a file whose extension is absent here is refused with
     * 403.
     */
    private val mime = mapOf(
        "js" to "application/javascript", "css" to "text/css", "html" to "text/html",
        "json" to "application/json", "webp" to "image/webp", "svg" to "image/svg+xml",
        "png" to "image/png", "jpg" to "image/jpeg", "woff" to "font/woff",
        "woff2" to "font/woff2", "ttf" to "font/ttf", "otf" to "font/otf",
    )

    private fun error(code: Int = 403) = WebResourceResponse(
        "text/plain", "utf-8", code, "Unavailable", mapOf("Cache-Control" to "no-store"),
        ByteArrayInputStream(ByteArray(0)),
    )

    /**
     * Returning null lets the WebView load the URL from the network itself; any non-null response
     * replaces the load.
     */
    fun serve(request: WebResourceRequest): WebResourceResponse? {
        val url = request.url
        if (!url.local()) {
            // Non-local subresources pass through to the network only when they are
            // images from one of the allowed image hosts; everything else is blocked.
            if (!request.isForMainFrame && request.method == "GET" && url.trustedHost() &&
                (
                    url.host.orEmpty().endsWith(".fut.gg") ||
                        url.host.orEmpty().endsWith(".ea.com") || url.host == "fcdata.io" ||
                        url.host.orEmpty().endsWith(".easysbc.io")
                    )
            ) {
                // The header name is compared case-insensitively, but the value must be exactly
                // "image".
                val imageFetch = request.requestHeaders.any { it.key.equals("Sec-Fetch-Dest", true) && it.value == "image" }
                if (imageFetch) return null
                // Falls back to the path extension, so "/img/p.PNG" lowercases to "png" and
                // passes.
                val imageExtension = url.path.orEmpty().substringAfterLast('.').lowercase() in
                    setOf("png", "jpg", "jpeg", "webp", "svg", "avif")
                if (imageExtension) return null
            }
            return error()
        }
        if (request.method != "GET") return error()
        // "/app/app.html" becomes "app/app.html", the form used by the asset checks and
        // `files.open`.
        val path = url.path.orEmpty().removePrefix("/")
        // Only subresources may use the proxy; a main-frame load of this path fails the pattern
        // below and gets 403.
        if (path == "public-data" && !request.isForMainFrame) return remote(url)
        if (!allowed.matches(path) || ".." in path || "//" in path) return error()
        // Only these two HTML pages may be loaded as documents.
        if (path.endsWith(".html") && path !in setOf("app/app.html", "app/market-tour.html")) return error()
        val type = mime[path.substringAfterLast('.').lowercase()] ?: return error()
        val headers = mapOf(
            "Content-Security-Policy" to contentPolicy,
            "Referrer-Policy" to "no-referrer",
            "X-Content-Type-Options" to "nosniff",
            "Cache-Control" to "no-store",
        )
        return try {
            WebResourceResponse(
                type, if (type.startsWith("text/") || type.startsWith("application/")) "utf-8" else null,
                200, "OK", headers, files.open(path),
            )
        } catch (e: Exception) {
            // Opening an asset that does not exist throws, which becomes 404.
            error(404)
        }
    }

    // Proxies a small allow-list of remote endpoints and returns their body as sandboxed plain text.
    private fun remote(source: Uri): WebResourceResponse {
        return try {
            val target = source.getQueryParameter("url") ?: return error()
            val search = source.getQueryParameter("q")
            // Rejects targets over 4096 characters, or with control characters, a backslash or a
            // fragment, before parsing.
            if (target.length > 4096 || target.any { it < ' ' } || '\\' in target || '#' in target) return error()
            val uri = Uri.parse(target)
            if (!uri.trustedHost()) return error()
            val path = uri.path.orEmpty()
            // Each host has its own path rule, and whether "q" is present decides GET or POST
            // below; on the search path "q" must be non-blank and at most 110 characters, while
            // "/players/123/" matches the id pattern.
            val allowedRequest = when (uri.host) {
                "api-fc27.easysbc.io" -> (search == null && Regex("/players/[0-9]+/?").matches(path)) ||
                    (path == "/players/search" && !search.isNullOrBlank() && search.length <= 110)
                "www.fut.gg" -> search == null && listOf(
                    "/api/fut/", "/fut-gallery/", "/tactics/", "/players/", "/squad-building-challenges/",
                ).any(path::startsWith)
                "gallery-proxy.example" -> search == null && path == "/galeri"
                else -> false
            }
            if (!allowedRequest || ".." in path) return error()
            val connection = URL(target).openConnection() as HttpURLConnection
            try {
                // Redirects are not followed, so a 3xx answer fails the status check below and
                // becomes 502.
                connection.instanceFollowRedirects = false; connection.connectTimeout = 12_000
                connection.readTimeout = 24_000; connection.useCaches = false
                connection.setRequestProperty("Accept", "application/json,text/html;q=0.9,*/*;q=0.1")
                if (search != null) {
                    connection.requestMethod = "POST"; connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json")
                    val body = JSONObject().put("searchText", search).put("page", 1).put("platform", "PC").toString()
                    connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                }
                // Upstream 4xx and 5xx codes are passed through; any other non-2xx code becomes
                // 502.
                if (connection.responseCode !in 200..299) return error(if (connection.responseCode in 400..599) connection.responseCode else 502)
                val limit = 12 * 1024 * 1024
                val data = ByteArrayOutputStream()
                // Reads in 16 KiB chunks and returns 413 as soon as the total would exceed 12 MiB;
                // exactly 12 MiB is accepted.
                connection.inputStream.use { input -> val buffer = ByteArray(16 * 1024); while (true) { val read = input.read(buffer); if (read < 0) break; if (data.size() + read > limit) return error(413); data.write(buffer, 0, read) } }
                // Whatever the upstream type, the body is returned as sandboxed plain text.
                WebResourceResponse("text/plain", "utf-8", 200, "OK", mapOf(
                    "Cache-Control" to "no-store",
                    "Content-Security-Policy" to "default-src 'none'; sandbox",
                    "X-Content-Type-Options" to "nosniff",
                ), ByteArrayInputStream(data.toByteArray()))
            } finally { connection.disconnect() }
        } catch (e: Exception) { error(502) }
    }
}
