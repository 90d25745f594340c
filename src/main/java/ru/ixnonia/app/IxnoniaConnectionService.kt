/*
 * Turns an incoming-call request from Android Telecom into a ringing connection, reading title,
 * body, chat id, video flag and call id from the request extras with fallbacks. When Telecom
 * cannot create the connection, the same extras are shown through CallNotify.showUi instead.
 * Outgoing connections are refused by returning null.
 */
package ru.ixnonia.app

import android.os.Bundle
import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.ConnectionService
import android.telecom.PhoneAccountHandle

class IxnoniaConnectionService : ConnectionService() {

    override fun onCreateIncomingConnection(
        connectionManagerPhoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest?,
    ): Connection {
        // A null request falls back to an empty Bundle, so title and body become the incoming_call
        // string, chatId 0, isVideo false and callId empty.
        val extras = request?.extras ?: Bundle()
        val title = extras.getString(CallAccount.EXTRA_TITLE) ?: getString(R.string.incoming_call)
        val body = extras.getString(CallAccount.EXTRA_BODY) ?: getString(R.string.incoming_call)
        val chatId = extras.getInt(CallAccount.EXTRA_CHAT_ID, 0)
        val isVideo = extras.getBoolean(CallAccount.EXTRA_VIDEO, false)
        val callId = extras.getString(CallAccount.EXTRA_CALL_ID).orEmpty()
        // The call is recorded when either a non-blank callId or a positive chatId is present;
        // callId "" with chatId 0 records nothing.
        if (callId.isNotBlank() || chatId > 0) {
            CallNotify.setActiveCallId(applicationContext, callId, chatId)
        }
        val conn = IxnoniaConnection(applicationContext, title, body, chatId, isVideo)
        // The shared CallAccount.current reference is set before ringing starts and replaces any
        // earlier connection stored there.
        CallAccount.current = conn
        conn.setRinging()
        return conn
    }

    override fun onCreateIncomingConnectionFailed(
        connectionManagerPhoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest?,
    ) {
        // Unlike the create path, a null request here returns without showing anything.
        val extras = request?.extras ?: return
        val title = extras.getString(CallAccount.EXTRA_TITLE) ?: getString(R.string.incoming_call)
        val body = extras.getString(CallAccount.EXTRA_BODY) ?: getString(R.string.incoming_call)
        val chatId = extras.getInt(CallAccount.EXTRA_CHAT_ID, 0)
        val isVideo = extras.getBoolean(CallAccount.EXTRA_VIDEO, false)
        val callId = extras.getString(CallAccount.EXTRA_CALL_ID).orEmpty()
        if (callId.isNotBlank() || chatId > 0) {
            CallNotify.setActiveCallId(applicationContext, callId, chatId)
        }
        // Without a Telecom connection, the call is surfaced through CallNotify's own UI.
        CallNotify.showUi(applicationContext, title, body, chatId, isVideo)
    }

    override fun onCreateOutgoingConnection(
        connectionManagerPhoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest?,
    ): Connection? = null
}
