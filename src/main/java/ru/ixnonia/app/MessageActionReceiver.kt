/*
 * Handles the two actions on a chat notification: mark as read and inline reply. The chat id comes
 * from an int extra that defaults to 0. Network calls run only for positive ids, but both actions
 * clear the chat's notification and history in every case. The reply text is read from
 * RemoteInput, trimmed, and sent only when non-empty.
 */
package ru.ixnonia.app

import android.app.RemoteInput
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Ответ и «прочитано» с карточки уведомления.
 */
class MessageActionReceiver : BroadcastReceiver() {
    companion object {
        const val ACTION_MARK_READ = "ru.ixnonia.app.MSG_MARK_READ"
        const val ACTION_REPLY = "ru.ixnonia.app.MSG_REPLY"
        const val EXTRA_CHAT_ID = "chat_id"
        /**
         * The reply is looked up under this key, so the RemoteInput on the notification action
         * must use the same key.
         */
        const val KEY_REPLY = "ixnonia_reply"
        private const val TAG = "IxnoniaNotify"
    }

    override fun onReceive(context: Context, intent: Intent?) {
        val app = context.applicationContext
        // A missing intent or extra yields 0, which skips the server calls below.
        val chatId = intent?.getIntExtra(EXTRA_CHAT_ID, 0) ?: 0
        when (intent?.action) {
            ACTION_MARK_READ -> {
                Log.i(TAG, "MARK_READ chat=$chatId")
                if (chatId > 0) IxnoniaApiHttp.markReadAsync(app, chatId)
                NotifyHelper.clearChat(app, chatId)
                NotifyHelper.clearHistory(chatId)
            }
            ACTION_REPLY -> {
                val text = RemoteInput.getResultsFromIntent(intent)
                    ?.getCharSequence(KEY_REPLY)
                    ?.toString()
                    ?.trim()
                    .orEmpty()
                Log.i(TAG, "REPLY chat=$chatId len=${text.length}")
                if (text.isNotEmpty() && chatId > 0) {
                    IxnoniaApiHttp.sendTextAsync(app, chatId, text)
                }
                // Убираем уведомление и историю чата.
                NotifyHelper.clearChat(app, chatId)
                NotifyHelper.clearHistory(chatId)
            }
        }
    }
}
