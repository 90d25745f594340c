/*
 * Builds authenticated calls to the chat backend from the token and server address kept in the
 * "ixnonia" SharedPreferences. resolveSession pairs the server with the token, or gives null when
 * the token is blank, so each entry point stops early when there is no auth. sendTextAsync and
 * markReadAsync check their input on the caller's thread, then run postJson on a new thread and
 * log the status or the exception. Nothing is returned to the caller. fileUrl instead returns a
 * URL that carries the token as a query parameter.
 */
package ru.ixnonia.app

import android.content.Context
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/** HTTP helpers to the backend using the auth token stored in SharedPreferences. */
object IxnoniaApiHttp {
    private const val TAG = "IxnoniaApi"

    /**
     * Returns null for a blank id or a missing token. The token is URL-encoded so characters such
     * as '+' or '&' survive in the query string, while the id is inserted as trimmed.
     */
    fun fileUrl(ctx: Context, fileId: String): String? {
        val id = fileId.trim()
        if (id.isEmpty()) return null
        val session = resolveSession(ctx) ?: return null
        return "${session.first}/api/files/$id?token=${URLEncoder.encode(session.second, "UTF-8")}"
    }

    fun sendTextAsync(ctx: Context, chatId: Int, text: String) {
        val trimmed = text.trim()
        // Non-positive chat ids and whitespace-only text are dropped silently, with no log line.
        if (chatId <= 0 || trimmed.isEmpty()) return
        val session = resolveSession(ctx)
        if (session == null) {
            Log.w(TAG, "sendText: no auth")
            return
        }
        val (server, token) = session
        // Each call starts its own thread, so there is no ordering between two sends. Only thrown
        // exceptions count as failures; an error status is just logged.
        Thread {
            try {
                val body = JSONObject()
                    .put("type", "text")
                    .put("text", trimmed)
                val code = postJson("$server/api/chats/$chatId/messages", token, body)
                Log.i(TAG, "sendText HTTP $code chat=$chatId")
            } catch (e: Exception) {
                Log.w(TAG, "sendText failed", e)
            }
        }.start()
    }

    fun markReadAsync(ctx: Context, chatId: Int) {
        if (chatId <= 0) return
        val session = resolveSession(ctx)
        if (session == null) {
            Log.w(TAG, "markRead: no auth")
            return
        }
        val (server, token) = session
        Thread {
            try {
                // Sends the largest Int as message_id rather than a specific message id.
                val code = postJson("$server/api/chats/$chatId/read", token, JSONObject().put("message_id", Int.MAX_VALUE))
                Log.i(TAG, "markRead HTTP $code chat=$chatId")
            } catch (e: Exception) {
                Log.w(TAG, "markRead failed", e)
            }
        }.start()
    }

    /**
     * POSTs [body] as JSON with the bearer token, on the caller's thread. Reading responseCode sends
     * the request and waits for the reply; the status is returned for logging, not checked.
     */
    internal fun postJson(url: String, token: String, body: JSONObject): Int {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 12_000
            readTimeout = 12_000
            doOutput = true
            setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("Content-Type", "application/json")
        }
        // The body is written as UTF-8 and the stream is closed before responseCode is read.
        conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        val code = conn.responseCode
        conn.disconnect()
        return code
    }

    internal fun resolveSession(ctx: Context): Pair<String, String>? {
        val prefs = ctx.applicationContext.getSharedPreferences("ixnonia", Context.MODE_PRIVATE)
        // A missing value becomes "", so a missing token and a blank token both give null.
        val token = prefs.getString("auth_token", "") ?: ""
        if (token.isBlank()) return null
        return server(ctx) to token
    }

    /** The stored server without its trailing slash, else the built-in default. */
    internal fun server(ctx: Context): String {
        val prefs = ctx.applicationContext.getSharedPreferences("ixnonia", Context.MODE_PRIVATE)
        var server = (prefs.getString("api_server", "") ?: "").trim()
        if (server.isBlank()) server = "https://chat.example:8443"
        return server.trimEnd('/')
    }
}
