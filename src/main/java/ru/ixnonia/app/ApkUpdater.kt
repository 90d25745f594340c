package ru.ixnonia.app

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.security.DigestInputStream
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/** Self-update: download, sha256 check and install prompt. */
object ApkUpdater {
    private val running = AtomicBoolean(false)

    fun start(activity: MainActivity, url: String, sha256: String, version: String) {
        if (!BuildConfig.ENABLE_APK_UPDATER) return
        if (url.isBlank()) return toast(activity, activity.getString(R.string.apk_no_url))
        if (sha256.isBlank()) return toast(activity, activity.getString(R.string.apk_no_sha))
        if (!running.compareAndSet(false, true)) return toast(activity, activity.getString(R.string.apk_already_running))
        // The cache folder that xml/file_paths shares as "updates".
        val file = File(activity.cacheDir, "updates/ixnonia-update.apk")
        thread {
            val error = try {
                val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 20_000
                    readTimeout = 60_000 // no byte for a minute: the download is stuck
                }
                val code = conn.responseCode
                if (code !in 200..299) activity.getString(R.string.apk_server_http, code) else {
                    file.parentFile!!.mkdirs()
                    val md = MessageDigest.getInstance("SHA-256")
                    DigestInputStream(conn.inputStream, md).use { input -> file.outputStream().use { input.copyTo(it) } }
                    conn.disconnect()
                    val hex = md.digest().joinToString("") { "%02x".format(it) }
                    if (hex.equals(sha256, ignoreCase = true)) null
                    else activity.getString(R.string.apk_sha_mismatch).also { file.delete() }
                }
            } catch (e: SocketTimeoutException) {
                activity.getString(R.string.apk_download_stuck)
            } catch (e: Exception) {
                activity.getString(R.string.apk_download_error)
            }
            running.set(false)
            activity.runOnUiThread { if (error != null) toast(activity, error) else install(activity, file) }
        }
    }

    private fun install(activity: MainActivity, file: File) {
        if (!activity.packageManager.canRequestPackageInstalls()) {
            toast(activity, activity.getString(R.string.apk_allow_install))
            runCatching {
                activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}")))
            }
            return
        }
        try {
            val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", file)
            activity.startActivity(Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        } catch (e: Exception) {
            toast(activity, activity.getString(R.string.apk_installer_failed))
        }
    }

    private fun toast(activity: MainActivity, text: String) =
        activity.runOnUiThread { Toast.makeText(activity, text, Toast.LENGTH_LONG).show() }
}
