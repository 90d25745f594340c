/*
 * Application startup sets up Firebase messaging and saves the FCM token, or the reason it failed,
 * in the "ixnonia" prefs. It then registers the call account and queries AppState. Each step sits
 * in its own try block, so one failure neither stops the later steps nor crashes startup.
 */
package ru.ixnonia.app

import android.app.Application
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging

class IxnoniaApp : Application() {
    override fun onCreate() {
        super.onCreate()
        try {
            // Initialises only when no FirebaseApp exists yet, so it is never initialised twice.
            if (FirebaseApp.getApps(this).isEmpty()) FirebaseApp.initializeApp(this)
            FirebaseMessaging.getInstance().isAutoInitEnabled = true
            // The token is asked for once at start; getFcmStatus shows the failure's message.
            FirebaseMessaging.getInstance().token.addOnCompleteListener { t ->
                val p = getSharedPreferences("ixnonia", MODE_PRIVATE).edit()
                // Success clears fcm_error to an empty string. Failure leaves any earlier
                // fcm_token in place.
                if (t.isSuccessful) p.putString("fcm_token", t.result).putString("fcm_error", "")
                else p.putString("fcm_error", t.exception?.message ?: t.exception.toString())
                // apply saves in the background, so the values may not be on disk yet when this
                // returns.
                p.apply()
            }
        } catch (_: Exception) { }
        try {
            CallAccount.ensureRegistered(this)
        } catch (_: Exception) { }
        try {
            AppState.isDeclinePending(this)
        } catch (_: Exception) { }
    }
}
