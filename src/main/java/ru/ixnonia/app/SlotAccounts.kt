package ru.ixnonia.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * The accounts signed in on this device, as the page keeps them in accounts_json
 * (setAccountsJson): a JSON array of {"id", "name", "token", "current", "unread"}, where
 * "current" marks the account the page shows and "unread" is kept here from pushes.
 */
object SlotAccounts {
    private fun prefs(ctx: Context) = ctx.applicationContext.getSharedPreferences("ixnonia", Context.MODE_PRIVATE)

    private fun accounts(ctx: Context): JSONArray =
        runCatching { JSONArray(prefs(ctx).getString("accounts_json", "") ?: "") }.getOrDefault(JSONArray())

    private fun find(list: JSONArray, userId: Int): JSONObject? {
        if (userId <= 0) return null
        for (i in 0 until list.length()) {
            val a = list.optJSONObject(i) ?: continue
            if (a.optInt("id") == userId) return a
        }
        return null
    }

    /** A text field; optString would give "null" for a JSON null. */
    private fun JSONObject.text(key: String): String = if (isNull(key)) "" else optString(key).trim()

    /** Another account than the current one, signed in on this device. */
    private fun other(ctx: Context, userId: Int): JSONObject? =
        find(accounts(ctx), userId)?.takeIf { !it.optBoolean("current") }

    fun isOtherSlot(ctx: Context, userId: Int): Boolean = other(ctx, userId) != null

    fun decorateTitle(ctx: Context, userId: Int, title: String): String {
        val a = other(ctx, userId) ?: return title
        val name = a.text("name").ifEmpty { ctx.getString(R.string.account_fallback) }
        return "$title · $name"
    }

    /** That account's own token, if the page gave one. */
    fun token(ctx: Context, userId: Int): String? = other(ctx, userId)?.text("token")?.ifEmpty { null }

    fun applyUnread(ctx: Context, userId: Int, count: Int) {
        val list = accounts(ctx)
        val a = find(list, userId) ?: return
        a.put("unread", count.coerceAtLeast(0))
        prefs(ctx).edit().putString("accounts_json", list.toString()).apply()
    }
}
