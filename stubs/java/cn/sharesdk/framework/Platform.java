// Stands in for ShareSDK's Platform (cn.sharesdk): a share/sign-in target that answers locally, without network.
package cn.sharesdk.framework;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

/**
 * authorize() and share() do what the real SDK would after the user agreed, and answer
 * through the PlatformActionListener on the main thread. The account a platform signs in with is
 * the one its subclass names (see SinaWeibo.setUserId).
 */
public abstract class Platform {

    public static final int ACTION_AUTHORIZING = 1;
    public static final int ACTION_SHARE = 9;

    /** Token lifetime given on authorize, in seconds (30 days). */
    public static final long EXPIRES_IN = 30L * 24 * 3600;

    protected final Context context;
    private final PlatformDb db;
    private PlatformActionListener listener;

    protected Platform(Context context) {
        this.context = context;
        this.db = new PlatformDb();
    }

    public abstract String getName();

    /**
     * The user id this platform signs in as ("qq_1001" for QQ; SinaWeibo's can be set).
     */
    protected String getAccountUserId() {
        return getName().toLowerCase() + "_1001";
    }

    public Context getContext() {
        return context;
    }

    public PlatformDb getDb() {
        return db;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    /**
     * Signs in: fills the db with the account's user id, a token and its lifetime, then answers
     * onComplete(this, ACTION_AUTHORIZING, {id, token}).
     */
    public void authorize() {
        fillDb();
        HashMap<String, Object> res = new HashMap<String, Object>();
        res.put("id", db.getUserId());
        res.put("token", db.getToken());
        answerComplete(ACTION_AUTHORIZING, res);
    }

    /**
     * Records the share (ShareSDK.getLastShareParams) and answers onComplete(this, ACTION_SHARE).
     */
    public void share(ShareParams params) {
        ShareSDK.recordShare(this, params);
        answerComplete(ACTION_SHARE, new HashMap<String, Object>());
    }

    /**
     * The user id and token are built locally from the platform's name, not fetched from a server
     * as the real sign-in does.
     */
    private void fillDb() {
        String userId = getAccountUserId();
        db.putUserId(userId);
        db.putToken(getName() + "-token-" + userId);
        db.putExpiresIn(EXPIRES_IN);
    }

    /**
     * This stub only ever sends onComplete, while the real ShareSDK also reports onError and
     * onCancel when sign-in or sharing fails or is abandoned.
     */
    private void answerComplete(final int action, final HashMap<String, Object> res) {
        // The listener set when the action started gets the answer.
        final PlatformActionListener l = listener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (l != null) {
                    l.onComplete(Platform.this, action, res);
                }
            }
        });
    }

    /**
     * Content handed to share(); OnekeyShare fills it from its setters.
     */
    public static class ShareParams {
        private final HashMap<String, Object> params = new HashMap<String, Object>();

        public ShareParams(HashMap<String, Object> params) {
            this.params.putAll(params);
        }

        public void set(String key, Object value) {
            params.put(key, value);
        }

        public Object get(String key) {
            return params.get(key);
        }

        private String getString(String key) {
            Object v = params.get(key);
            return v != null ? v.toString() : null;
        }

        public String getTitle() {
            return getString("title");
        }

        public void setTitleUrl(String titleUrl) {
            set("titleUrl", titleUrl);
        }

        public String getText() {
            return getString("text");
        }

        public void setText(String text) {
            set("text", text);
        }

        public String getImageUrl() {
            return getString("imageUrl");
        }

        public String getUrl() {
            return getString("url");
        }

        public void setUrl(String url) {
            set("url", url);
        }
    }
}
