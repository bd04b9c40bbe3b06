// Stands in for Xiaomi MiPush's PushMessageReceiver (com.xiaomi.mipush.sdk): the broadcast receiver apps extend.
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the "com.xiaomi.mipush.RECEIVE_MESSAGE" broadcast that MiPushClient sends to the app's
 * own package and hands its payload to the callback the subclass overrides.
 */
public abstract class PushMessageReceiver extends BroadcastReceiver {

    public static final String ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";
    /** Int extra: one of the TYPE_* values. */
    public static final String EXTRA_TYPE = "mipush_payload_type";
    /** Serializable extra: a MiPushMessage or a MiPushCommandMessage. */
    public static final String EXTRA_PAYLOAD = "mipush_payload";

    public static final int TYPE_MESSAGE = 1;
    public static final int TYPE_COMMAND = 3;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ACTION_RECEIVE_MESSAGE.equals(intent.getAction())) {
            return;
        }
        Object payload = intent.getSerializableExtra(EXTRA_PAYLOAD);
        int type = intent.getIntExtra(EXTRA_TYPE, 0);
        if (type == TYPE_COMMAND && payload instanceof MiPushCommandMessage) {
            onCommandResult(context, (MiPushCommandMessage) payload);
        } else if (type == TYPE_MESSAGE && payload instanceof MiPushMessage) {
            onReceiveMessage(context, (MiPushMessage) payload);
        }
    }

    public void onReceiveMessage(Context context, MiPushMessage message) {
    }

    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }
}
