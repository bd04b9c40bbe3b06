/*
 * Shows the page given by the "url" and "title" extras in a WebView and connects it to the
 * watermark store. shouldOverrideUrlLoading inspects every link the page opens. A wmCheck call
 * reports through setWmInstall whether that watermark set is on the device, and a wm/ link either
 * removes a set or starts syncing its resources. Download progress and completion come back as
 * EventBus events and are passed to the page's setWmPercent and setWmInstall functions. wmId ties
 * a download request to its completion check, while url and title track the current page for the
 * share menu.
 */
package com.rentalio.umasou.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.rentalio.umasou.app.R;
import com.rentalio.umasou.app.config.WaterMark;
import com.rentalio.umasou.app.event.DownloadProgressEvent;
import com.rentalio.umasou.app.event.DownloadedEvent;
import com.rentalio.umasou.app.pojo.Share;
import com.rentalio.umasou.app.widget.SharePopuwindows;

import de.greenrobot.event.EventBus;

public class WebActivity extends BaseActivity {

    /**
     * Starts as the title extra and is overwritten with each title the page reports. It is used
     * for the share text, not for the action bar.
     */
    protected String title;
    protected String url;
    protected WebView webView;
    private MenuItem shareItem;
    // the watermark set this page shows (from its wmCheck or download)
    private String wmId;

    protected View progressBar;
    protected String shiseImageUrl =
            "http://a1.mzstatic.com/us/r30/Purple3/v4/3c/cb/c4/3ccbc469-1377-210e-0234-b3d4cccfefc6/icon175x175.png";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        // getExtras must not be null here, so callers have to supply extras when starting this
        // screen.
        title = getIntent().getExtras().getString("title");
        if (!TextUtils.isEmpty(title)) {
            getSupportActionBar().setTitle(title);
        } else {
            getSupportActionBar().setTitle("返回");
        }
        WebChromeClient webChromeClient = new WebChromeClient() {
            @Override
            public void onReceivedTitle(android.webkit.WebView view, String receivedTitle) {
                super.onReceivedTitle(view, receivedTitle);
                title = receivedTitle;
            }
        };
        url = getIntent().getExtras().getString("url");
        webView = (WebView) findViewById(R.id.web_view);
        webView.setWebChromeClient(webChromeClient);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        // JavaScript is needed because the page is driven through javascript: URLs such as
        // setWmInstall and setWmPercent.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true tells the WebView the URL was dealt with here. The last branch
                // instead loads the URL itself in the same view and returns false.
                boolean handled = false;
                WebActivity.this.url = url;
                if (url.startsWith("matcha-web-call://wmCheck/")) {
                    // For a wmCheck link the set id is everything after the last "/", so
                    // ".../wmCheck/42" gives "42". An id that is not a plain name reports not
                    // installed.
                    wmId = url.substring((url.lastIndexOf("/")+1));
                    boolean hasDownload = isPlainName(wmId)
                            && WaterMark.hasDownload(WebActivity.this, wmId);
                    view.loadUrl(hasDownload?"javascript:setWmInstall(1)":"javascript:setWmInstall(0)");
                    handled = true;
                } else if (url.contains("http://app.example/wm/")) {
                    // The id is the second-to-last path segment: for ".../wm/42/remove", pUrl is
                    // ".../wm/42" and id is "42".
                    String pUrl = url.substring(0, url.lastIndexOf("/"));
                    String id = pUrl.substring(pUrl.lastIndexOf("/") + 1);
                    // Ids that are empty, "." or "..", or that contain a slash or backslash, are
                    // consumed without any file action.
                    if (!isPlainName(id)) {
                        handled = true;
                    } else if (url.contains("remove")) {
                        // Removal tells the page first, then deletes the set and broadcasts
                        // watermarkRefresh so that receivers reload their sets.
                        view.loadUrl("javascript:setWmInstall(0)");
                        WaterMark.remove(WebActivity.this, id);
                        Intent intent = new Intent("watermarkRefresh");
                        sendBroadcast(intent);
                    } else {
                        // Any other wm/ link starts a download. wmId is remembered so the
                        // DownloadedEvent handler checks the same set.
                        wmId = id;
                        WaterMark.syncResources(WebActivity.this, id);
                    }
                    handled = true;
                } else if (url.startsWith("http://itunes.apple.com")) {
                    handled = true;
                } else {
                    // Every other URL is loaded in this same WebView rather than in an outside
                    // browser.
                    view.loadUrl(url);
                }
                return handled;
            }

            @Override
            public void onPageFinished(android.webkit.WebView view, String url) {
                super.onPageFinished(view, url);
                // progressBar is assigned after the client is set, but onPageFinished only runs
                // later on the UI thread, after onCreate has finished.
                progressBar.setVisibility(View.GONE);
            }
        });
        progressBar = findViewById(R.id.progress_bar);
    }

    /**
     * True only for a non-empty name that is not "." or ".." and contains no "/" or "\". For
     * example, "42" passes and "../x" fails.
     */
    private static boolean isPlainName(String name) {
        return !TextUtils.isEmpty(name) && !".".equals(name) && !"..".equals(name)
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview, menu);
        shareItem = menu.findItem(R.id.action_webview_share);
        shareItem.setVisible(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_webview_share) {
            try {
                // The share holds the current url and page title with a fixed icon image. Any
                // exception while building or showing the popup is logged, and the tap then does
                // nothing.
                Share share = new Share();
                share.setUrl(url);
                share.setPic(shiseImageUrl);
                share.setDesc(title);
                share.setTitle(title);
                SharePopuwindows spw = new SharePopuwindows(share, this);
                spw.showWindow(findViewById(R.id.bottom_view));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    public boolean onKeyDown(int key, KeyEvent event) {
        // Back steps through the WebView history first; the activity only handles it once there is
        // no history left.
        if ((key == KeyEvent.KEYCODE_BACK) && (webView.canGoBack())) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(key, event);
    }

    /**
     * Download progress is pushed to the page on the UI thread, because WebView calls must be made
     * there.
     */
    public void onEvent(DownloadProgressEvent event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:setWmPercent(" + event.getPercentage() + ")");
            }
        });
    }

    public void onEvent(DownloadedEvent event) {
        // a failed download leaves the set not installed
        final boolean installed = WaterMark.hasDownload(this, wmId);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(installed ? "javascript:setWmInstall(1)" : "javascript:setWmInstall(0)");
            }
        });
        Intent intent = new Intent("watermarkRefresh");
        sendBroadcast(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // As in the settings screen, events are only received while this activity is resumed.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }
}
