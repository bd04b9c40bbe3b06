// Stands in for the old WeChat SDK's WXAPIFactory (com.tencent.mm.sdk.openapi): plays the WeChat app's side locally.
package com.tencent.mm.sdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelmsg.SendAuth;

/**
 * The IWXAPI it makes answers as the WeChat app would after the user agreed:
 * - sendReq(SendAuth.Req) starts the calling app's "&lt;packageName&gt;.wxapi.WXEntryActivity" with
 *   a SendAuth.Resp in the extras (errCode 0, the code set with setAuthCode, "wx_code_1001" by
 *   default, and the request's state); handleIntent turns those extras back into the Resp and
 *   passes it to the handler's onResp.
 * - any other request (e.g. a PayReq) is only recorded.
 * Every sent request is readable through getLastRequest().
 */
public class WXAPIFactory {

    private static volatile String sAuthCode = "wx_code_1001";
    private static volatile BaseReq sLastRequest;

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new Api(context);
    }

    /**
     * Sets the authorization code a sign-in answers with (the replacement server must know it).
     */
    public static void setAuthCode(String code) {
        sAuthCode = code;
    }

    /**
     * The last request any IWXAPI sent, or null.
     */
    public static BaseReq getLastRequest() {
        return sLastRequest;
    }

    private static class Api implements IWXAPI {
        private final Context context;

        Api(Context context) {
            this.context = context;
        }

        @Override
        public boolean registerApp(String appId) {
            // Always true, with no check; the SDK's registerApp returns false when the WeChat app
            // is not installed.
            return true;
        }

        @Override
        public void unregisterApp() {
        }

        @Override
        public boolean sendReq(BaseReq req) {
            if (req == null || !req.checkArgs()) {
                return false;
            }
            sLastRequest = req;
            if (req instanceof SendAuth.Req) {
                SendAuth.Req authReq = (SendAuth.Req) req;
                SendAuth.Resp resp = new SendAuth.Resp();
                resp.errCode = SendAuth.Resp.ErrCode.ERR_OK;
                resp.code = sAuthCode;
                resp.state = authReq.state;
                resp.transaction = authReq.transaction;
                Bundle bundle = new Bundle();
                resp.toBundle(bundle);
                String pkg = context.getPackageName();
                Intent intent = new Intent();
                intent.setClassName(pkg, pkg + ".wxapi.WXEntryActivity");
                intent.putExtras(bundle);
                if (!(context instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
            }
            return true;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            if (intent == null || handler == null || intent.getExtras() == null) {
                return false;
            }
            Bundle extras = intent.getExtras();
            // Only a sign-in answer reaches the handler and any other command type returns false,
            // while the SDK's handleIntent also passes other answers, such as a pay result, to
            // onResp.
            int type = extras.getInt("_wxapi_command_type", ConstantsAPI.COMMAND_UNKNOWN);
            if (type == ConstantsAPI.COMMAND_SENDAUTH) {
                handler.onResp(new SendAuth.Resp(extras));
                return true;
            }
            return false;
        }
    }
}
