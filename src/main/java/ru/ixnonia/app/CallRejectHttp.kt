package ru.ixnonia.app

import android.content.Context
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** Tells the server that the user declined an incoming call. */
object CallRejectHttp {
    private const val TAG = "IxnoniaCall"

    fun rejectAsync(ctx: Context, callId: String, chatId: Int, userId: Int) {
        val session = IxnoniaApiHttp.resolveSession(ctx)
        if (session == null) {
            Log.w(TAG, "reject: no auth")
            return
        }
        // Another account's call is declined with that account's token, where the page gave one.
        val server = session.first
        val token = SlotAccounts.token(ctx, userId) ?: session.second
        Thread {
            try {
                val conn = (URL("$server/api/calls/decline").openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = 12_000
                    readTimeout = 12_000
                    doOutput = true
                    setRequestProperty("Authorization", "Bearer $token")
                    setRequestProperty("Content-Type", "application/json")
                }
                val body = JSONObject()
                    .put("call_id", callId)
                    .put("chat_id", chatId)
                    .put("user_id", userId)
                    .toString()
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                Log.i(TAG, "reject HTTP ${conn.responseCode} call=$callId chat=$chatId")
                conn.disconnect()
            } catch (e: Exception) {
                Log.w(TAG, "reject failed", e)
            }
        }.start()
    }
}
