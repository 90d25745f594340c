package ru.ixnonia.app

import android.content.Context
import org.json.JSONObject

/**
 * Process-wide state shared by the activity, the push service and the call parts. What must hold
 * across components (decline, accept) lives in the "ixnonia" prefs.
 */
object AppState {
    private const val PREFS = "ixnonia"
    /** A decline flag older than this is stale and lapses. */
    private const val DECLINE_TTL_MS = 15_000L

    /** MainActivity is between onResume and onPause. */
    @Volatile
    var mainResumed = false

    /** MainActivity lives, so the page's socket can show notifications itself. */
    @Volatile
    var processWarm = false

    private fun prefs(ctx: Context) = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun isDeclinePending(ctx: Context): Boolean {
        val at = prefs(ctx).getLong("decline_pending_at", 0L)
        if (at <= 0L) return false
        if (System.currentTimeMillis() - at >= DECLINE_TTL_MS) {
            setDeclinePending(ctx, false)
            return false
        }
        return true
    }

    fun setDeclinePending(ctx: Context, on: Boolean) {
        prefs(ctx).edit().putLong("decline_pending_at", if (on) System.currentTimeMillis() else 0L).apply()
    }

    /** Native call UI only while the main screen is not resumed and no decline is pending. */
    fun allowNativeCallUi(ctx: Context): Boolean = !mainResumed && !isDeclinePending(ctx)

    /** Shade notifications only while the main screen is not resumed. */
    fun wantsShadeNotify(ctx: Context): Boolean = !mainResumed

    fun setAcceptPending(ctx: Context, video: Boolean, chatId: Int, callId: String, userId: Int) {
        val json = JSONObject()
            .put("video", video)
            .put("chatId", chatId)
            .put("callId", callId)
            .put("userId", userId)
        prefs(ctx).edit().putString("accept_pending", json.toString()).apply()
    }

    /** The pending accept as a JSON object string, or null when none. */
    fun peekAcceptPendingJson(ctx: Context): String? = prefs(ctx).getString("accept_pending", null)

    fun clearAcceptPending(ctx: Context) {
        prefs(ctx).edit().remove("accept_pending").apply()
    }
}
