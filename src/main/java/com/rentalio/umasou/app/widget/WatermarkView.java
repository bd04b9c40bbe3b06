/*
 * A WebView that shows an HTML watermark page and fills its labels from Java. change() stores the
 * poi, dish and comment labels and loads the page; once it finishes, each non-empty label goes to
 * the page's setLabel function, and cleanForShot runs once when a shot was requested. Links in the
 * matcha-wm-action scheme are caught instead of loaded, focus the clicked label and are reported
 * to the hosting context, which must implement OnActionListener. Scrolling and long presses are
 * suppressed and the page is scaled to the view width.
 */
package com.rentalio.umasou.app.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WatermarkView extends WebView {
    public interface OnActionListener {
        public void onElementClicked(String element);
    }

    /**
     * Page width that onSizeChanged maps onto the view width when it sets the initial scale.
     */
    private final static double HTML_SIZE = 320.;
    private String mDishName;
    private String mComment;
    private String mPoiName;
    private boolean isForShot = false;
    private OnActionListener mListener;

    @SuppressLint("SetJavaScriptEnabled")
    public WatermarkView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Cast in the constructor, so a host that does not implement OnActionListener fails as
        // soon as the view is inflated.
        mListener = (OnActionListener) context;
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        setBackgroundColor(Color.TRANSPARENT);
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);

        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        // With caching off, each change() fetches the page anew.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Other events return false and still reach the page, so taps keep working.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Swallow move events so the page does not scroll
                return event.getAction() == MotionEvent.ACTION_MOVE;
            }
        });

        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("matcha-wm-action://")) {
                    // The protocol is matcha-wm-action://
                    // Format: matcha-wm-action://click/{label}
                    String[] params = url.split("/");

                    if ("click".equals(params[2])) {
                        loadUrl("javascript:focusLabel('" + escapeJs(params[3]) + "')");

                        // Fire an event.
                        mListener.onElementClicked(params[3]);
                    }

                    // Every URL in this scheme is consumed, unknown actions included, so the
                    // WebView never navigates to it.
                    return true;
                }

                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Labels are pushed only after loading, once the page's functions exist; a null or
                // empty label is skipped and the page keeps its own text.
                if (!TextUtils.isEmpty(mPoiName)) {
                    loadUrl("javascript:setLabel('poi', '" + escapeJs(mPoiName) + "')");
                }
                if (!TextUtils.isEmpty(mDishName)) {
                    loadUrl("javascript:setLabel('dish', '" + escapeJs(mDishName) + "')");
                }
                if (!TextUtils.isEmpty(mComment)) {
                    loadUrl("javascript:setLabel('comment', '" + escapeJs(mComment) + "')");
                }

                if (isForShot) {
                    // 制成真正的水印，当前图片
                    loadUrl("javascript:cleanForShot()");
                    // Cleared so a later page load does not clean again unless change() asks with
                    // forShot true.
                    isForShot = false;
                }
            }
        });
        
        // Consuming long clicks keeps the WebView's default long-press handling from starting.
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal.
    private static String escapeJs(String value) {
        // Backslashes are doubled first so the ones added for quotes and line breaks are not
        // doubled again; it's becomes it\'s.
        return value.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }

    /**
     * Replaces all three labels, so passing null drops a label from the next load.
     */
    public void change(String url, String poiName, String dishName, String comment, boolean forShot) {
        this.mPoiName = poiName;
        this.mDishName = dishName;
        this.mComment = comment;
        isForShot = forShot;

        loadUrl(url);
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        if (w != 0) {
            // For a 1080-pixel width, 1080 * 100 / 320. gives 337.5, truncated to a 337 percent
            // initial scale; a zero width is skipped.
            setInitialScale((int) (w * 100 / HTML_SIZE));
        }

        super.onSizeChanged(w, h, ow, oh);
    }
}
