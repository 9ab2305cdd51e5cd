/*
 * Receives FCM messages and, when a message carries data, turns it into an app intent, optional
 * in-app broadcasts and a notification. onMessageReceived opens the "login_info" preferences and
 * its editor on every call, before sendNotification, because the "DC" branch clears them through
 * that editor. sendNotification targets MainActivity while its static MainActivityOn flag is true,
 * otherwise IntroActivity. It then tags the intent with an extra picked from the data "type". Chat
 * types also copy the whole data map into a package-limited broadcast via sendBroadcastWithChat. A
 * notification is posted unless "silent" is present with a value other than "N".
 */
package com.seldatix.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.seldatix.varymeeting.IntroActivity;
import com.seldatix.varymeeting.MainActivity;
import com.seldatix.varymeeting.Manifest;
import com.seldatix.varymeeting.R;

import java.util.HashMap;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    // 로그인 정보 공유 환경변수
    public SharedPreferences mLoginSharedpreferences;
    public SharedPreferences.Editor mLoginEditor;

    /**
     * FCM 메시지를 수신하면 호출됩니다.
     * 데이터 페이로드가 있으면 알림을 작성합니다.
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Opened here, ahead of sendNotification, so the editor is non-null when a "DC" message
        // clears the stored login data.
        mLoginSharedpreferences = getSharedPreferences("login_info", Context.MODE_PRIVATE);
        mLoginEditor = mLoginSharedpreferences.edit();

        // 수신한 메시지에 데이터 페이로드가 있는지 확인합니다.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

            Log.d(TAG, "Message data payload: " + remoteMessage.getData().get("message"));
            //Calling method to generate notification
            sendNotification(remoteMessage);

        }

        // 알림 페이로드가 있으면 본문을 로그로 남깁니다.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());

        }

    }

    private void scheduleJob() {
    }

    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }

    /**
     * 메시지 타입에 따라 인텐트 엑스트라와 브로드캐스트를 처리하고, silent가 아니면 알림을 표시합니다.
     * 메인액티비티가 실행 중이면 메인액티비티를, 아니면 인트로액티비티를 엽니다.
     * @param remoteMessage GCM message received.
     */

    private void sendNotification(RemoteMessage remoteMessage)
    {
        Intent mIntent;
        if(MainActivity.MainActivityOn == true) {
            mIntent = new Intent(getApplicationContext(), MainActivity.class);
        } else {
            mIntent = new Intent(getApplicationContext(), IntroActivity.class);
        }

        mIntent.setAction(Intent.ACTION_MAIN);
        mIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // CLEAR_TOP with SINGLE_TOP lets Android reuse an existing instance of the target activity
        // and hand it the extras, rather than stacking a new copy.
        mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        // Several types share one extra: "O1" and "O2" both set "NM" and send the chat-room
        // broadcast. "RS", "CH", "NT" and "ST" all set "NOTI". Unknown types add nothing, but a
        // notification can still be shown.
        switch (remoteMessage.getData().get("type")) {
            case "DC":
                // 로그인 기록 저장 변수 초기화
                mLoginEditor.clear();
                // clear() drops every key in "login_info", including any stored "dvId". apply()
                // writes it to disk asynchronously.
                mLoginEditor.apply();
                // 종료 브로드캐스트 전송
                Intent closeIntent = new Intent();
                closeIntent.setAction("com.seldatix.varymeeting.finish");
                // The finish broadcast reaches only receivers holding the C2D_MESSAGE permission,
                // so the app's own screens can close themselves on a disconnect.
                sendBroadcast(closeIntent, Manifest.permission.C2D_MESSAGE);
                mIntent.putExtra("DC", true);
                break;
            case "LK":
                mIntent.putExtra("LK", true);
                break;
            case "MT":
                mIntent.putExtra("NM", true);
                break;
            case "RS":
            case "CH":
            case "NT":
                mIntent.putExtra("NOTI", true);
                break;
            case "O1":
            case "O2":
                mIntent.putExtra("NM", true);
                sendBroadcastWithChat("com.seldatix.varymeeting.receive_chat_room", remoteMessage);
                break;
            case "C1":
            case "C2":
                mIntent.putExtra("CM", true);
                sendBroadcastWithChat("com.seldatix.varymeeting.receive_chat_room", remoteMessage);
                break;
            case "CM":
                mIntent.putExtra("CM", true);
                sendBroadcastWithChat("com.seldatix.varymeeting.receive_chat", remoteMessage);
                break;
            case "ST":
                mIntent.putExtra("NOTI", true);
                break;
            // 새로운 메시지 수신
            case "NM":
                // New message
                mIntent.putExtra("NM", true);
                sendBroadcastWithChat("com.seldatix.varymeeting.receive_chat", remoteMessage);
                break;
            default:
                break;
        }

        // For example, no "silent" key or "silent"="N" shows a notification, while "silent"="Y"
        // shows none. The extras and broadcasts above have already run either way.
        if(remoteMessage.getData().containsKey("silent") == false || remoteMessage.getData().get("silent").equals("N")) {
            // Request code 0 with FLAG_CANCEL_CURRENT cancels the previous pending intent, so a
            // tap always delivers the newest extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0 /* 요청코드 */, mIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext())
                    .setSmallIcon(R.drawable.berry)
                    .setContentTitle(getResources().getString(R.string.app_name))
                    .setContentText(remoteMessage.getData().get("message"))
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentIntent(pendingIntent);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed id 0 makes each new notification replace the one before it rather than
            // adding another.
            notificationManager.notify(0 /* Id */, notificationBuilder.build());
        }
    }

    /**
     * 메시지 데이터를 "chatData" 엑스트라에 담아 브로드캐스트합니다.
     * @param broadcastName 브로드캐스트 액션
     * @param remoteMessage 수신한 메시지
     */
    private void sendBroadcastWithChat(String broadcastName, RemoteMessage remoteMessage) {
        Intent mIntent = new Intent();
        mIntent.setAction(broadcastName);
        // Setting the package keeps the chat broadcast within this app's receivers.
        mIntent.setPackage(getPackageName());
        Map<String, String> msgData = remoteMessage.getData();
        HashMap<String, String> chatData = new HashMap<>();

        // Entries are copied into a HashMap because Intent.putExtra accepts it as a Serializable,
        // and receivers read it back under "chatData".
        for (String key: msgData.keySet()) {
            chatData.put(key, msgData.get(key));
        }
        mIntent.putExtra("chatData", chatData);
        sendBroadcast(mIntent, Manifest.permission.C2D_MESSAGE);

    }
}
