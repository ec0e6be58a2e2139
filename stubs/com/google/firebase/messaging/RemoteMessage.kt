// Stand-in for Firebase Messaging's RemoteMessage: a push message's data.
package com.google.firebase.messaging

/**
 * Only data; Firebase's RemoteMessage also carries sender, message id and notification.
 */
class RemoteMessage(val data: Map<String, String>)
