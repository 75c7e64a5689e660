/*
 * Boots the app from its launcher intent and sends its LAN update and APK locations to the server
 * named by the update.server property. It then prints the loaded page, any update dialog, the
 * latest toast and the last JavaScript sent to the page. It uses launch, finishPageLoad and
 * runUntil to start the activity, fire the load-finished hook and pump the main looper while the
 * check runs on worker threads.
 */
package com.mivaza.rush

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Not a test (it asserts nothing, and `mvn test` does not pick it up): starts the app in its host, Robolectric,
 * from the launcher intent, against the update server at -Dupdate.server (default: the stand-in in
 * stubs/update-server on 127.0.0.1:8000), and prints what the screen shows. See the README.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val server = System.getProperty("update.server", "http://127.0.0.1:8000")
        MainActivity.UPDATE_URL_LAN = "$server/mivaza/version.json"
        MainActivity.APK_FALLBACK_LAN = "$server/mivaza/MivaZaRush.apk"
        val activity = launch().get()
        println("Started ${activity.javaClass.simpleName}, showing ${shadowOf(activity.page).lastLoadedUrl}")
        // Finishing the load and letting the delay pass is what starts the automatic update check.
        activity.finishPageLoad()
        // The check asks the LAN server (2.5 s at most), then the web one (4 s at most).
        runUntil(8) { ShadowDialog.getLatestDialog() != null }
        // runUntil returns false instead of failing when no dialog comes within eight seconds, so
        // a null dialog is reported here.
        val dialog = ShadowDialog.getLatestDialog()
        println(if (dialog == null) "No update dialog" else "Update dialog: " + dialog.texts().joinToString(" | "))
        ShadowToast.getTextOfLatestToast()?.let { println("Toast: $it") }
        println("JavaScript to the page: ${shadowOf(activity.page).lastEvaluatedJavascript}")
    }
}
