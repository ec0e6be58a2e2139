// Stand-in for Firebase Messaging's FirebaseMessaging (no Google Play services or push server run here):
// hands out this device's push token, made at random once while the app runs.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    /**
     * Always an already-completed task holding a random UUID fixed per process; Firebase gets its
     * token from the push service, so it can fail or still be pending.
     */
    val token: Task<String> get() = Tasks.forResult(deviceToken)

    companion object {
        private val instance = FirebaseMessaging()
        private val deviceToken: String = UUID.randomUUID().toString()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
