// Stand-in for Firebase's RemoteMessage (push service, not rebuilt): one push with its sender, data payload and optional notification body, made by the host.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    public static class Notification {
        private final String mBody;

        Notification(String body) {
            mBody = body;
        }

        public String getBody() {
            return mBody;
        }
    }

    private final String mFrom;
    private final Map<String, String> mData;
    private final Notification mNotification;

    // notificationBody가 null이면 알림 페이로드가 없는 데이터 메시지
    public RemoteMessage(String from, Map<String, String> data, String notificationBody) {
        mFrom = from;
        mData = Collections.unmodifiableMap(new HashMap<>(data));
        mNotification = notificationBody == null ? null : new Notification(notificationBody);
    }

    public String getFrom() {
        return mFrom;
    }

    public Map<String, String> getData() {
        return mData;
    }

    public Notification getNotification() {
        return mNotification;
    }
}
