/*
 * Handles push data messages by their "type" value. "test" shows a test notification with the
 * "text" value, "call" shows an incoming-call notification, and any other type is ignored. A new
 * push token is saved locally and then uploaded.
 */
package org.velvevex.app;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class SigilMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        java.util.Map<String, String> data = remoteMessage.getData();

        if ("test".equals(data.get("type"))) {
            Notifier.showTest(this, data.get("text"));
            return;
        }

        if ("call".equals(data.get("type"))) {
            String from = data.get("from");
            String callId = data.get("callId");
            // A call needs both "from" and "callId". If either is missing, the message is dropped
            // without notice. Video is on only when "video" is exactly "1".
            if (from == null || callId == null) return;
            Notifier.showIncomingCall(this, from, callId, "1".equals(data.get("video")));
        }
    }

    // Save the new token and send it up.
    @Override
    public void onNewToken(String newToken) {
        Push.saveToken(this, newToken);
        Push.upload(this);
    }
}
