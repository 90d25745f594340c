/*
 * Connects incoming calls to the Android Telecom framework through a self-managed PhoneAccount and
 * tracks the single live IxnoniaConnection in the volatile field current. reportIncoming registers
 * the account, records the call ids through CallNotify and applies the AppState and CallNotify
 * gates. It then hands the call to TelecomManager and shows CallNotify's own incoming UI. The
 * abandon, end and reject paths read current and set it to null before acting on the connection,
 * so a repeated call finds nothing; the answer path only marks it active. declineFromUi raises a
 * decline-pending flag in AppState that a main-thread timer lowers later.
 */
package ru.ixnonia.app

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.telecom.DisconnectCause
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.util.Log

/**
 * Регистрация PhoneAccount + управление текущим IxnoniaConnection входящего звонка.
 */
object CallAccount {
    private const val TAG = "IxnoniaCall"
    /**
     * Together with the IxnoniaConnectionService component, this forms the account handle. Changing
     * it would register a separate account.
     */
    const val ACCOUNT_ID = "ixnonia_voip"

    /**
     * Keys under which reportIncoming packs the title, body, chat id, video flag and call id into
     * the bundle it passes to Telecom.
     */
    const val EXTRA_CHAT_ID = "ixnonia_chat_id"
    const val EXTRA_VIDEO = "ixnonia_video"
    const val EXTRA_TITLE = "ixnonia_title"
    const val EXTRA_BODY = "ixnonia_body"
    const val EXTRA_CALL_ID = "ixnonia_call_id"

    /** Текущее соединение. Освобождаем при answer/decline/abandon. */
    @Volatile
    var current: IxnoniaConnection? = null

    fun handle(ctx: Context): PhoneAccountHandle =
        PhoneAccountHandle(ComponentName(ctx, IxnoniaConnectionService::class.java), ACCOUNT_ID)

    /** Идемпотентная регистрация PhoneAccount в TelecomManager. */
    fun ensureRegistered(ctx: Context) {
        try {
            // Without a TelecomManager the registration is skipped silently.
            val tm = ctx.getSystemService(TelecomManager::class.java) ?: return
            // CAPABILITY_SELF_MANAGED means the app supplies its own call UI instead of the system
            // dialer, which is why reportIncoming also calls CallNotify.showIncomingUi.
            val account = PhoneAccount.builder(handle(ctx), "Ixnonia")
                .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
                .setShortDescription(ctx.getString(R.string.phone_account_desc))
                .build()
            tm.registerPhoneAccount(account)
        } catch (e: Exception) {
            Log.w(TAG, "registerPhoneAccount", e)
        }
    }

    /** Показать UI входящего вызова. */
    fun reportIncoming(
        ctx: Context,
        title: String,
        body: String,
        chatId: Int,
        video: Boolean,
        callId: String = "",
        avatar: String = "",
        forOtherSlot: Boolean = false,
        userId: Int = 0,
    ) {
        val app = ctx.applicationContext
        ensureRegistered(app)
        // Ids are stored only if at least one is usable: a blank callId with chatId 0 and userId 0
        // leaves the stored values as they were.
        if (callId.isNotBlank() || chatId > 0 || userId > 0) {
            CallNotify.setActiveCallId(app, callId, chatId, userId)
        }
        if (avatar.isNotBlank()) CallNotify.setActiveAvatar(avatar)
        // Three gates run in order: the native-UI check applies only when forOtherSlot is false, a
        // pending decline blocks other-slot calls, and CallNotify suppression blocks both; each
        // returns before Telecom or the UI are touched, though the ids and avatar are already
        // stored.
        if (!forOtherSlot && !AppState.allowNativeCallUi(app)) {
            Log.i(TAG, "reportIncoming skipped native (resumed=${AppState.mainResumed} decline=${AppState.isDeclinePending(app)}) chat=$chatId")
            return
        }
        if (forOtherSlot && AppState.isDeclinePending(app)) {
            Log.i(TAG, "reportIncoming skipped other-slot during decline chat=$chatId user=$userId")
            return
        }
        if (CallNotify.isSuppressed(chatId, callId)) {
            Log.i(TAG, "reportIncoming suppressed chat=$chatId call=${callId.take(12)}")
            return
        }
        // Telecom gets the call too (IxnoniaConnectionService reads these extras); a refusal leaves the
        // direct UI below as it is.
        try {
            val extras = Bundle().apply {
                putString(EXTRA_TITLE, title)
                putString(EXTRA_BODY, body)
                putInt(EXTRA_CHAT_ID, chatId)
                putBoolean(EXTRA_VIDEO, video)
                putString(EXTRA_CALL_ID, callId)
            }
            // Telecom hands this bundle on unchanged as the ConnectionRequest's extras.
            app.getSystemService(TelecomManager::class.java)?.addNewIncomingCall(handle(app), extras)
        } catch (e: Exception) {
            Log.w(TAG, "addNewIncomingCall", e)
        }
        // Shown after the Telecom attempt, whatever its outcome.
        CallNotify.showIncomingUi(app, title, body, chatId, video, avatar, forOtherSlot, userId)
    }

    /** Снять звонковый UI и отменить текущее соединение. */
    fun abandonUi(ctx: Context) {
        CallNotify.clearRingingUi(ctx, false)
        // The connection is taken out of current before it is disconnected, so a repeated
        // abandonUi finds null and does nothing more than clear the UI.
        val conn = current
        current = null
        if (conn != null) {
            try {
                // CANCELED marks the call as withdrawn, as opposed to LOCAL in endIncoming and
                // REJECTED in rejectIncoming.
                conn.setDisconnected(DisconnectCause(DisconnectCause.CANCELED))
                conn.destroy()
            } catch (_: Exception) {}
        }
    }

    /** Завершить Connection входящего (при answered — он становится ACTIVE). */
    fun endIncoming(answered: Boolean = false) {
        val conn = current ?: return
        current = null
        try {
            // With answered true the connection moves to ACTIVE and is not destroyed; otherwise it
            // ends with LOCAL. If setActive throws, the catch still disconnects and destroys it.
            if (answered) conn.setActive() else {
                conn.setDisconnected(DisconnectCause(DisconnectCause.LOCAL))
                conn.destroy()
            }
        } catch (_: Exception) {
            try {
                conn.setDisconnected(DisconnectCause(DisconnectCause.LOCAL))
                conn.destroy()
            } catch (_: Exception) {}
        }
    }

    fun rejectIncoming() {
        val conn = current
        current = null
        try {
            // The null-safe calls make this a no-op when no connection is current.
            conn?.setDisconnected(DisconnectCause(DisconnectCause.REJECTED))
            conn?.destroy()
        } catch (_: Exception) {}
    }

    /** Нажатие «Принять» — помечаем accept pending и открываем приложение. */
    fun answerFromUi(ctx: Context, chatId: Int, video: Boolean, callIdHint: String = "", userIdHint: Int = 0) {
        val app = ctx.applicationContext
        // Clears any pending decline first, so the flag does not stay set while the accepted call
        // opens.
        AppState.setDeclinePending(app, false)
        // Blank or non-positive hints fall back to the ids stored in CallNotify; for example
        // callIdHint "" uses the stored call id.
        val callId = callIdHint.ifBlank { CallNotify.activeCallId(app) }
        val userId = if (userIdHint > 0) userIdHint else CallNotify.activeUserId(app)
        if (callId.isNotBlank() || chatId > 0 || userId > 0) {
            CallNotify.setActiveCallId(app, callId, chatId, userId)
        }
        AppState.setAcceptPending(app, video, chatId, callId, userId)
        try {
            // Unlike the other paths, current is left set here and the connection is only marked
            // ACTIVE.
            current?.setActive()
        } catch (_: Exception) {}
        CallNotify.clearRingingUi(app, true)
        try {
            // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of
            // stacking a new one, and the extras tell it which call to accept.
            app.startActivity(Intent(app, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_NO_ANIMATION
                putExtra("accept_call", true)
                putExtra("incoming_call", true)
                putExtra("chat_id", chatId)
                putExtra("video", video)
                putExtra("call_id", callId)
                putExtra("user_id", userId)
            })
        } catch (e: Exception) {
            Log.w(TAG, "answer startActivity", e)
        }
    }

    /**
     * Отклонить: убрать UI, отклонить Connection и отправить HTTP-отказ.
     */
    fun declineFromUi(ctx: Context, chatId: Int, callIdHint: String = "", userIdHint: Int = 0) {
        val app = ctx.applicationContext
        // Set before anything else, so a reportIncoming for another slot that arrives during the
        // decline is skipped.
        AppState.setDeclinePending(app, true)
        val ackCallId = callIdHint.ifBlank { CallNotify.activeCallId(app) }
        var hintChat = chatId
        // The chat id falls back from the argument to CallNotify's current chat, then to the
        // persisted one; for example chatId 0 with no current chat uses the persisted id.
        if (hintChat <= 0) {
            hintChat = CallNotify.currentChatId()
            if (hintChat <= 0) hintChat = CallNotify.peekPersistedChatId(app)
        }
        val userId = if (userIdHint > 0) userIdHint else CallNotify.activeUserId(app)
        rejectIncoming()
        CallNotify.dismiss(app, true)
        // The HTTP reject needs a call id or a positive chat id; with neither, only the local UI
        // and the connection are cleared.
        if (ackCallId.isBlank() && hintChat <= 0) {
            Log.w(TAG, "decline without call_id/chat — UI cleared only")
        } else {
            CallRejectHttp.rejectAsync(app, ackCallId, hintChat, userId)
            Log.i(TAG, "decline via HTTP call=$ackCallId chat=$hintChat user=$userId")
        }
        // Флаг отклонения снимается через 4.5 с
        Handler(Looper.getMainLooper()).postDelayed({
            AppState.setDeclinePending(app, false)
        }, 4500L)
    }
}
