/*
 * Helpers that start MainActivity in Robolectric, find its views, drive its main looper and run a
 * local HTTP server for the update tests. launch builds the activity from the package's launch
 * intent; page and bridge then find the only WebView in the window's view tree and its
 * AndroidBridge interface. Update checks and downloads run on worker threads that post back to the
 * main looper, so tests call runUntil to keep idling that looper until a condition holds. pointApp
 * must run before an update is asked for, so that the app's static URLs lead to the UpdateServer.
 */
package com.mivaza.rush

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

// Shared by the tests and Start: the app started the way its launcher starts it, and a local update server.

fun launch(): ActivityController<MainActivity> {
    val app = RuntimeEnvironment.getApplication()
    // setup() carries the activity through create, start, post-create, resume and visible, so the
    // WebView already exists when this returns.
    return Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
}

/**
 * single() throws if the view tree holds no WebView or more than one.
 */
val MainActivity.page: WebView get() = window.decorView.views().filterIsInstance<WebView>().single()

val MainActivity.bridge get() = shadowOf(page).getJavascriptInterface("AndroidBridge") as MainActivity.AndroidBridge

/** The host's part that Robolectric's WebView leaves out: the page has loaded; then the 2.5 s delay passes. */
fun MainActivity.finishPageLoad() {
    shadowOf(page).webViewClient.onPageFinished(page, shadowOf(page).lastLoadedUrl)
    // Advancing the main looper's clock by 2500 ms runs whatever the page-finished handler
    // scheduled within that delay.
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2500))
}

/** Runs the main looper while worker threads post to it, until [done] holds or [seconds] pass. */
fun runUntil(seconds: Long = 15, done: () -> Boolean): Boolean {
    // The deadline uses wall-clock time, because worker threads progress in real time while the
    // looper's clock does not.
    val end = System.currentTimeMillis() + seconds * 1000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return true
        if (System.currentTimeMillis() > end) return false
        // Sleeping 20 ms between passes gives worker threads time to post their results.
        Thread.sleep(20)
    }
}

/**
 * Walks the tree depth-first, parent before children, and includes this view itself.
 */
fun View.views(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).views() } } ?: emptyList())

fun View.texts(): List<String> = views().filterIsInstance<TextView>().map { it.text.toString() }

fun Dialog.texts() = window!!.decorView.texts()

/** Presses the dialog's button whose text ends with [label]. */
fun Dialog.press(label: String) = window!!.decorView.views().filterIsInstance<Button>().single { it.text.endsWith(label) }.performClick()

/** An HTTP server on 127.0.0.1 that answers the paths in [routes] and 404 to the rest, and records what is asked. */
class UpdateServer : AutoCloseable {
    val routes = ConcurrentHashMap<String, Pair<Int, ByteArray>>()
    val asked = CopyOnWriteArrayList<String>()
    // Port 0 lets the system pick a free port, which url() reads back from the bound address.
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            asked += exchange.requestURI.path
            val (status, body) = routes[exchange.requestURI.path] ?: (404 to ByteArray(0))
            // A length of -1 tells HttpServer there is no body, whereas 0 would mean a chunked
            // body, so empty answers must use -1.
            exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    // Serving a path again replaces its earlier answer, which lets tests change a manifest between
    // checks.
    fun serve(path: String, body: String, status: Int = 200) { routes[path] = status to body.toByteArray() }

    /** Points the app's LAN locations at /lan/ and its web ones at /web/ on this server. */
    fun pointApp() {
        MainActivity.UPDATE_URL_LAN = url("/lan/version.json")
        MainActivity.APK_FALLBACK_LAN = url("/lan/MivaZaRush.apk")
        MainActivity.UPDATE_URL_WEB = url("/web/version.json")
        MainActivity.APK_FALLBACK_WEB = url("/web/MivaZaRush.apk")
    }

    // stop(0) closes at once without waiting for running exchanges, and later requests from the
    // app then fail to connect.
    override fun close() = server.stop(0)
}
