/*
 * Covers what follows Update Now: the APK download into the app's external files folder, the
 * checks on the downloaded archive, and the hand-off to the system installer through the app's
 * FileProvider. Before each test the LAN manifest offers version 2 with an apk_url on the local
 * server, the activity is launched and install permission is granted. Robolectric's package
 * manager is also primed so that the installed app and the archive report the same signer. Each
 * test changes one of these settings and presses a dialog button through press, which runs a whole
 * check and waits until the latest dialog has closed. The success path ends in
 * assertInstallStarted, which reads the started intent and the served bytes back through its
 * content URI.
 */
package com.mivaza.rush

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.provider.Settings
import androidx.core.content.FileProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UpdateInstallTest {
    private val server = UpdateServer()
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    /**
     * This is where the download is expected to land, and hostSays registers the archive's package
     * info under this same path.
     */
    private val apk get() = File(activity.getExternalFilesDir(null), "MivaZaRush-update.apk")
    private val a = Signature("aaaa")
    private val b = Signature("bbbb")
    private val c = Signature("cccc")

    @Before
    fun startApp() {
        server.pointApp()
        server.serve("/lan/version.json", """{"version_code": 2, "apk_url": "${server.url("/app.apk")}"}""")
        server.serve("/app.apk", "APK BYTES")
        controller = launch()
        // Granted here so tests reach the installer, unless one revokes it as the permission test
        // does.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        hostSays(installed = signers(a), archive = signers(a))
    }

    @After
    fun stop() {
        server.close()
        // FileProvider keeps its paths in a static cache that would outlive this test's folders.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.set(null, HashMap<Any, Any>())
    }

    /**
     * Builds a SigningInfo whose current signers are the given ones and whose signing history is
     * past, set only when past is given.
     */
    private fun signers(vararg current: Signature, past: Array<Signature>? = null) = SigningInfo().also {
        shadowOf(it).setSignatures(arrayOf(*current))
        if (past != null) shadowOf(it).setPastSigningCertificates(past)
    }

    /** What the host's package manager reads out of the installed app and the downloaded archive. */
    private fun hostSays(installed: SigningInfo, archive: SigningInfo, archivePackage: String = "com.mivaza.rush") {
        val packageManager = shadowOf(activity.packageManager)
        // The mutable package info is changed in place, so the app later reads these signers for
        // itself.
        packageManager.getInternalMutablePackageInfo(activity.packageName).signingInfo = installed
        // Archive info is keyed by the APK's absolute path, so it applies only to a download that
        // lands at apk.
        packageManager.setPackageArchiveInfo(apk.absolutePath, PackageInfo().apply { packageName = archivePackage; signingInfo = archive })
    }

    /** Asks for a check, presses [button] in the update dialog and lets a download run to its end. */
    private fun press(button: String) {
        ShadowToast.reset()
        activity.bridge.checkForUpdates()
        assertTrue(runUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
        val dialog = ShadowDialog.getLatestDialog()
        dialog.press(button)
        // The pressed dialog must close at once, before any download has finished.
        assertFalse(dialog.isShowing)
        // The latest dialog may be one shown while the download runs, so waiting until it is gone
        // means the download has ended.
        assertTrue(runUntil { !ShadowDialog.getLatestDialog().isShowing })
    }

    private fun assertInstallStarted() {
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The installer gets a content URI under the app's provider authority, with read
        // permission granted, rather than a file path.
        assertEquals("content", intent.data!!.scheme)
        assertEquals("com.mivaza.rush.provider", intent.data!!.authority)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK, intent.flags)
        // Reading through the content resolver shows that the URI maps to the downloaded file
        // holding the served bytes.
        assertEquals("APK BYTES", activity.contentResolver.openInputStream(intent.data!!)!!.reader().readText())
    }

    @Test
    fun updateNowDownloadsAndStartsTheInstaller() {
        press("Update Now")
        assertInstallStarted()
    }

    @Test
    fun laterClosesTheDialogAndDownloadsNothing() {
        press("Later")
        runUntil(1) { false } // a second for a late download to show
        // The APK path was never requested, which shows that Later started no download.
        assertFalse("/app.apk" in server.asked)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun failedDownloadIsToasted() {
        // A 404 on the APK route gives the HTTP 404 failure toast and no installer.
        server.serve("/app.apk", "", 404)
        press("Update Now")
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("\u26A0\uFE0F Download failed: HTTP 404"))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun onlyThisAppSignedByItsOwnKeyIsInstalled() {
        // An empty 200 body lets the download succeed, but the empty archive is then rejected.
        server.serve("/app.apk", "")
        press("Update Now")
        assertEquals("\u26A0\uFE0F Downloaded APK file is invalid or empty.", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)
        server.serve("/app.apk", "APK BYTES")

        // Each case must be refused: a different package name, a different single signer, and a
        // larger signer set even though it contains every installed signer.
        val refused = listOf(
            Triple(signers(a), signers(a), "com.other.app"),
            Triple(signers(a), signers(b), "com.mivaza.rush"),
            Triple(signers(a, b), signers(a, b, c), "com.mivaza.rush"),
        )
        for ((installed, archive, archivePackage) in refused) {
            hostSays(installed, archive, archivePackage)
            press("Update Now")
            // A refused download is not kept on disk.
            assertFalse(apk.exists())
            assertTrue(ShadowToast.getTextOfLatestToast().contains("does not match the installed app's signature"))
            assertNull(shadowOf(activity).nextStartedActivity)
        }

        // A single signer whose history holds the installed key: a rotated key still matches.
        hostSays(installed = signers(a), archive = signers(b, past = arrayOf(a, b)))
        press("Update Now")
        assertInstallStarted()
    }

    @Test
    fun installWaitsForTheInstallPermission() {
        // Without install permission the app toasts a hint and opens the unknown-apps settings
        // screen for its own package instead of the installer.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(false)
        press("Update Now")
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Install unknown apps"))
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:com.mivaza.rush", settings.dataString)
        // Only the settings screen was started, so the install is still waiting.
        assertNull(shadowOf(activity).nextStartedActivity)

        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        // Returning to the foreground after the permission is granted is what starts the pending
        // install.
        controller.pause().resume()
        assertInstallStarted()
    }
}
