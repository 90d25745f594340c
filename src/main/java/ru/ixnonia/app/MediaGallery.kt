/*
 * Saves an image or video into the device's media collections, either downloaded from a URL or
 * decoded from Base64, and reports the outcome as a JSON object whose "ok" field is true or false.
 * Both public entry points settle on a MIME type and build a display name with safeName. They then
 * pass a writer lambda to insert, which creates the MediaStore row, streams the bytes into it and
 * removes the row if writing fails. Exceptions are caught by the public methods and returned as
 * {"ok":false,"error":...} instead of propagating.
 */
package ru.ixnonia.app

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import org.json.JSONObject
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

/**
 * Сохранение медиа в «Галерею» устройства через MediaStore.
 * Android 10+ — в коллекцию устройства (Pictures/Ixnonia, Movies/Ixnonia).
 */
object MediaGallery {
    private const val TAG = "MediaGallery"
    private const val REL_IMAGES = "Pictures/Ixnonia"
    private const val REL_VIDEO = "Movies/Ixnonia"

    fun saveUrl(ctx: Context, url: String, name: String?): JSONObject {
        val u = url.trim()
        if (u.isEmpty()) return err("empty url")
        return try {
            // Redirects are followed, with a 20 s connect timeout and a 120 s read timeout. A
            // non-2xx status returns an error before any MediaStore row exists.
            val conn = (URL(u).openConnection() as HttpURLConnection).apply {
                connectTimeout = 20_000
                readTimeout = 120_000
                instanceFollowRedirects = true
            }
            val code = conn.responseCode
            if (code !in 200..299) {
                conn.disconnect()
                return err("HTTP $code")
            }
            // The server's Content-Type wins and anything after ";" is cut, so "image/png;
            // charset=x" becomes "image/png". A non-media type such as application/octet-stream is
            // replaced by a guess from the name. Because guessMime falls back to image/jpeg,
            // octet-stream with the name "file.bin" ends up as image/jpeg.
            var mime = conn.contentType ?: guessMime(name, null)
            mime = mime.substringBefore(';').trim()
            if (!mime.startsWith("image/") && !mime.startsWith("video/")) {
                val g = guessMime(name, null)
                if (g.startsWith("image/") || g.startsWith("video/")) mime = g
            }
            val display = safeName(name, mime)
            // The response stream is closed by use whether insert returns or throws.
            conn.inputStream.use { input ->
                insert(ctx, display, mime) { out -> input.copyTo(out) }
            }.also { conn.disconnect() }
        } catch (e: Exception) {
            Log.w(TAG, "saveUrl failed", e)
            err(e.message ?: "save failed")
        }
    }

    fun saveBase64(ctx: Context, b64: String, name: String?, mimeHint: String?): JSONObject {
        val data = b64.trim()
        if (data.isEmpty()) return err("empty data")
        return try {
            // Malformed Base64 throws IllegalArgumentException, which the catch below turns into
            // an error result.
            val bytes = Base64.decode(data, Base64.DEFAULT)
            if (bytes.isEmpty()) return err("empty data")
            // A non-blank hint is used as given, so a hint like "text/plain" is kept here and
            // insert then rejects it with "not media".
            val mime = (mimeHint?.takeIf { it.isNotBlank() } ?: guessMime(name, null))
                .substringBefore(';').trim()
            val display = safeName(name, mime)
            insert(ctx, display, mime) { out -> out.write(bytes) }
        } catch (e: Exception) {
            Log.w(TAG, "saveBase64 failed", e)
            err(e.message ?: "save failed")
        }
    }

    private fun insert(
        ctx: Context,
        name: String,
        mime: String,
        write: (OutputStream) -> Unit,
    ): JSONObject {
        val isVideo = mime.startsWith("video/")
        val isImage = mime.startsWith("image/")
        if (!isVideo && !isImage) return err("not media")
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.MediaColumns.RELATIVE_PATH, if (isVideo) REL_VIDEO else REL_IMAGES)
                // On Android 10 and later, IS_PENDING=1 keeps the item hidden from other apps
                // until it is cleared after the write.
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
        }
        // Picks the video or images table: the primary external volume on Android 10 and later, or
        // the legacy EXTERNAL_CONTENT_URI before that.
        val collection = when {
            isVideo && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ->
                MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            isVideo -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ->
                MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            else -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        }
        val resolver = ctx.contentResolver
        val uri = resolver.insert(collection, values) ?: return err("insert failed")
        try {
            resolver.openOutputStream(uri)?.use(write) ?: run {
                resolver.delete(uri, null, null)
                return err("open stream failed")
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The same ContentValues is reused after clear(), so the update touches only
                // IS_PENDING.
                values.clear()
                values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                resolver.update(uri, values, null, null)
            }
            Log.i(TAG, "saved $name → $uri")
            // "path" holds the same content URI string as "uri", not a file-system path.
            return JSONObject()
                .put("ok", true)
                .put("name", name)
                .put("uri", uri.toString())
                .put("path", uri.toString())
        } catch (e: Exception) {
            runCatching { resolver.delete(uri, null, null) }
            throw e
        }
    }

    private fun safeName(fileName: String?, mime: String): String {
        // Null or blank names become ixnonia_<millis>. Characters not allowed in file names become
        // "_", so "a/b:c" gives "a_b_c".
        var n = (fileName ?: "").trim().ifBlank { "ixnonia_${System.currentTimeMillis()}" }
        n = n.replace(Regex("[\\\\/:*?\"<>|]"), "_")
        // An extension is added only when the name has no dot, for example "clip" with video/webm
        // becomes "clip.webm". A name like "v1.2" keeps no added extension.
        if (!n.contains('.')) {
            n += when {
                mime.startsWith("video/") -> when {
                    mime.contains("webm") -> ".webm"
                    mime.contains("3gpp") -> ".3gp"
                    else -> ".mp4"
                }
                mime.contains("png") -> ".png"
                mime.contains("webp") -> ".webp"
                mime.contains("gif") -> ".gif"
                else -> ".jpg"
            }
        }
        return n
    }

    /**
     * Matches the extension case-insensitively. The mime argument is only a fallback, and both
     * callers here pass null, so any unlisted extension, ".jpg" included, yields image/jpeg.
     */
    private fun guessMime(fileName: String?, mime: String?): String {
        val low = (fileName ?: "").lowercase(Locale.US)
        return when {
            low.endsWith(".png") -> "image/png"
            low.endsWith(".webp") -> "image/webp"
            low.endsWith(".gif") -> "image/gif"
            low.endsWith(".mp4") -> "video/mp4"
            low.endsWith(".webm") -> "video/webm"
            low.endsWith(".mov") -> "video/quicktime"
            else -> mime?.takeIf { it.isNotBlank() } ?: "image/jpeg"
        }
    }

    private fun err(msg: String): JSONObject = JSONObject().put("ok", false).put("error", msg)

    /** Имя стандартной папки Pictures. */
    fun picturesDir(): String {
        // Returns the standard directory name constant, not an absolute path.
        return Environment.DIRECTORY_PICTURES
    }
}
