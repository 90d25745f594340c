package ru.ixnonia.app

import android.content.Context
import android.net.Uri
import android.telecom.Connection
import android.telecom.DisconnectCause
import android.telecom.TelecomManager
import android.util.Log

/**
 * A self-managed [Connection] for an incoming call. Its callbacks show our own
 * incoming-call UI and route answer, decline and hangup to [CallAccount].
 */
class IxnoniaConnection(
    private val app: Context,
    private val title: String,
    private val body: String,
    private val chatId: Int,
    private val video: Boolean,
) : Connection() {

    init {
        connectionProperties = PROPERTY_SELF_MANAGED
        setCallerDisplayName(title.ifBlank { "Ixnonia" }, TelecomManager.PRESENTATION_ALLOWED)
        setAddress(Uri.fromParts("sip", "ixnonia-$chatId", null), TelecomManager.PRESENTATION_ALLOWED)
        audioModeIsVoip = true
    }

    // Self-managed calls get no system incoming-call UI, so we draw our own; when the
    // app state does not allow it, the connection is cancelled instead.
    override fun onShowIncomingCallUi() {
        if (!AppState.allowNativeCallUi(app)) {
            Log.i("IxnoniaCall", "onShowIncomingCallUi skipped — app in foreground/decline")
            try {
                setDisconnected(DisconnectCause(DisconnectCause.CANCELED))
                destroy()
            } catch (e: Exception) {
            }
            CallAccount.current = null
            return
        }
        Log.i("IxnoniaCall", "onShowIncomingCallUi chat=$chatId")
        CallNotify.showIncomingUi(app, title, body, chatId, video)
    }

    override fun onAnswer() {
        CallAccount.answerFromUi(app, chatId, video, userIdHint = CallNotify.activeUserId(app))
    }

    override fun onAnswer(videoState: Int) = onAnswer()

    override fun onReject() {
        CallAccount.declineFromUi(app, chatId)
    }

    override fun onDisconnect() {
        // Tear down the OS call and its UI.
        CallAccount.current = null
        CallNotify.dismiss(app, true)
        try {
            setDisconnected(DisconnectCause(DisconnectCause.LOCAL))
            destroy()
        } catch (e: Exception) {
        }
    }

    override fun onSilence() {
        // The OS asked to silence the ringer; stop our own ring, the UI stays.
        Log.i("IxnoniaCall", "onSilence")
        CallNotify.stopChannelRing(app)
    }
}
