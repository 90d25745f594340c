/*
 * Receives FCM token updates and data pushes. A new token is saved to the "ixnonia" preferences
 * under "fcm_token". Each message is parsed once and then falls into exactly one branch, and each
 * branch returns: an ended call, a ringing call, a badge-only update, a delayed fallback
 * notification when the process is warm, or an immediate notification. Pushes for a user that
 * SlotAccounts treats as another slot also update that slot's unread count.
 */
package ru.ixnonia.app

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class IxnoniaFirebaseService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        getSharedPreferences("ixnonia", Context.MODE_PRIVATE)
            .edit()
            .putString("fcm_token", token)
            .apply()
    }

    override fun onMessageReceived(msg: RemoteMessage) {
        AppState.isDeclinePending(this)
        val data = msg.data
        // The data payload wins over the notification payload, and a fixed default is used last.
        val title = data["title"]
            ?: msg.notification?.title
            ?: "Ixnonia"
        val body = data["body"]
            ?: msg.notification?.body
            ?: getString(R.string.new_message)
        // Missing or non-numeric ids and badge values all become 0.
        val chatId = data["chat_id"]?.toIntOrNull() ?: 0
        val userId = data["user_id"]?.toIntOrNull() ?: 0
        val targetOther = SlotAccounts.isOtherSlot(this, userId)
        val isCall = data["call"] == "1"
        val isRinging = data["ringing"] == "1"
        val isCancel = data["cancel"] == "1"
        val badge = data["badge"]?.toIntOrNull() ?: 0
        val displayTitle = SlotAccounts.decorateTitle(this, userId, title)
        Log.i("IxnoniaCall", "FCM msg call=$isCall ringing=$isRinging cancel=$isCancel chat=$chatId user=$userId other=$targetOther resumed=${AppState.mainResumed} warm=${AppState.processWarm} decline=${AppState.isDeclinePending(this)}")

        // A call push counts as ended when it is flagged cancel or has no ringing flag. For
        // example, call=1 with ringing absent is reported with reason "missed", and cancel=1 with
        // reason "cancel".
        if (isCall && (isCancel || !isRinging)) {
            Log.i("IxnoniaCall", "FCM cancel/missed chat=$chatId user=$userId")
            IncomingRinger.stop(this)
            CallNotify.dismiss(this, suppress = false)
            // The Telecom connection that the call push created is cancelled too.
            CallAccount.abandonUi(this)
            val callId = data["call_id"].orEmpty()
            // setPackage limits the broadcast to receivers in this app.
            sendBroadcast(
                Intent(CallNotify.ACTION_CANCELED)
                    .setPackage(packageName)
                    .putExtra("chat_id", chatId)
                    .putExtra("call_id", callId)
                    .putExtra("user_id", userId)
                    .putExtra("reason", if (isCancel) "cancel" else "missed"),
            )
            // A missed-call notification is shown only on an explicit cancel with a non-blank
            // body. Otherwise only a positive badge is set, and badge errors are ignored.
            if (isCancel && body.isNotBlank()) {
                NotifyHelper.showMissedCall(this, displayTitle, body, chatId, badge, userId)
            } else if (badge > 0) {
                try { BadgeHelper.set(this, badge) } catch (_: Exception) {}
            }
            if (targetOther) SlotAccounts.applyUnread(this, userId, badge)
            return
        }

        if (isCall && isRinging) {
            val callId = data["call_id"].orEmpty()
            // A chat and call pair that CallNotify reports as suppressed is dropped before any
            // ringing UI is created.
            if (CallNotify.isSuppressed(chatId, callId)) {
                Log.i("IxnoniaCall", "FCM ringing ignored suppressed chat=$chatId call=${callId.take(12)}")
                return
            }
            // The push's video flag is passed to CallNotify.resolveVideo together with the body.
            val isVideo = CallNotify.resolveVideo(data["video"] == "1", body)
            val avatar = data["avatar"].orEmpty()
            CallAccount.reportIncoming(
                this, displayTitle, body, chatId, isVideo, callId, avatar,
                targetOther, userId,
            )
            return
        }

        if (targetOther) {
            // Счётчик непрочитанных для чужого слота.
            SlotAccounts.applyUnread(this, userId, badge)
        }

        // For this slot, when the app does not want a shade notification, only the badge is
        // updated.
        if (!targetOther && !AppState.wantsShadeNotify(this)) {
            if (badge > 0) try { BadgeHelper.set(this, badge) } catch (_: Exception) {}
            return
        }

        // Процесс жив: даём WS время показать уведомление, FCM показывает его, только если WS промолчал.
        if (!targetOther && AppState.processWarm) {
            if (badge > 0) try { BadgeHelper.set(this, badge) } catch (_: Exception) {}
            // The application context is captured because the delayed task runs after this
            // callback has returned.
            val ctx = applicationContext
            // After 1600 ms on the main looper, wantsShadeNotify is checked again because app
            // state may have changed. The notification is then skipped if one for this chatId and
            // body is already posted.
            Handler(Looper.getMainLooper()).postDelayed({
                if (!AppState.wantsShadeNotify(ctx)) return@postDelayed
                if (NotifyHelper.alreadyPosted(ctx, chatId, body)) {
                    Log.i("IxnoniaCall", "FCM shade skip (WS already) chat=$chatId")
                    return@postDelayed
                }
                Log.i("IxnoniaCall", "FCM shade fallback (WS quiet) chat=$chatId")
                NotifyHelper.show(
                    ctx,
                    displayTitle,
                    body,
                    chatId,
                    isPm = false,
                    badge = badge,
                    recipientUserId = userId,
                )
            }, 1_600)
            return
        }
        // This path handles other-slot messages and a cold process, where the notification is
        // shown at once without waiting.
        NotifyHelper.show(
            this, displayTitle, body, chatId,
            isPm = false,
            badge = badge,
            recipientUserId = userId,
        )
    }
}
