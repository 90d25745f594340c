package ru.ixnonia.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Answer and decline buttons of the CallStyle notification that CallNotify builds. */
class CallActionReceiver : BroadcastReceiver() {
    companion object {
        const val ACTION_ANSWER = "ru.ixnonia.app.CALL_ANSWER"
        const val ACTION_DECLINE = "ru.ixnonia.app.CALL_DECLINE"
    }

    override fun onReceive(context: Context, intent: Intent?) {
        val chatId = intent?.getIntExtra("chat_id", 0) ?: 0
        val callId = intent?.getStringExtra("call_id").orEmpty()
        val userId = intent?.getIntExtra("user_id", 0) ?: 0
        when (intent?.action) {
            ACTION_ANSWER ->
                CallAccount.answerFromUi(context, chatId, intent.getBooleanExtra("video", false), callId, userId)
            ACTION_DECLINE -> CallAccount.declineFromUi(context, chatId, callId, userId)
        }
    }
}
