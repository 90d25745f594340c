package ru.ixnonia.app

import android.content.Context
import android.util.Log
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
                val body = JSONObject()
                    .put("call_id", callId)
                    .put("chat_id", chatId)
                    .put("user_id", userId)
                val code = IxnoniaApiHttp.postJson("$server/api/calls/decline", token, body)
                Log.i(TAG, "reject HTTP $code call=$callId chat=$chatId")
            } catch (e: Exception) {
                Log.w(TAG, "reject failed", e)
            }
        }.start()
    }
}
