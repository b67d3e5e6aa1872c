/*
 * Stand-in for the public-data servers that Assets proxies (api-fc27.easysbc.io, www.fut.gg,
 * gallery-proxy.example), which can't be reached here: one https server on port 443 of this
 * machine, which stubs/hosts (-Djdk.net.hosts.file) names for all three. start makes its key with
 * keytool and has this JVM's https connections trust that key store.
 */
package com.quaralio.mobile

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

object PublicData {
    private val players = listOf(101 to "Arda", 102 to "Kerem", 103 to "Hakan", 104 to "Ferdi")
        .map { (id, name) -> JSONObject().put("id", id).put("name", name) }

    fun start(): HttpsServer {
        val store = File("target/public-data.p12").apply { delete() }
        val password = "stand-in".toCharArray()
        ProcessBuilder(
            "keytool", "-genkeypair", "-keystore", store.path, "-storepass", String(password), "-alias", "public-data",
            "-keyalg", "RSA", "-dname", "CN=public-data", "-validity", "2",
            "-ext", "san=dns:api-fc27.easysbc.io,dns:www.fut.gg,dns:gallery-proxy.example",
        ).inheritIO().start().waitFor()
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, password) } }
        val context = SSLContext.getInstance("TLS")
        context.init(
            KeyManagerFactory.getInstance("PKIX").apply { init(keys, password) }.keyManagers,
            TrustManagerFactory.getInstance("PKIX").apply { init(keys) }.trustManagers,
            null,
        )
        HttpsURLConnection.setDefaultSSLSocketFactory(context.socketFactory)
        return HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(context)
            createContext("/") { exchange -> exchange.use { answer(it) } }
            start()
        }
    }

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val site = exchange.requestHeaders.getFirst("Host").substringBefore(':')
        val id = Regex("/players/([0-9]+)/?").matchEntire(path)?.groupValues?.get(1)?.toInt()
        val body: Any? = when {
            site == "api-fc27.easysbc.io" && path == "/players/search" && exchange.requestMethod == "POST" -> {
                val search = JSONObject(exchange.requestBody.reader().readText()).getString("searchText")
                JSONArray(players.filter { it.getString("name").contains(search, ignoreCase = true) })
            }
            site == "api-fc27.easysbc.io" && id != null -> players.find { it.getInt("id") == id }
            // fut.gg's pages end in a slash: another form is sent there.
            site == "www.fut.gg" && !path.endsWith("/") -> {
                exchange.responseHeaders.add("Location", "$path/")
                exchange.sendResponseHeaders(301, -1)
                return
            }
            site == "www.fut.gg" -> JSONObject().put("site", site).put("path", path).put("player", players.find { it.getInt("id") == id })
            site == "gallery-proxy.example" && path == "/galeri" -> JSONArray(players.map { it.getString("name") })
            else -> null
        }
        val bytes = body?.toString()?.toByteArray() ?: ByteArray(0)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(if (body == null) 404 else 200, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
