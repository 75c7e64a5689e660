/*
 * Drives the app's update check against a local UpdateServer, filling it with manifests; before
 * every test the app's LAN and web locations are pointed at that server. A check starts either
 * automatically, after finishPageLoad, or on request through the bridge. Results arrive on the
 * main looper from worker threads, so each test waits with runUntil. An automatic check stays
 * silent unless a newer version exists, while a requested one toasts every outcome. To learn which
 * APK the dialog would fetch, a test presses Update Now and reads the last path the server was
 * asked for; the server answers that path with 404.
 */
package com.mivaza.rush

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    private val server = UpdateServer()

    /**
     * This runs before each test because a check started by the test body must already reach this
     * server.
     */
    @Before fun pointAppAtServer() = server.pointApp()

    @After fun stopServer() = server.close()

    /** Asks for a check through the bridge and waits for the update dialog. */
    private fun askForDialog(bridge: MainActivity.AndroidBridge): List<String> {
        bridge.checkForUpdates()
        // Only a dialog that is showing counts; otherwise a dismissed dialog left from an earlier
        // step in the same test would end the wait.
        assertTrue(runUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
        return ShadowDialog.getLatestDialog().texts()
    }

    /** Presses the dialog's Update Now and gives the path the download asked for (this server 404s it). */
    private fun updateNowAsks(): String {
        // Clearing toasts first keeps a Download failed toast from an earlier press from ending
        // the wait early.
        ShadowToast.reset()
        ShadowDialog.getLatestDialog().press("Update Now")
        assertTrue(runUntil { ShadowToast.getTextOfLatestToast()?.contains("Download failed") == true })
        // The download is the last request because the manifest was fetched before the dialog
        // appeared.
        return server.asked.last()
    }

    @Test
    fun automaticCheckOffersOnlyANewerVersion() {
        // Version code 1 equals the installed one, so neither a dialog nor a toast may follow.
        server.serve("/lan/version.json", """{"version_code": 1, "version_name": "1.0.0"}""")
        val activity = launch().get()
        activity.finishPageLoad()
        runUntil { "/lan/version.json" in server.asked }
        // With a condition that is always false, runUntil just pumps the looper for the full
        // second.
        runUntil(1) { false } // a second for a late answer to show
        assertNull(ShadowDialog.getLatestDialog())
        assertNull(ShadowToast.getLatestToast())

        server.serve("/lan/version.json", """{"version_code": 2, "version_name": "1.1.0", "release_notes": "New track"}""")
        // Running the page-finished handler again starts a second automatic check, this time
        // against the newer manifest.
        activity.finishPageLoad()
        assertTrue(runUntil { ShadowDialog.getLatestDialog() != null })
        assertTrue(ShadowDialog.getLatestDialog().texts().containsAll(listOf("Version 1.1.0 (Current: v1.0.0)", "New track", "Later")))
        val js = shadowOf(activity.page).lastEvaluatedJavascript
        // Besides the dialog, the page is told through evaluated JavaScript, with the version name
        // and release notes as double-quoted strings.
        assertTrue(js.contains("'updateAvailable'") && js.contains("\"1.1.0\"") && js.contains("\"New track\""))
        // The absence of a toast shows that the automatic path stays silent even when an update
        // exists.
        assertNull(ShadowToast.getLatestToast())
    }

    @Test
    fun askedForCheckToastsItsOutcome() {
        val bridge = launch().get().bridge
        // A manifest holding only version_code 1 gives the up-to-date toast, which names the
        // installed version.
        server.serve("/lan/version.json", """{"version_code": 1}""")
        bridge.checkForUpdates()
        assertTrue(runUntil { ShadowToast.getTextOfLatestToast().contains("up to date") })
        assertTrue(ShadowToast.showedToast("\uD83D\uDD0D Checking for updates..."))
        assertEquals("\u2705 Dune Buggy Rush is up to date (v1.0.0)", ShadowToast.getTextOfLatestToast())

        // A non-numeric version_code gives the parse-error toast instead of a dialog.
        server.serve("/lan/version.json", """{"version_code": "two"}""")
        bridge.checkForUpdates()
        assertTrue(runUntil { ShadowToast.getTextOfLatestToast().contains("Error parsing update manifest.") })

        // Once the server is closed, both the LAN request and the web request fail, which gives
        // the unreachable toast.
        server.close()
        bridge.checkForUpdates()
        assertTrue(runUntil { ShadowToast.getTextOfLatestToast().contains("Could not reach update server.") })
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun failedLanFallsBackToWebAndItsApk() {
        // A 404 from the LAN manifest makes the check try the web one, and the APK fallback then
        // follows that web location.
        server.serve("/lan/version.json", "gone", 404)
        server.serve("/web/version.json", """{"version_code": 2}""")
        // This manifest has no version_name, yet the expected text reads Version 1.0.0, so the
        // offered name falls back to that value.
        assertTrue("Version 1.0.0 (Current: v1.0.0)" in askForDialog(launch().get().bridge))
        assertEquals("/web/MivaZaRush.apk", updateNowAsks())
    }

    @Test
    fun manifestKeysAndApkLocation() {
        val bridge = launch().get().bridge
        // When both spellings are present, version_code and version_name win: code 3 beats the
        // installed 1, the name shown is 3.0.0, and the missing release notes fall back to the
        // stock text.
        server.serve("/lan/version.json", """{"version_code": 3, "versionCode": 1, "version_name": "3.0.0", "versionName": "0.9"}""")
        val texts = askForDialog(bridge)
        assertTrue(texts.containsAll(listOf("Version 3.0.0 (Current: v1.0.0)", "Bug fixes and performance enhancements.")))
        // With neither apk_url nor download_url, the APK comes from the location whose manifest
        // answered, here the LAN one.
        assertEquals("/lan/MivaZaRush.apk", updateNowAsks())

        // versionCode alone is read when version_code is absent, and download_url replaces the
        // fallback location.
        server.serve("/lan/version.json", """{"versionCode": 2, "download_url": "${server.url("/download.apk")}"}""")
        askForDialog(bridge)
        assertEquals("/download.apk", updateNowAsks())

        // When both are given, apk_url is preferred over download_url.
        server.serve("/lan/version.json", """{"version_code": 2, "apk_url": "${server.url("/app.apk")}", "download_url": "${server.url("/download.apk")}"}""")
        askForDialog(bridge)
        assertEquals("/app.apk", updateNowAsks())
    }
}
