/*
 * Relays commands from a local panel WebView to a game web app loaded in a second WebView, using a
 * bundled script that it injects into the page and then polls. accept parses each JSON request,
 * records its id in pending, screens it and either answers at once or passes it to call. call
 * starts the command on the page, then polls read until the script reports done, reports an error
 * or times out. Its result reaches the panel through end and deliver, and deliver answers each
 * pending id at most once. A tour is an approved set of card ids with a budget that tour purchases
 * draw down. generation lets reset invalidate every in-flight poll when the page changes.
 */
package com.quaralio.mobile

import android.app.Activity
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.webkit.WebView
import org.json.JSONArray
import org.json.JSONObject
import java.io.BufferedReader
import java.util.UUID

/**
 * onTour receives true when begin starts a tour, and false when cancelTour clears a tour that had
 * an id.
 */
class Session(
    private val host: Activity,
    private val page: WebView,
    private val panel: WebView,
    private val onTour: (Boolean) -> Unit,
) {
    /**
     * All polling steps are posted on this handler, and close removes them so no check runs after
     * shutdown.
     */
    private val ui = Handler(Looper.getMainLooper())
    /**
     * Random window property name under which the injected script object is stored and looked up
     * on the page.
     */
    private val slot = "fa" + UUID.randomUUID().toString().replace("-", "")
    /**
     * Read from assets only the first time an install snippet is built.
     */
    private val code by lazy {
        host.assets.open("native/game.js").bufferedReader().use(BufferedReader::readText)
    }
    /**
     * Ids accepted but not yet answered. deliver ignores ids no longer here, so a late poll result
     * after reset or close sends nothing.
     */
    private val pending = linkedSetOf<String>()
    /**
     * Set by resume and cleared by pause. Starting a tour and any writing command require it.
     */
    private var active = false
    private var alive = true
    private var tourId = ""
    /**
     * Card resource ids still buyable in the current tour. Each successful tour purchase removes
     * its id.
     */
    private var approved: Set<Int> = emptySet()
    /**
     * Remaining tour budget in coins. Long.MAX_VALUE marks an open budget with no limit.
     */
    private var left = 0L
    private var destination = ""
    private var profit = 0
    private var signingAccount = ""
    /**
     * True while a tour purchase is in flight. It blocks both a second tour purchase and a new
     * tour.
     */
    private var processing = false
    /**
     * Set after the start snippet returns true, so later calls in the same generation skip the
     * install code.
     */
    private var gameReady = false
    /**
     * Incremented by reset. Each call captures it and ends as soon as it differs.
     */
    private var generation = 0

    var showTask: () -> Unit = {}
    var taskMessage: (String) -> Unit = {}

    /**
     * A null URL is parsed as an empty string before webApp judges it.
     */
    private fun atGame(value: String?) = alive && Uri.parse(value.orEmpty()).webApp()
    private fun emit(script: String) {
        if (alive && Uri.parse(panel.url ?: "").local()) panel.evaluateJavascript(script, null)
    }
    /**
     * Value is split into 110,000-character pieces, so 250,000 characters become three chunk calls
     * (110,000, 110,000 and 30,000) followed by a final call carrying the error text, or an empty
     * string if there is none. A null value sends only the final call.
     */
    private fun deliver(id: String, value: String?, error: String? = null) {
        if (!pending.remove(id)) return
        val quoted = JSONObject.quote(id)
        // Large results are sent to the panel in several pieces.
        value?.chunked(110_000)?.forEach { emit("window.FutReply?.($quoted,${JSONObject.quote(it)},false)") }
        emit("window.FutReply?.($quoted,null,true,${JSONObject.quote(error.orEmpty())})")
    }
    private fun fail(id: String, text: String) = deliver(id, null, text)
    /**
     * Tour state is cleared before onTour and the page stop call. The page is told to stop only if
     * a tour existed and the page is still at the game.
     */
    private fun cancelTour() {
        val hadId = tourId
        tourId = ""
        if (hadId.isNotEmpty()) onTour(false)
        approved = emptySet()
        left = 0
        if (hadId.isNotEmpty() && atGame(page.url)) {
            page.evaluateJavascript("window['$slot']?.stop(${JSONObject.quote(hadId)})", null)
        }
    }
    /**
     * Unlike cancelTour, this also notifies the panel, and it does nothing when no tour is
     * running.
     */
    fun stopTour() {
        if (tourId.isEmpty()) return
        cancelTour()
        emit("window.FutStop?.()")
    }
    /**
     * Pending ids are failed from a copy because fail removes entries from pending.
     */
    fun reset() {
        generation += 1
        gameReady = false
        stopTour()
        pending.toList().forEach { fail(it, "EA sayfası değişti. Bekleyen işlemleri EA'dan kontrol et.") }
    }
    fun pause() {
        active = false
        stopTour()
    }
    fun resume() {
        active = true
    }
    /**
     * Once alive is false, emit and atGame refuse all work. Clearing pending makes late callbacks
     * deliver nothing.
     */
    fun close() {
        pause()
        alive = false
        ui.removeCallbacksAndMessages(null)
        pending.clear()
    }

    private fun begin(id: String, arg: JSONObject) {
        val newTour = arg.optString("runId")
        val ids = arg.optJSONArray("ids") ?: JSONArray()
        // Non-positive ids are dropped, so [5, 0, -3] becomes {5}.
        val picks = (0 until ids.length()).mapNotNull { index -> ids.optInt(index).takeIf { it > 0 } }.toSet()
        val budget = arg.optLong("budget")
        // An open budget needs noBudget, a budget key present and a value of 0. Otherwise the
        // budget must lie in 200..50,000,000, so a budget of 100 fails.
        val openBudget = arg.optBoolean("noBudget") && arg.has("budget") && budget == 0L
        val target = arg.optString("destination")
        val amount = arg.optInt("profit")
        val account = arg.optString("account")
        val valid = tourId == "" &&
            !processing &&
            newTour.matches(Regex("[a-f0-9-]{36}")) &&
            account.isNotBlank() &&
            picks.isNotEmpty() &&
            (openBudget || budget in 200..50_000_000) &&
            target in listOf("list", "club", "transfer") &&
            (target != "list" || amount in listOf(2, 5, 10, 15, 20))
        if (!valid) {
            fail(id, "Listeyi, hedefi ve harcama sınırını kontrol et.")
            return
        }
        // State checks come after input checks, so a malformed request gets the input message even
        // while the app is in the background.
        if (!active || host.isFinishing || id !in pending || !atGame(page.url)) {
            fail(id, "Uygulama açıkken yeniden dene.")
            return
        }
        tourId = newTour
        approved = picks
        left = if (openBudget) Long.MAX_VALUE else budget
        destination = target
        profit = amount
        signingAccount = account
        onTour(true)
        deliver(id, "true")
    }

    /**
     * Requests are dropped without any reply when the panel URL is not local, when the text
     * exceeds 2,500,000 characters, when it is not JSON, or when the id is malformed or already
     * pending. Once the id is added to pending, every branch below answers it, either directly or
     * through call.
     */
    fun accept(value: String) {
        if (!alive) return
        if (!Uri.parse(panel.url ?: "").local() || value.length > 2_500_000) return
        val message = runCatching { JSONObject(value) }.getOrNull() ?: return
        val id = message.optString("id")
        if (!id.matches(Regex("[a-zA-Z0-9_-]{1,75}")) || !pending.add(id)) return
        val name = message.optString("name")
        val args = message.optJSONArray("args") ?: JSONArray()
        val arg = args.optJSONObject(0) ?: JSONObject()
        // endTour is handled before the page check, so a tour can end even after the page has left
        // the game.
        if (name == "endTour") {
            cancelTour()
            deliver(id, "true")
            return
        }
        if (!atGame(page.url)) {
            fail(id, "EA ekranından giriş yapıp Web App’e dön.")
            return
        }
        if (name == "beginTour") {
            begin(id, arg)
            return
        }
        val allowed = setOf(
            "readPersona", "syncExtras", "listTeamsInPage", "readConceptPageInPage", "fillSearchInPage",
            "readPileInPage", "readSbcInPage", "placeSquadInPage", "clubSquadsInPage", "squadMapInPage",
            "openSbcInPage", "objectivesInPage", "cacheMissingInPage", "submitSbcInPage",
            "buyMissingInPage", "transferActInPage",
            "marketLowInPage", "transferMetaInPage",
        )
        // The count includes the request just added, so a 46th concurrent request is refused.
        if (name !in allowed || pending.size > 45) {
            fail(id, "İşlem şu anda kullanılamıyor.")
            return
        }
        // Commands that change the account need the app in the foreground.
        val writing = when (name) {
            "submitSbcInPage", "placeSquadInPage", "buyMissingInPage", "transferActInPage" -> true
            "clubSquadsInPage" -> arg.optString("kind") == "write" && !arg.optBoolean("dryRun")
            else -> false
        }
        if (writing && !active) {
            fail(id, "İşlem için uygulamaya dön.")
            return
        }
        if (writing && host.isFinishing) {
            fail(id, "Uygulama açıkken yeniden dene.")
            return
        }
        // Only tour purchases without a held key take this path. Every other buy request goes
        // straight to call.
        if (name == "buyMissingInPage" && arg.optBoolean("tour") && !arg.has("held")) {
            val items = arg.optJSONArray("items")
            val first = items?.optJSONObject(0)
            val resourceId = first?.optInt("resourceId") ?: 0
            val maxBuy = first?.optLong("maxBuy") ?: 0L
            // listNow forces the list target, which must then match the tour profit.
            val requestTarget = if (arg.optBoolean("listNow")) "list" else arg.optString("destination")
            // A tour purchase must match the approved tour, account, card and remaining budget.
            if (processing || items == null || items.length() != 1 || tourId.isBlank() ||
                arg.optString("runId") != tourId || arg.optString("account") != signingAccount ||
                resourceId !in approved || maxBuy !in 200..minOf(left, 15_000_000L) ||
                (left == Long.MAX_VALUE && first?.optBoolean("open") == true) ||
                (requestTarget != destination && requestTarget != "club") ||
                (requestTarget == "list" && arg.optInt("profit") != profit)
            ) {
                fail(id, "Tur onayı veya bütçe geçersiz. Bekleyen kartları kontrol et.")
                return
            }
            // The budget sent to the page is clamped to what remains. A missing budget reads as 0.
            arg.put("budget", minOf(left, arg.optLong("budget")))
            processing = true
            // Captured so that a result arriving after the tour ends or is replaced does not
            // change the new tour's state.
            val runId = tourId
            call(id, name, args) { value ->
                processing = false
                if (runId == tourId) {
                    val result = runCatching { JSONObject(value.orEmpty()) }.getOrNull()
                    // An unreadable or uncertain result stops the tour. A purchase that returns
                    // bought entries removes the card and subtracts spent, falling back to maxBuy:
                    // for example, left 500,000 with no spent and maxBuy 80,000 leaves 420,000.
                    if (result == null || result.optBoolean("uncertain")) stopTour()
                    else {
                        val bought = result.optJSONArray("bought")
                        if ((bought?.length() ?: 0) > 0) {
                            approved = approved - resourceId
                            if (left != Long.MAX_VALUE) left -= result.optLong("spent", maxBuy)
                        }
                    }
                }
            }
            return
        }
        // Only non-collect openings show the task view and report through taskMessage.
        if (name == "openSbcInPage" && !arg.optBoolean("collect")) {
            if (!active) {
                fail(id, "Uygulamaya dön ve görevi yeniden aç.")
                return
            }
            showTask()
            val selected = arg.optJSONArray("selectIds")?.length() ?: 0
            call(id, name, args) { value ->
                val result = runCatching { JSONObject(value.orEmpty()) }.getOrNull()
                when {
                    result == null -> taskMessage("Görev doğrulanamadı. EA bağlantını kontrol et.")
                    result.has("error") -> taskMessage(result.optString("error"))
                    result.has("warning") -> taskMessage(result.optString("warning"))
                    // For example, with three selectIds and a result of 2 selected, the
                    // incomplete-selection message is shown.
                    selected > 0 && result.optInt("selected") != selected ->
                        taskMessage("Seçim eksik. Göndermeden önce kartları kontrol et.")
                    selected > 0 -> taskMessage("$selected kart işaretlendi. Gönderim için seçimi kontrol et.")
                }
            }
            return
        }
        call(id, name, args)
    }

    private fun call(
        id: String,
        name: String,
        args: JSONArray,
        completed: ((String?) -> Unit)? = null,
    ) {
        // Captured so that any reset during this call ends it on its next step.
        val expected = generation
        val started = SystemClock.elapsedRealtime()
        val quoted = JSONObject.quote(id)
        val arguments = JSONObject.quote(args.toString())
        // The page script is installed once per page generation.
        val install = if (gameReady) "" else "if(!window['$slot']) { window['$slot'] = $code; }"
        // The snippet returns false unless the page origin and path match and a selected persona
        // id exists. Otherwise it installs the script if needed and starts the command through go
        // with the parsed arguments.
        val snippet =
            "(()=>{if(!(location.origin==='https://www.ea.com' && location.pathname.replace(/\\/$/,'')==='/ea-sports-fc/ultimate-team/web-app')" +
                "|| !window.services?.User?.getUser?.()?.getSelectedPersona?.()?.id)return false; " +
                "$install window['$slot'].go($quoted,'$name',JSON.parse($arguments));return true})()"
        // Market commands are polled faster right after they start.
        val quick = name in setOf("marketLowInPage", "transferMetaInPage", "transferActInPage") ||
            (name == "readPileInPage" && args.optJSONObject(0)?.optString("source") == "transfer")
        // Guards each read so it runs only while the page is still on the game path.
        val atGamePath = "location.origin==='https://www.ea.com' && location.pathname.replace(/\\/$/,'')==='/ea-sports-fc/ultimate-team/web-app'"
        // evaluateJavascript passes the script result as JSON text, so success arrives as the
        // string "true".
        page.evaluateJavascript(snippet) { ready ->
            if (ready != "true" || expected != generation) return@evaluateJavascript end(
                completed,
                id,
                null,
                "EA Web App girişini tamamla, ardından Yenile’ye dokun.",
            )
            gameReady = true
            val out = StringBuilder()
            // Each round rechecks the generation, the pending id and the page URL. It then
            // enforces a 240-second limit and a 40,000,000-character output limit.
            fun check() {
                if (expected != generation || id !in pending || !atGame(page.url)) return end(
                    completed,
                    id,
                    null,
                    "EA bağlantısı kesildi.",
                )
                // A timed-out or oversized result cannot be confirmed, so any running tour is
                // stopped.
                if (SystemClock.elapsedRealtime() - started > 240_000 || out.length > 40_000_000) {
                    stopTour()
                    return end(
                        completed,
                        id,
                        null,
                        "Sonuç doğrulanamadı. Tekrar denemeden önce EA ekranını kontrol et.",
                    )
                }
                page.evaluateJavascript("($atGamePath) ? window['$slot']?.read($quoted) : null") { value ->
                    if (expected != generation || id !in pending) return@evaluateJavascript end(
                        completed,
                        id,
                        null,
                        "Sayfa değişti.",
                    )
                    // A null script result arrives as the text "null", which fails to parse and
                    // ends the call.
                    val part = runCatching { JSONObject(value) }.getOrNull()
                        ?: return@evaluateJavascript end(
                            completed,
                            id,
                            null,
                            "EA yanıtı alınamadı. Girişi kontrol et.",
                        )
                    val events = part.optJSONArray("events")
                    if (events != null && events.length() > 0) {
                        emit("window.FutEvents?.(JSON.parse(${JSONObject.quote(events.toString())}))")
                    }
                    if (part.has("error")) return@evaluateJavascript end(
                        completed,
                        id,
                        null,
                        "EA işlemi doğrulanamadı. EA ekranını kontrol et.",
                    )
                    // Partial output accumulates across rounds until a round reports done.
                    out.append(part.optString("part", ""))
                    if (part.optBoolean("done")) return@evaluateJavascript end(completed, id, out.toString())
                    // A round that returned a part polls again after 1 ms. A quick command polls
                    // every 40 ms during its first 2 seconds, so it waits 40 ms at 1.5 s and 160
                    // ms at 2.5 s.
                    val wait = when {
                        part.has("part") -> 1L
                        quick && SystemClock.elapsedRealtime() - started < 2_000 -> 40L
                        else -> 160L
                    }
                    ui.postDelayed(::check, wait)
                }
            }
            check()
        }
    }

    /**
     * completed runs even when the id was already answered, so processing is cleared after a
     * reset. It also runs before deliver, so tour state is updated before the panel sees the
     * reply.
     */
    private fun end(completed: ((String?) -> Unit)?, id: String, value: String?, error: String? = null) {
        completed?.invoke(value)
        deliver(id, value, error)
    }
}
