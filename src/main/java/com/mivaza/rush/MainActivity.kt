/*
 * Runs a game page bundled in the app's assets inside a full-screen WebView and carries an in-app
 * update flow beside it. After each finished page load a delayed, silent check runs
 * checkForUpdates, which fetches a JSON manifest on a worker thread, trying the LAN address before
 * the web one. If the remote version code beats the installed one, it shows a dialog and fires an
 * updateAvailable event into the page. "Update Now" downloads the APK and checks its package name
 * and signers before handing it to the system installer. When install permission is missing,
 * pendingInstallFile parks the file until onResume; worker threads reach the UI only through
 * mainHandler, and AndroidBridge lets page scripts start a check.
 */
package com.mivaza.rush

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import org.json.JSONObject
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

/**
 * Owns one WebView for its whole life: it is built in onCreate, paused and resumed with the
 * activity and destroyed in onDestroy.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Set in onCreate before any lifecycle callback or posted runnable can read it.
     */
    private lateinit var webView: WebView
    /**
     * Main-looper handler used by every worker thread to post UI work back, and for the delayed
     * automatic check.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    // Update manifest endpoints and APK fallback locations; settable, so a run can point them elsewhere
    companion object {
        // Tried first, with a 2500 ms timeout; a manifest served from here makes a missing
        // download URL fall back to APK_FALLBACK_LAN.
        var UPDATE_URL_LAN = "http://10.0.0.1/mivaza/version.json"
        // Tried with a 4000 ms timeout only when the LAN fetch threw, whether from a timeout, an
        // unreachable host or a non-200 reply.
        var UPDATE_URL_WEB = "https://updates.example/mivaza/version.json"
        // The two APK fallbacks are used only when the manifest has neither apk_url nor
        // download_url; the one chosen matches the host that served the manifest.
        var APK_FALLBACK_LAN = "http://10.0.0.1/mivaza/MivaZaRush.apk"
        var APK_FALLBACK_WEB = "https://updates.example/mivaza/MivaZaRush.apk"
    }

    /**
     * Suppresses the lint warning that enabling JavaScript in a WebView triggers.
     */
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Enable hardware acceleration for the window before view creation
        window.setFlags(
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
        )

        // Keep screen on during gameplay
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // The WebView is built in code with no layout file and becomes the activity's whole
        // content view.
        webView = WebView(this).apply {
            setBackgroundColor(Color.BLACK)

            // Hardware accelerated layer for canvas drawing
            setLayerType(View.LAYER_TYPE_HARDWARE, null)

            // Hide scrollbars for unhindered game view
            isVerticalScrollBarEnabled = false
            isHorizontalScrollBarEnabled = false
            overScrollMode = View.OVER_SCROLL_NEVER

            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                allowFileAccess = true
                allowContentAccess = true
                // Lets the page start audio or video without a prior touch.
                mediaPlaybackRequiresUserGesture = false
                cacheMode = WebSettings.LOAD_DEFAULT
                
                // Fit the page to the viewport and disable zooming
                useWideViewPort = true
                loadWithOverviewMode = true
                builtInZoomControls = false
                displayZoomControls = false
                setSupportZoom(false)
            }

            // Register JS Bridge for getting versionName/code & calling native update
            addJavascriptInterface(AndroidBridge(), "AndroidBridge")

            // onPageFinished fires for every completed load, so a reload or navigation schedules
            // one more silent update check.
            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    // Re-apply immersive mode once the page has loaded
                    hideSystemUI()

                    // Launch automatic check for updates shortly after game begins
                    mainHandler.postDelayed({
                        // Silent mode shows no toasts; the user only sees something when a newer
                        // version is found.
                        checkForUpdates(userInitiated = false)
                    }, 2500)
                }
            }

            webChromeClient = object : WebChromeClient() {
                // Log console outputs to Android Logcat for debugging
                override fun onConsoleMessage(message: ConsoleMessage?): Boolean {
                    Log.d("GameJS", "${message?.message()} [line ${message?.lineNumber()} in ${message?.sourceId()}]")
                    // Returning true marks the message as handled, so the WebView does not log it
                    // again itself.
                    return true
                }
            }
        }

        setContentView(webView)

        // Hide system bars for immersive full-screen gaming experience
        // (after setContentView: the insets controller needs the decor view)
        hideSystemUI()

        // Load primary index.html
        webView.loadUrl("file:///android_asset/game/index.html")
    }

    /**
     * Called from onCreate, onPageFinished, onWindowFocusChanged and onResume, because the system
     * can bring the bars back after dialogs, focus changes or returning from another app.
     */
    private fun hideSystemUI() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Lets content draw behind where the system bars would be, rather than being inset by
            // them.
            window.setDecorFitsSystemWindows(false)
            val controller = window.insetsController
            // insetsController can be null when the window has no decor view yet; then the bars
            // are left as they are.
            if (controller != null) {
                controller.hide(
                    WindowInsets.Type.statusBars() or
                    WindowInsets.Type.navigationBars()
                )
                controller.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            // Older API path: IMMERSIVE_STICKY gives the same swipe-to-peek behaviour the
            // controller branch asks for.
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                    )
        }
    }

    // --- Android Version Data helpers ---
    fun getInstalledVersionCode(): Int {
        // The result is compared against the manifest's code in checkForUpdates, so the fallback
        // of 1 decides whether an update is offered when the lookup fails.
        return try {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // toInt keeps only the low 32 bits of the long code.
                packageInfo.longVersionCode.toInt()
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode
            }
        } catch (e: Exception) {
            1
        }
    }

    /**
     * Used in the request user agent, the dialog subtitle, the "up to date" toast and the JS
     * bridge; both a null name and a failed lookup yield the same default.
     */
    fun getInstalledVersionName(): String {
        return try {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            packageInfo.versionName ?: "1.0.0"
        } catch (e: Exception) {
            "1.0.0"
        }
    }

    // --- Automatic Update Checking Logic ---
    fun checkForUpdates(userInitiated: Boolean) {
        // userInitiated only controls the progress and result toasts; the update dialog appears
        // either way when a newer code is found.
        if (userInitiated) {
            Toast.makeText(this, "\uD83D\uDD0D Checking for updates...", Toast.LENGTH_SHORT).show()
        }

        // Network I/O runs on a new thread for each call, because Android forbids network calls on
        // the main thread; two overlapping calls run independently.
        Thread {
            var manifestJsonStr: String? = null
            var hitLAN = false

            // 1. Try the local LAN address first
            try {
                manifestJsonStr = fetchUrl(UPDATE_URL_LAN, 2500)
                // Reached only if fetchUrl returned, so a non-200 LAN reply still leaves hitLAN
                // false and moves on to the web URL.
                hitLAN = true
            } catch (e: Exception) {
                // Ignore LAN failure, fallback to web
            }

            // 2. Fall back to Live Web URL if LAN was unreachable
            if (manifestJsonStr == null) {
                try {
                    manifestJsonStr = fetchUrl(UPDATE_URL_WEB, 4000)
                } catch (e: Exception) {
                    // Both offline
                }
            }

            if (manifestJsonStr != null) {
                try {
                    val json = JSONObject(manifestJsonStr)
                    // Snake-case keys win over camelCase; if both are absent the code defaults to
                    // 1, so an installed code of 1 or more is never beaten. A non-integer
                    // version_code makes getInt throw into the catch below.
                    val remoteVersionCode = if (json.has("version_code")) json.getInt("version_code") else json.optInt("versionCode", 1)
                    val remoteVersionName = if (json.has("version_name")) json.getString("version_name") else json.optString("versionName", "1.0.0")
                    
                    // Precedence is apk_url, then download_url, then the fallback from the same
                    // host; for example, a LAN manifest with neither key downloads from
                    // APK_FALLBACK_LAN.
                    val apkUrl = if (json.has("apk_url")) {
                        json.getString("apk_url")
                    } else if (json.has("download_url")) {
                        json.getString("download_url")
                    } else {
                        if (hitLAN) APK_FALLBACK_LAN else APK_FALLBACK_WEB
                    }
                    
                    val releaseNotes = json.optString("release_notes", "Bug fixes and performance enhancements.")

                    // Read on the worker thread; the comparison itself happens in the posted
                    // block.
                    val localVersionCode = getInstalledVersionCode()

                    mainHandler.post {
                        // Example: remote 7 against installed 6 opens the dialog and notifies the
                        // page; remote 6 shows the "up to date" toast, and only for a user-started
                        // check.
                        if (remoteVersionCode > localVersionCode) {
                            // Trigger Dialog on main-thread
                            showUpdateDialog(remoteVersionName, releaseNotes, apkUrl)
                            
                            // Notify the game page that an update is available
                            val jsNotify = "window.dispatchEvent(new CustomEvent('updateAvailable', { detail: { version: ${JSONObject.quote(remoteVersionName)}, notes: ${JSONObject.quote(releaseNotes)} } }));"
                            // JSONObject.quote wraps and escapes the name and notes, so quotes or
                            // backslashes in them stay inside JavaScript string literals.
                            webView.evaluateJavascript(jsNotify, null)
                        } else {
                            if (userInitiated) {
                                Toast.makeText(this@MainActivity, "\u2705 Dune Buggy Rush is up to date (v${getInstalledVersionName()})", Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Covers malformed JSON and type mismatches in getInt or getString; silent
                    // checks swallow these errors.
                    if (userInitiated) {
                        mainHandler.post {
                            Toast.makeText(this@MainActivity, "\u26A0\uFE0F Error parsing update manifest.", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            } else {
                if (userInitiated) {
                    mainHandler.post {
                        Toast.makeText(this@MainActivity, "\u26A0\uFE0F Could not reach update server.", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }.start()
    }

    /**
     * Returns the body of a 200 reply and throws on any other status or I/O error; the timeout
     * applies to the connect and to each read separately, not to the whole transfer.
     */
    private fun fetchUrl(urlStr: String, timeoutMs: Int): String {
        val url = URL(urlStr)
        val conn = url.openConnection() as HttpURLConnection
        conn.connectTimeout = timeoutMs
        conn.readTimeout = timeoutMs
        conn.requestMethod = "GET"
        // The user agent carries the installed version name, so the server can see which build is
        // asking.
        conn.setRequestProperty("User-Agent", "MivaZaRush-Android/${getInstalledVersionName()}")

        try {
            // Reading responseCode sends the request, so connection failures surface here as
            // exceptions.
            if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                throw Exception("HTTP ${conn.responseCode}")
            }

            val reader = BufferedReader(InputStreamReader(conn.inputStream))
            val response = StringBuilder()
            var line: String?
            reader.use {
                // readLine drops line breaks and they are not re-added; that is harmless for JSON,
                // which cannot hold raw line breaks inside strings.
                while (reader.readLine().also { line = it } != null) {
                    response.append(line)
                }
            }
            return response.toString()
        } finally {
            // Runs whether the read succeeded or threw, so the connection is released on every
            // path.
            conn.disconnect()
        }
    }

    /**
     * Builds the update prompt in code; it closes through Later, through Update Now, or through
     * Back and outside taps, since cancelable is left at its default.
     */
    private fun showUpdateDialog(newVersionName: String, releaseNotes: String, apkDownloadUrl: String) {
        val dialog = Dialog(this)
        // A window feature must be requested before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        // Main dialog layout
        val contentLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply {
                setColor(Color.parseColor("#151821"))
                // dpToPx returns a float; stroke width and padding need ints, so their values are
                // truncated with toInt.
                cornerRadius = dpToPx(16f)
                setStroke(dpToPx(1.5f).toInt(), Color.parseColor("#FF6F00"))
            }
            setPadding(dpToPx(24f).toInt(), dpToPx(20f).toInt(), dpToPx(24f).toInt(), dpToPx(20f).toInt())
        }

        // Header title
        val titleTv = TextView(this).apply {
            text = "\uD83C\uDFCE\uFE0F Dune Buggy Rush Update"
            setTextColor(Color.WHITE)
            textSize = 20f
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER_HORIZONTAL
        }
        contentLayout.addView(titleTv)

        // Subtitle / Version Info
        val versionTv = TextView(this).apply {
            text = "Version $newVersionName (Current: v${getInstalledVersionName()})"
            setTextColor(Color.parseColor("#00E5FF"))
            textSize = 13f
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(0, dpToPx(6f).toInt(), 0, dpToPx(12f).toInt())
        }
        contentLayout.addView(versionTv)

        // Release Notes text in ScrollView
        val notesScroll = ScrollView(this).apply {
            // A fixed 110 dp height keeps long release notes from growing the dialog; they scroll
            // inside instead.
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dpToPx(110f).toInt()
            )
        }
        val notesTv = TextView(this).apply {
            text = releaseNotes
            setTextColor(Color.parseColor("#CFD8DC"))
            textSize = 13f
            setLineSpacing(dpToPx(3f), 1.0f)
        }
        notesScroll.addView(notesTv)
        contentLayout.addView(notesScroll)

        // Action buttons
        val buttonLayout = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            // Right-aligns the row, so Later sits left of Update Now.
            gravity = Gravity.END
            setPadding(0, dpToPx(16f).toInt(), 0, 0)
        }

        // Later Button
        val laterBtn = Button(this).apply {
            text = "Later"
            setTextColor(Color.parseColor("#90A4AE"))
            background = GradientDrawable().apply {
                setColor(Color.parseColor("#263238"))
                cornerRadius = dpToPx(8f)
            }
            setOnClickListener {
                dialog.dismiss()
            }
        }
        buttonLayout.addView(laterBtn)

        // Update Now Button
        val updateBtn = Button(this).apply {
            text = "\u2B07\uFE0F Update Now"
            setTextColor(Color.WHITE)
            typeface = Typeface.DEFAULT_BOLD
            background = GradientDrawable().apply {
                setColor(Color.parseColor("#E65100"))
                cornerRadius = dpToPx(8f)
            }
            val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            lp.setMargins(dpToPx(12f).toInt(), 0, 0, 0)
            layoutParams = lp
            
            setOnClickListener {
                // Dismissed first so the progress dialog opened by downloadAndInstallApk replaces
                // it.
                dialog.dismiss()
                downloadAndInstallApk(apkDownloadUrl)
            }
        }
        buttonLayout.addView(updateBtn)

        contentLayout.addView(buttonLayout)

        dialog.setContentView(contentLayout)

        // Define dialog window aesthetics
        dialog.window?.apply {
            // A transparent window background lets the rounded GradientDrawable corners show
            // instead of the default rectangular frame.
            setBackgroundDrawableResource(android.R.color.transparent)
            val displayMetrics = resources.displayMetrics
            // Example: a 1080 px screen at density 2.625 gives 756 px against a 1365 px cap, so
            // 756; a 2560 px screen at density 2 gives 1792 against 1040, so 1040.
            val width = (displayMetrics.widthPixels * 0.70).toInt().coerceAtMost(dpToPx(520f).toInt())
            setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        }

        dialog.show()
    }

    // --- Download & Package Installer Logic ---
    private fun downloadAndInstallApk(apkUrl: String) {
        // Prepare floating progress dialog
        val progressDialog = Dialog(this)
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Not cancelable, so only download completion or failure closes it.
        progressDialog.setCancelable(false)

        val progressLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply {
                setColor(Color.parseColor("#151821"))
                cornerRadius = dpToPx(14f)
                setStroke(dpToPx(1f).toInt(), Color.parseColor("#00E5FF"))
            }
            setPadding(dpToPx(24f).toInt(), dpToPx(20f).toInt(), dpToPx(24f).toInt(), dpToPx(20f).toInt())
        }

        val progressTitle = TextView(this).apply {
            text = "\uD83D\uDCE5 Downloading Update..."
            setTextColor(Color.WHITE)
            textSize = 16f
            typeface = Typeface.DEFAULT_BOLD
        }
        progressLayout.addView(progressTitle)

        // Horizontal style with max 100 makes progress a direct percentage.
        val progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            isIndeterminate = false
            max = 100
            progress = 0
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(0, dpToPx(14f).toInt(), 0, dpToPx(10f).toInt())
            }
        }
        progressLayout.addView(progressBar)

        val percentageTv = TextView(this).apply {
            text = "0%"
            setTextColor(Color.parseColor("#00E5FF"))
            textSize = 13f
            gravity = Gravity.END
        }
        progressLayout.addView(percentageTv)

        progressDialog.setContentView(progressLayout)
        progressDialog.window?.apply {
            setBackgroundDrawableResource(android.R.color.transparent)
            val displayMetrics = resources.displayMetrics
            // Sized like the update dialog, but smaller: 65% of the width, capped at 440 dp.
            setLayout((displayMetrics.widthPixels * 0.65).toInt().coerceAtMost(dpToPx(440f).toInt()), ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        progressDialog.show()

        Thread {
            try {
                val url = URL(apkUrl)
                val conn = url.openConnection() as HttpURLConnection
                // The 10 s limit covers connecting and the 25 s limit covers each read, so a slow
                // but steady download is not cut off.
                conn.connectTimeout = 10000
                conn.readTimeout = 25000
                // HttpURLConnection follows redirects only within the same protocol; an
                // http-to-https redirect comes back as 3xx and fails the check below.
                conn.instanceFollowRedirects = true
                conn.connect()

                if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                    throw Exception("HTTP ${conn.responseCode}: ${conn.responseMessage}")
                }

                // contentLength is -1 when the server sends no length or the size exceeds Int
                // range; then the guard below never updates the bar and it stays at 0%.
                val fileLength = conn.contentLength
                // Uses the app-specific external files directory, or cacheDir when that is
                // unavailable; the fixed name means each download replaces the previous file.
                val outFile = File(getExternalFilesDir(null) ?: cacheDir, "MivaZaRush-update.apk")
                if (outFile.exists()) {
                    outFile.delete()
                }

                val input = conn.inputStream
                val output = FileOutputStream(outFile)

                // DEFAULT_BUFFER_SIZE is the Kotlin standard library's 8 KiB buffer size.
                val data = newDownloadBuffer()
                var total: Long = 0
                var count: Int
                var lastUpdateTime = System.currentTimeMillis()

                try {
                    while (input.read(data).also { count = it } != -1) {
                        total += count
                        output.write(data, 0, count)

                        // Update progress UI at most once every 250ms
                        if (fileLength > 0 && System.currentTimeMillis() - lastUpdateTime > 250) {
                            lastUpdateTime = System.currentTimeMillis()
                            // total is a Long, so total * 100 cannot overflow for large files; for
                            // example, 3,000,000 of 12,000,000 bytes gives 25.
                            val percent = (total * 100 / fileLength).toInt()
                            // The lambda captures this pass's percent, so later reads cannot
                            // change what it shows.
                            mainHandler.post {
                                progressBar.progress = percent
                                percentageTv.text = "$percent%"
                            }
                        }
                    }

                    output.flush()
                } finally {
                    // Streams and connection are closed on success and failure alike; a partly
                    // written file stays until the next download deletes it.
                    output.close()
                    input.close()
                    conn.disconnect()
                }

                // Done downloading!
                mainHandler.post {
                    progressDialog.dismiss()
                    installDownloadedApk(outFile)
                }

            } catch (e: Exception) {
                // Any failure, including a non-200 status, closes the progress dialog and shows
                // the exception message.
                mainHandler.post {
                    progressDialog.dismiss()
                    Toast.makeText(this@MainActivity, "\u26A0\uFE0F Download failed: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    /**
     * A new buffer for each download, so concurrent downloads never share one.
     */
    private fun newDownloadBuffer(): ByteArray {
        return ByteArray(DEFAULT_BUFFER_SIZE)
    }

    /**
     * APK already checked against this app's package and signers, waiting for the user to allow
     * unknown-app installs; onResume consumes it.
     */
    private var pendingInstallFile: File? = null

    /**
     * Order matters: the file is checked for content and signers before it can be parked as
     * pending, so only a matching APK ever reaches the installer.
     */
    private fun installDownloadedApk(apkFile: File) {
        if (!apkFile.exists() || apkFile.length() == 0L) {
            Toast.makeText(this, "\u26A0\uFE0F Downloaded APK file is invalid or empty.", Toast.LENGTH_SHORT).show()
            return
        }

        // Only hand over packages that are this app and signed by its own key
        if (!matchesInstalledPackage(apkFile)) {
            // A non-matching file is deleted so it cannot be installed from this path later.
            apkFile.delete()
            Toast.makeText(this, "\u26A0\uFE0F Downloaded APK does not match the installed app's signature.", Toast.LENGTH_LONG).show()
            return
        }

        // Check if installing from third party apps is allowed
        if (!packageManager.canRequestPackageInstalls()) {
            // Prompt user to enable permission
            pendingInstallFile = apkFile
            Toast.makeText(this, "\u26A0\uFE0F Please allow 'Install unknown apps' for Dune Buggy Rush, then return to finish updating.", Toast.LENGTH_LONG).show()
            
            val permIntent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                data = Uri.parse("package:$packageName")
            }
            // Returns here; onResume retries once the user comes back with the permission granted,
            // and the file stays pending otherwise.
            startActivity(permIntent)
            return
        }

        // Trigger standard package installer
        try {
            val apkUri = FileProvider.getUriForFile(
                this,
                "$packageName.provider",
                apkFile
            )

            val installIntent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(apkUri, "application/vnd.android.package-archive")
                // Grants the installer read access to the content URI; NEW_TASK starts it in its
                // own task.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivity(installIntent)
        } catch (e: Exception) {
            Toast.makeText(this, "\u26A0\uFE0F Could not start package installer: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * True only when the APK's package name equals this app's and its signers cover the installed
     * ones; any exception, including a failed archive parse, yields false.
     */
    private fun matchesInstalledPackage(apkFile: File): Boolean {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val flags = PackageManager.GET_SIGNING_CERTIFICATES
                val archive = packageManager.getPackageArchiveInfo(apkFile.absolutePath, flags) ?: return false
                if (archive.packageName != packageName) return false
                val archiveInfo = archive.signingInfo ?: return false
                val installedInfo = packageManager.getPackageInfo(packageName, flags).signingInfo ?: return false
                val installedSigners = installedInfo.apkContentsSigners ?: return false
                // With one signer the certificate history is used, so a rotated key still matches;
                // for example, installed [A] against archive history [A, B] passes.
                val archiveSigners = (if (archiveInfo.hasMultipleSigners()) archiveInfo.apkContentsSigners
                    else archiveInfo.signingCertificateHistory) ?: return false
                // Every installed signer must appear in the archive set; with multiple signers the
                // counts must also be equal, so the sets are the same.
                installedSigners.isNotEmpty() && installedSigners.all { s -> archiveSigners.any { it == s } } &&
                    (!archiveInfo.hasMultipleSigners() || archiveSigners.size == installedSigners.size)
            } else {
                @Suppress("DEPRECATION")
                val flags = PackageManager.GET_SIGNATURES
                val archive = packageManager.getPackageArchiveInfo(apkFile.absolutePath, flags) ?: return false
                if (archive.packageName != packageName) return false
                @Suppress("DEPRECATION")
                val archiveSigners = archive.signatures ?: return false
                @Suppress("DEPRECATION")
                val installedSigners = packageManager.getPackageInfo(packageName, flags).signatures ?: return false
                // The older API path needs exact set equality of signatures; Signature compares by
                // its bytes.
                archiveSigners.isNotEmpty() && archiveSigners.toSet() == installedSigners.toSet()
            }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Multiplies dp by the display density; for example, 16 dp at density 2.75 gives 44 px.
     */
    private fun dpToPx(dp: Float): Float {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp,
            resources.displayMetrics
        )
    }

    // Re-apply immersive mode whenever the window regains focus
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Focus returns after dialogs close or the notification shade is dismissed, which can
        // leave the bars showing.
        if (hasFocus) {
            hideSystemUI()
        }
    }

    override fun onResume() {
        super.onResume()
        // Resumes the WebView that onPause paused.
        webView.onResume()
        hideSystemUI()

        // Resume install if user returned from "Unknown Sources" permissions settings
        pendingInstallFile?.let { file ->
            if (packageManager.canRequestPackageInstalls()) {
                pendingInstallFile = null
                installDownloadedApk(file)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        webView.onPause()
    }

    override fun onDestroy() {
        // Destroyed before super.onDestroy, while the activity is still in place.
        webView.destroy()
        super.onDestroy()
    }

    // --- JavaScript Interface Integration ---
    inner class AndroidBridge {
        /**
         * JavaScript-interface methods run on a WebView background thread, so any UI work is
         * posted to the main thread; the getters return to the page synchronously.
         */
        @JavascriptInterface
        fun checkForUpdates() {
            mainHandler.post {
                // Runs as a user-started check, so the page's request gets toasts for every
                // outcome.
                this@MainActivity.checkForUpdates(userInitiated = true)
            }
        }

        @JavascriptInterface
        fun getVersionCode(): Int {
            return this@MainActivity.getInstalledVersionCode()
        }

        @JavascriptInterface
        fun getVersionName(): String {
            return this@MainActivity.getInstalledVersionName()
        }

        @JavascriptInterface
        fun showToast(message: String) {
            mainHandler.post {
                // Shows the page's text unchanged as a short toast.
                Toast.makeText(this@MainActivity, message, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
