/*
 * Receives Xiaomi push callbacks. A message body is parsed as a JSON object whose "p" and "data"
 * fields are handed to PageDispatcher to open a screen. A command result caches its arguments,
 * result code and reason in fields, and a registration result also sends the new registration id
 * to the server through the shared Volley request queue.
 */
package com.rentalio.umasou.app.push;

import android.content.Context;
import android.util.Log;

import com.rentalio.umasou.app.api.BaseApi;
import com.rentalio.umasou.app.api.MyApi;
import com.rentalio.umasou.app.network.NetworkManager;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PushReceiver extends PushMessageReceiver {

    String TAG = "PushReceiver";

    /**
     * Each field holds the latest value from onCommandResult and is overwritten by the next
     * matching command.
     */
    private String mRegId;
    private long mResultCode;
    private String mReason;
    private String mTopic;
    private String mAlias;
    private String mStartTime;
    private String mEndTime;

    @Override
    public void onReceiveMessage(Context context, MiPushMessage message) {
        Log.d(TAG, "onReceiveMessage is called. " + message.toString());
        try {
            // The content must be a JSON object with a string "p" and an object "data". For
            // example {"p":"detail","data":{"mediaID":"42"}} opens the media detail page, while a
            // missing field is logged and nothing opens.
            JSONObject res = new JSONObject(message.getContent());
            String p = res.getString("p");
            JSONObject data = res.getJSONObject("data");
            PageDispatcher.dispatch(context, p, data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        Log.d(TAG, "onCommandResult is called. " + message.toString());
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        // With null arguments no argument is cached, but the result code and reason below are
        // still recorded.
        if (arguments != null) {
            // A register result with exactly one argument carries the registration id, which is
            // posted to the server; the empty listener ignores the response.
            if (MiPushClient.COMMAND_REGISTER.equals(command) && arguments.size() == 1) {
                mRegId = arguments.get(0);
                NetworkManager.getInstance(context).getRequestQueue()
                        .add(MyApi.postPushToken(context, mRegId, new BaseApi.Listener() {
                            @Override
                            public void onResponse(JSONObject response) {
                            }
                        }));
            } else if (("set-alias".equals(command) || "unset-alias".equals(command))
                    && arguments.size() == 1) {
                mAlias = arguments.get(0);
            } else if ((MiPushClient.COMMAND_SUBSCRIBE_TOPIC.equals(command) || MiPushClient.COMMAND_UNSUBSCRIBE_TOPIC.equals(command))
                    && arguments.size() == 1) {
                mTopic = arguments.get(0);
            } else if ("accept-time".equals(command) && arguments.size() == 2) {
                mStartTime = arguments.get(0);
                mEndTime = arguments.get(1);
            }
        }
        // Recorded for every command, including ones with null arguments or no matching branch.
        mResultCode = message.getResultCode();
        mReason = message.getReason();
    }
}
