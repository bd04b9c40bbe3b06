// Stands in for Xiaomi MiPush's MiPushClient (com.xiaomi.mipush.sdk): registration and delivery done locally.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;

import java.io.Serializable;
import java.util.Collections;
import java.util.UUID;

/**
 * registerPush gives the app a registration id (one per process, kept until unregisterPush) and
 * answers, as the push service does, with a "register" command result broadcast to the app's
 * PushMessageReceiver. deliverMessage plays the push service receiving a pass-through message from
 * the server: it is broadcast the same way and reaches onReceiveMessage.
 */
public class MiPushClient {

    public static final String COMMAND_REGISTER = "register";
    public static final String COMMAND_SUBSCRIBE_TOPIC = "subscribe-topic";
    public static final String COMMAND_UNSUBSCRIBE_TOPIC = "unsubscribe-topic";

    private static String sRegId;
    private static int sMessageCount;

    private MiPushClient() {
    }

    public static void registerPush(Context context, String appId, String appKey) {
        String regId;
        synchronized (MiPushClient.class) {
            if (sRegId == null) {
                // The id is made locally from a random UUID instead of being issued by the push
                // service, and appId and appKey are not checked.
                sRegId = "mipush-" + UUID.randomUUID().toString();
            }
            regId = sRegId;
        }
        MiPushCommandMessage result = new MiPushCommandMessage(COMMAND_REGISTER,
                Collections.singletonList(regId), 0, null);
        send(context, PushMessageReceiver.TYPE_COMMAND, result);
    }

    public static synchronized void unregisterPush(Context context) {
        sRegId = null;
    }

    /**
     * The registration id, or null when not registered.
     */
    public static synchronized String getRegId(Context context) {
        return sRegId;
    }

    /**
     * Delivers a pass-through message with this content to the app, as the push service would.
     */
    public static void deliverMessage(Context context, String content) {
        String id;
        synchronized (MiPushClient.class) {
            id = "msg-" + (++sMessageCount);
        }
        send(context, PushMessageReceiver.TYPE_MESSAGE, new MiPushMessage(id, content));
    }

    private static void send(Context context, int type, Serializable payload) {
        Intent intent = new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE);
        intent.setPackage(context.getPackageName());
        intent.putExtra(PushMessageReceiver.EXTRA_TYPE, type);
        intent.putExtra(PushMessageReceiver.EXTRA_PAYLOAD, payload);
        context.sendBroadcast(intent);
    }
}
