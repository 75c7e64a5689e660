/*
 * Tests, under Robolectric, what MainActivity sets up when it is started the way the launcher
 * starts it. It checks that the WebView loads the bundled game page with JavaScript and DOM
 * storage on, that the AndroidBridge interface and the keep-screen-on flag are in place, that
 * console output is logged, and that the WebView follows pause, resume and destroy. Each test gets
 * a fresh activity from launch(), reaches the WebView and bridge through the page and bridge
 * extensions, and inspects them via Robolectric shadows.
 */
package com.mivaza.rush

import android.webkit.ConsoleMessage
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startShowsThePageWithTheBridge() {
        val activity = launch().get()
        val web = shadowOf(activity.page)
        assertEquals("file:///android_asset/game/index.html", web.lastLoadedUrl)
        assertTrue(activity.page.settings.javaScriptEnabled && activity.page.settings.domStorageEnabled)
        assertTrue(web.getJavascriptInterface("AndroidBridge") is MainActivity.AndroidBridge)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        // Reads the packaged asset itself to confirm that the page calls checkForUpdates() and
        // mentions 'updateAvailable', the name the update check later sends in evaluated
        // JavaScript.
        val html = activity.assets.open("game/index.html").bufferedReader().readText()
        assertTrue(html.contains("checkForUpdates()") && html.contains("'updateAvailable'"))
    }

    @Test
    fun bridgeGivesTheInstalledVersionAndShowsToasts() {
        val bridge = launch().get().bridge
        // The update tests compare manifests against these installed values, code 1 and name
        // 1.0.0.
        assertEquals(1, bridge.getVersionCode())
        assertEquals("1.0.0", bridge.getVersionName())
        bridge.showToast("Hello from the page")
        // Idling the main looper runs any work that showToast posted there before the toast is
        // read.
        ShadowLooper.idleMainLooper()
        assertEquals("Hello from the page", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pageConsoleMessagesAreLogged() {
        val chrome = shadowOf(launch().get().page).webChromeClient
        assertTrue(chrome.onConsoleMessage(ConsoleMessage("Page loaded", "index.html", 7, ConsoleMessage.MessageLevel.LOG)))
        // The log line is the message followed by its line and source in brackets, under the tag
        // GameJS; single() also fails if more than one line was logged there.
        assertEquals("Page loaded [line 7 in index.html]", ShadowLog.getLogsForTag("GameJS").single().msg)
    }

    @Test
    fun webViewFollowsTheActivityLifecycle() {
        val controller = launch()
        val web = shadowOf(controller.get().page)
        controller.pause()
        assertTrue(web.wasOnPauseCalled())
        controller.resume()
        assertTrue(web.wasOnResumeCalled())
        // Destroy is reached only after pause and stop, so the controller walks the lifecycle in
        // that order.
        controller.pause().stop().destroy()
        assertTrue(web.wasDestroyCalled())
    }
}
