/*
 * Exposes native features to page script through @JavascriptInterface methods: call audio routing,
 * native call media, notifications and badges, incoming-call UI, stored auth and account data,
 * self-update, URL opening, Yandex sign-in, video compression and gallery saves. Every argument
 * arrives as a nullable String and is trimmed or coerced with asBool or asInt before use. Bridge
 * methods run on a WebView background thread, so most UI and call work is posted with
 * runOnUiThread. Those methods return before the work runs, and a true result only means the
 * request was queued. The auth token, API server, accounts JSON and FCM values all live in the
 * private "ixnonia" shared preferences.
 */
package ru.ixnonia.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.webkit.JavascriptInterface
import org.json.JSONObject

/**
 * Keeps no state of its own; everything goes through the activity, its callAudio and
 * nativeCallEngine, or singleton helpers.
 */
class IxnoniaBridge(private val activity: MainActivity) {

    // The bridges receive raw JS strings and coerce them leniently, so odd input
    // never throws here.
    private fun asBool(v: String?, fallback: Boolean = false): Boolean = when (v?.trim()?.lowercase()) {
        // Only null yields the fallback. After trimming and lowercasing, only "1", "true" and
        // "yes" are true; blank, "0" and anything else are false, so asBool("", true) is false.
        null -> fallback
        "1", "true", "yes" -> true
        else -> false
    }

    /**
     * Parses through Double, so "3.7" gives 3 and "1e2" gives 100. Null or non-numeric text gives
     * the fallback, and values beyond Int range clamp to Int.MAX_VALUE or Int.MIN_VALUE.
     */
    private fun asInt(v: String?, fallback: Int = 0): Int = v?.trim()?.toDoubleOrNull()?.toInt() ?: fallback

    // ── Native call audio routing. ──
    @JavascriptInterface
    fun hasAudioRoute(): Boolean = true

    @JavascriptInterface
    fun getAudioRoute(): String = activity.callAudio.routeLabel()

    @JavascriptInterface
    fun hasHeadset(): Boolean = activity.callAudio.hasHeadsetDevice()

    @JavascriptInterface
    fun setCallAudio(speaker: String?, active: String?) {
        val wantSpk = asBool(speaker)
        // active defaults to true only when JS passes null; an empty string still makes it false.
        val isActive = asBool(active, true)
        activity.runOnUiThread { activity.callAudio.setCallAudio(wantSpk, isActive) }
    }

    /** Speaker only; active is always true. */
    @JavascriptInterface
    fun setSpeakerphone(on: String?) {
        // Behaves like setCallAudio(on, "1").
        activity.runOnUiThread { activity.callAudio.setCallAudio(asBool(on), true) }
    }

    @JavascriptInterface
    fun resetAudio() {
        activity.runOnUiThread { activity.callAudio.reset() }
    }

    // ── Native call media, driven from JS with JSON strings. ──
    @JavascriptInterface
    fun hasNativeCallMedia(): Boolean = true

    @JavascriptInterface
    fun isNativeCallMediaEnabled(): Boolean = NativeCallEngine.enabled(activity)

    @JavascriptInterface
    fun setNativeCallMediaEnabled(on: String?) {
        // The flag is stored first. The engine is initialised only when the flag is switched on,
        // and switching it off here does not tear the engine down.
        NativeCallEngine.setEnabled(activity, asBool(on))
        if (asBool(on)) activity.runOnUiThread { activity.nativeCallEngine.ensureInit() }
    }

    @JavascriptInterface
    fun nativeCallStart(json: String?): Boolean {
        // Null or blank JSON returns false without touching the engine.
        val j = json?.trim() ?: ""
        if (j.isEmpty()) return false
        // Unlike the other native-call methods, start runs synchronously on the bridge thread so
        // its Boolean result reaches JS; any exception becomes false.
        return try {
            activity.nativeCallEngine.start(j)
        } catch (e: Exception) {
            false
        }
    }

    @JavascriptInterface
    fun nativeCallSetRemote(json: String?): Boolean {
        val j = json?.trim() ?: ""
        if (j.isEmpty()) return false
        // Returns true once the call is queued; a failure inside setRemoteDescription is not
        // reported back to JS.
        activity.runOnUiThread { activity.nativeCallEngine.setRemoteDescription(j) }
        return true
    }

    @JavascriptInterface
    fun nativeCallAddIce(json: String?): Boolean {
        val j = json?.trim() ?: ""
        if (j.isEmpty()) return false
        // As with the remote description, true only confirms the candidate was queued.
        activity.runOnUiThread { activity.nativeCallEngine.addIceCandidate(j) }
        return true
    }

    @JavascriptInterface
    fun nativeCallSetMuted(muted: String?) {
        activity.runOnUiThread { activity.nativeCallEngine.setMuted(asBool(muted)) }
    }

    @JavascriptInterface
    fun nativeCallHangup() {
        activity.runOnUiThread { activity.nativeCallEngine.hangup() }
    }

    @JavascriptInterface
    fun setOrientation(mode: String?) {
        // A null mode becomes "portrait"; any other string is passed through unchecked.
        activity.runOnUiThread { activity.setOrientation(mode ?: "portrait") }
    }

    @JavascriptInterface
    fun setBadge(count: String?) {
        // "5" gives 5, while "abc" or null gives 0.
        val n = asInt(count)
        activity.runOnUiThread { BadgeHelper.set(activity, n) }
    }

    /**
     * Chains through showNotifyBadge with badge "0", then showNotifySlot with userId "0".
     */
    @JavascriptInterface
    fun showNotify(title: String?, body: String?, chatId: String?) =
        showNotifyBadge(title, body, chatId, "0")

    @JavascriptInterface
    fun showNotifyBadge(title: String?, body: String?, chatId: String?, badge: String?) =
        showNotifySlot(title, body, chatId, badge, "0")

    // Текст-сообщение: все аргументы — safe-string (без жёсткого JSON-parse).
    @JavascriptInterface
    fun showNotifySlot(title: String?, body: String?, chatId: String?, badge: String?, userId: String?) {
        // chatId, badge and userId all go through asInt, so a missing or non-numeric value becomes
        // 0.
        val cid = asInt(chatId)
        val n = asInt(badge)
        val uid = asInt(userId)
        activity.runOnUiThread {
            // A null title becomes "Ixnonia" and a null body becomes ""; blank strings are kept as
            // they are.
            NotifyHelper.show(activity, title ?: "Ixnonia", body ?: "", cid, false, n, uid)
        }
    }

    @JavascriptInterface
    fun isMainResumed(): Boolean = AppState.mainResumed

    @JavascriptInterface
    fun wantsShadeNotify(): Boolean = AppState.wantsShadeNotify(activity)

    // Incoming call from JS: reported to the OS call account unless the native call UI
    // is currently not allowed.
    @JavascriptInterface
    fun showCallNotify(title: String?, body: String?, chatId: String?) {
        // Passes an empty call id and avatar to the private five-argument overload.
        showCallNotifyId(title, body, chatId, "", "")
    }

    @JavascriptInterface
    fun showCallNotifyId(title: String?, body: String?, chatId: String?, callId: String?) {
        showCallNotifyId(title, body, chatId, callId, "")
    }

    @JavascriptInterface
    fun showCallNotifyAvatar(title: String?, body: String?, chatId: String?, callId: String?, avatar: String?) {
        showCallNotifyId(title, body, chatId, callId, avatar)
    }

    /**
     * Every public showCallNotify variant ends here; the four-argument public method shares this
     * name and supplies an empty avatar.
     */
    private fun showCallNotifyId(title: String?, body: String?, chatId: String?, callId: String?, avatar: String?) {
        val cid = asInt(chatId)
        // The string resources are used only for null; a blank body or title is shown as sent.
        val bodyStr = body ?: activity.getString(R.string.call_tap_to_answer)
        val titleStr = title ?: activity.getString(R.string.incoming_call)
        // Video mode comes from CallNotify.resolveVideo, called with null and the resolved body
        // text.
        val video = CallNotify.resolveVideo(null, bodyStr)
        val id = callId?.trim() ?: ""
        val av = avatar?.trim() ?: ""
        // The check runs here to avoid queuing work, and again on the UI thread because the state
        // can change in between.
        if (!AppState.allowNativeCallUi(activity)) {
            Log.i("IxnoniaCall", "showCallNotify skipped (fg/decline)")
            return
        }
        activity.runOnUiThread {
            // The state may have changed before the UI thread got here.
            if (!AppState.allowNativeCallUi(activity)) return@runOnUiThread
            // Suppression for this chat is cleared before the call is reported to the OS call
            // account.
            CallNotify.clearSuppress(cid)
            CallAccount.reportIncoming(activity, titleStr, bodyStr, cid, video, id, av)
        }
    }

    @JavascriptInterface
    fun getAcceptPending(): String? = AppState.peekAcceptPendingJson(activity)

    @JavascriptInterface
    fun clearAcceptPending() {
        AppState.clearAcceptPending(activity)
    }

    // ── Auth session and accounts, kept in the private "ixnonia" prefs. ──
    @JavascriptInterface
    fun setAuthSession(token: String?, server: String?) {
        // An empty token removes the stored token, but an empty server leaves the stored server
        // unchanged.
        val t = token?.trim() ?: ""
        val s = server?.trim() ?: ""
        activity.getSharedPreferences("ixnonia", Context.MODE_PRIVATE).edit().apply {
            if (t.isEmpty()) remove("auth_token") else putString("auth_token", t)
            // Trailing slashes are stripped, so "host/api//" is stored as "host/api".
            if (s.isNotEmpty()) putString("api_server", s.trimEnd('/'))
        }.apply()
    }

    /**
     * Returns "" when no token has been stored.
     */
    @JavascriptInterface
    fun getAuthToken(): String =
        activity.getSharedPreferences("ixnonia", Context.MODE_PRIVATE).getString("auth_token", "") ?: ""

    @JavascriptInterface
    fun getAuthServer(): String =
        activity.getSharedPreferences("ixnonia", Context.MODE_PRIVATE).getString("api_server", "") ?: ""

    @JavascriptInterface
    fun setAccountsJson(json: String?) {
        val j = json?.trim() ?: ""
        activity.getSharedPreferences("ixnonia", Context.MODE_PRIVATE).edit().apply {
            // An empty or null value deletes the key, so getAccountsJson then returns "".
            if (j.isEmpty()) remove("accounts_json") else putString("accounts_json", j)
        }.apply()
    }

    @JavascriptInterface
    fun getAccountsJson(): String =
        activity.getSharedPreferences("ixnonia", Context.MODE_PRIVATE).getString("accounts_json", "") ?: ""

    // ── Incoming call notification and ringing UI. ──
    @JavascriptInterface
    fun dismissCallNotify() {
        activity.runOnUiThread { CallNotify.dismiss(activity, true) }
    }

    @JavascriptInterface
    fun clearCallNotify() {
        activity.runOnUiThread { CallNotify.clearRingingUi(activity, false) }
    }

    // JS starts and stops the native incoming ringtone with these two hooks.
    @JavascriptInterface
    fun startIncomingRing() {
        // The ringer calls run directly on the bridge thread with the application context and are
        // not posted to the UI thread.
        IncomingRinger.start(activity.applicationContext)
    }

    @JavascriptInterface
    fun stopIncomingRing() {
        IncomingRinger.stop(activity.applicationContext)
    }

    // ── Marks the OS call active and clears the ringing UI. ──
    @JavascriptInterface
    fun setCallActive() {
        activity.runOnUiThread {
            // Errors from setActive are swallowed so the ringing UI is still cleared; when
            // CallAccount.current is null, only the clear happens.
            try {
                CallAccount.current?.setActive()
            } catch (e: Exception) {
            }
            CallNotify.clearRingingUi(activity)
        }
    }

    @JavascriptInterface
    fun bringToFront() {
        activity.runOnUiThread { activity.bringToFrontForCall() }
    }

    @JavascriptInterface
    fun clearChatNotify(chatId: String?) {
        // A non-numeric chatId becomes 0 and is still passed to clearChat.
        val cid = asInt(chatId)
        activity.runOnUiThread { NotifyHelper.clearChat(activity, cid) }
    }

    @JavascriptInterface
    fun clearAllNotifications() {
        activity.runOnUiThread { NotifyHelper.clearAll(activity) }
    }

    // ── Диагностика пушей: токен FCM. ──
    @JavascriptInterface
    fun getFcmToken(): String =
        activity.getSharedPreferences("ixnonia", Context.MODE_PRIVATE).getString("fcm_token", "") ?: ""

    @JavascriptInterface
    fun getAppVersion(): String = BuildConfig.VERSION_NAME

    // ── Self-update: APK по ссылке с проверкой sha256 и установкой. ──
    @JavascriptInterface
    fun canSelfUpdate(): Boolean = true

    @JavascriptInterface
    fun installApkUpdate(url: String?, sha256: String?, version: String?): Boolean {
        val u = url?.trim() ?: ""
        // A blank URL returns false at once. sha256 and version are passed trimmed and may be
        // empty, and true only means the update was queued.
        if (u.isEmpty()) return false
        activity.runOnUiThread {
            activity.startApkUpdate(u, sha256?.trim() ?: "", version?.trim() ?: "")
        }
        return true
    }

    // ── Full reload of the web bundle. ──
    @JavascriptInterface
    fun reloadApp() {
        activity.runOnUiThread { activity.hardReloadWeb() }
    }

    @JavascriptInterface
    fun showKeyboard() {
        activity.runOnUiThread { activity.showSoftKeyboard() }
    }

    // ── Open a URL in an external app. Only http/https are accepted, and nothing thrown
    //    while parsing or launching reaches the JS bridge thread. ──
    @JavascriptInterface
    fun openUrl(url: String?) {
        val u = url?.trim() ?: ""
        if (u.isEmpty()) return
        // The scheme is lowercased, so "HTTPS" is accepted. Input with no scheme, such as a
        // relative path "/x", gives "" and is dropped.
        val scheme = runCatching { Uri.parse(u).scheme }.getOrNull()?.lowercase() ?: ""
        if (scheme != "http" && scheme != "https") return
        activity.runOnUiThread {
            // If no activity can handle the intent, the failure is swallowed inside runCatching.
            runCatching {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(u)))
            }
        }
    }

    // ── Яндекс-авторизация. ──
    @JavascriptInterface
    fun hasYandexAuth(): Boolean = true

    /**
     * Called directly on the bridge thread, not posted with runOnUiThread.
     */
    @JavascriptInterface
    fun startYandexAuth() { activity.startYandexAuth() }

    @JavascriptInterface
    fun takeYandexAuthResult(): String = activity.takeYandexAuthResult()

    @JavascriptInterface
    fun peekYandexAuthResult(): String = activity.peekYandexAuthResult()

    // ── In-app video recompression. ──
    @JavascriptInterface
    fun setVideoCompress(on: String?) {
        VideoCompressor.setEnabled(activity, asBool(on))
    }

    @JavascriptInterface
    fun vcFind(name: String?, size: String?): String =
        VideoCompressor.find(name ?: "", size?.trim()?.toDoubleOrNull()?.toLong() ?: -1L)

    @JavascriptInterface
    fun vcStatus(id: String?): String = VideoCompressor.status(id ?: "")

    @JavascriptInterface
    fun vcCancel(id: String?) {
        // A null id is passed on as "".
        VideoCompressor.cancel(id ?: "")
    }

    @JavascriptInterface
    fun vcRelease(id: String?) {
        VideoCompressor.release(id ?: "")
    }

    // Диагностика FCM: длина токена, последняя ошибка, разрешение на уведомления, версия APK.
    @JavascriptInterface
    fun getFcmStatus(): String {
        val p = activity.getSharedPreferences("ixnonia", Context.MODE_PRIVATE)
        // Reports only the token's length, never the token, along with the stored error, the
        // notification permission result and the app version; with nothing stored, len is 0 and
        // err is "".
        return JSONObject()
            .put("len", (p.getString("fcm_token", "") ?: "").length)
            .put("err", p.getString("fcm_error", "") ?: "")
            .put("notify", NotifyHelper.notificationsAllowed(activity))
            .put("version", BuildConfig.VERSION_NAME)
            .toString()
    }

    // Сохранить файл из URL в «Галерею» (MediaGallery); результат возвращается строкой.
    @JavascriptInterface
    fun saveToGallery(url: String?, name: String?): String =
        MediaGallery.saveUrl(activity.applicationContext, url ?: "", name).toString()

    // Сохранить файл из base64 в «Галерею»; результат возвращается строкой.
    @JavascriptInterface
    fun saveToGalleryBase64(b64: String?, name: String?, mime: String?): String =
        MediaGallery.saveBase64(activity.applicationContext, b64 ?: "", name, mime).toString()
}
