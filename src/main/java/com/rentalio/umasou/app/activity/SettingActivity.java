/*
 * Builds the settings screen: a list where each row's position picks an action, plus two toggles
 * saved under the "push" and "hasPro" keys in the Constants.PREF_NAME preference file. The actions
 * are: open the watermark store, wipe caches, check for an update through the Umeng agent, open
 * the store listing, open a feedback session and open a FAQ page. A seventh row opens an API base
 * screen only when BaseApi.checkSuperman accepts Constants.CURRENT_MAN. The push toggle registers
 * or unregisters Xiaomi push, and the other toggle calls WaterMark.syncUpdate with its two config
 * paths swapped. Update progress arrives as EventBus events, which are only received between
 * onResume and onPause, and all of them act on the one mProgress dialog.
 */
package com.rentalio.umasou.app.activity;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.rentalio.umasou.app.R;
import com.rentalio.umasou.app.api.BaseApi;
import com.rentalio.umasou.app.config.Constants;
import com.rentalio.umasou.app.config.WaterMark;
import com.rentalio.umasou.app.event.DownloadedEvent;
import com.rentalio.umasou.app.event.UpdateStartEvent;
import com.rentalio.umasou.app.event.UpdatingEvent;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;
import com.umeng.update.UpdateStatus;
import com.xiaomi.mipush.sdk.MiPushClient;

import de.greenrobot.event.EventBus;

import java.io.File;

public class SettingActivity extends BaseActivity {

    /**
     * Update progress dialog shared by the three onEvent handlers. It is null until the first
     * UpdateStartEvent or UpdatingEvent, and it is replaced rather than reused once it stops
     * showing.
     */
    private ProgressDialog mProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        ListView listView = (ListView) findViewById(R.id.setting_list);
        // Row order here must match the case numbers in the click listener, because the switch
        // dispatches on position and not on text.
        String[] settingItems = new String[] { "水印库", "清理缓存数据", "检查更新版本", "给我们好评", "意见反馈", "常见问题" };
        // The longer array only adds a seventh row, so position 6 (the API BASE screen) can only
        // be clicked when checkSuperman passes.
        if (BaseApi.checkSuperman(Constants.CURRENT_MAN)) {
            settingItems = new String[] { "水印库", "清理缓存数据", "检查更新版本", "给我们好评", "意见反馈", "常见问题", "API BASE" };
        }
        ArrayAdapter<String> adapter =
                new ArrayAdapter<>(this, R.layout.listview_item_setting, settingItems);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // pos is the index into settingItems. For example, tapping the third row gives pos
                // 2 and runs the update check.
                switch (pos) {
                    case 0: {
                        Intent watermark =
                                new Intent(SettingActivity.this, WaterMarkStoreActivity.class);
                        startActivity(watermark);
                        break;
                    }
                    case 1:
                        // Files in the app cache directory are deleted recursively while the
                        // directories stay. The image loader's own disk and memory caches are then
                        // cleared separately, so both are emptied wherever they live.
                        deleteFilesByDirectory(getApplicationContext().getCacheDir());
                        ImageLoader.getInstance().clearDiskCache();
                        ImageLoader.getInstance().clearMemoryCache();
                        Toast.makeText(SettingActivity.this, "清除成功~", Toast.LENGTH_SHORT).show();
                        break;
                    case 2:
                        // The Umeng agent is set to check on any network and to pop up its own
                        // dialog. The listener set afterwards turns the returned status into a
                        // dialog or a toast; any status other than Yes, No or Timeout gives no
                        // feedback.
                        UmengUpdateAgent.update(getApplicationContext());
                        UmengUpdateAgent.setUpdateOnlyWifi(false);
                        UmengUpdateAgent.setUpdateAutoPopup(true);
                        UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
                            @Override
                            public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
                                switch (updateStatus) {
                                    case UpdateStatus.Yes: // has update
                                        UmengUpdateAgent.showUpdateDialog(getApplicationContext(),
                                                updateInfo);
                                        break;
                                    case UpdateStatus.No: // has no update
                                        Toast.makeText(SettingActivity.this, "已经是最新版啦", Toast.LENGTH_SHORT)
                                                .show();
                                        break;
                                    case UpdateStatus.Timeout: // time out
                                        Toast.makeText(SettingActivity.this, "连接超时，请稍候重试",
                                                Toast.LENGTH_SHORT).show();
                                        break;
                                }
                            }
                        });
                        break;
                    case 3: {
                        // 启动转到应用商店开始评分
                        Uri uri = Uri.parse("market://details?id=" + getPackageName());
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // With no store app installed, the exception is caught and logged, so the
                        // tap does nothing visible.
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            // No app store on the device.
                            e.printStackTrace();
                        }
                        break;
                    }
                    case 4: {
                        Intent session = new Intent(SettingActivity.this, SessionActivity.class);
                        // SessionActivity always gets the same fixed uid and title extras, so
                        // feedback always opens the same conversation.
                        session.putExtra("uid", "u_HT20fSg9XO");
                        session.putExtra("title", "与食色君的对话");
                        startActivity(session);
                        break;
                    }
                    case 5: {
                        // WebActivity reads these title and url extras in its onCreate.
                        Intent faq = new Intent(SettingActivity.this, WebActivity.class);
                        faq.putExtra("title", "常见问题");
                        faq.putExtra("url", "http://app.example/p/qanda");
                        startActivity(faq);
                        break;
                    }
                    case 6: {
                        Intent apibase = new Intent(SettingActivity.this, ApiBaseActivity.class);
                        startActivity(apibase);
                        break;
                    }
                }
            }
        });

        // 启动推送通知开关
        View pushSwitcher = findViewById(R.id.push_switcher);
        // The push switcher is an included card layout, so its children are found through
        // pushSwitcher rather than through the activity.
        pushSwitcher.findViewById(R.id.card_layout).setBackgroundColor(
                getResources().getColor(R.color.common_background));
        ((TextView) pushSwitcher.findViewById(R.id.title_name)).setText("推送通知");
        final ToggleButton switcher =
                (ToggleButton) (pushSwitcher.findViewById(R.id.title_toggle));
        SharedPreferences preferences =
                getSharedPreferences(Constants.PREF_NAME, Context.MODE_PRIVATE);
        // Push counts as on when the key has never been saved.
        boolean on = preferences.getBoolean("push", true);
        // setChecked runs before the listener is attached, so restoring the saved state neither
        // saves it again nor re-registers push.
        switcher.setChecked(on);
        switcher.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences preferences =
                        getSharedPreferences(Constants.PREF_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = preferences.edit();
                edit.putBoolean("push", isChecked);
                // commit writes synchronously, so the new value is stored before push registration
                // changes.
                edit.commit();
                if (isChecked) {
                    Toast.makeText(SettingActivity.this, "推送通知已打开", Toast.LENGTH_SHORT).show();
                    // Turning the toggle on registers with the Xiaomi app id and key from
                    // Constants. Turning it off unregisters the whole app from push.
                    MiPushClient.registerPush(getApplicationContext(), Constants.Xiaomi.APP_ID,
                            Constants.Xiaomi.APP_KEY);
                } else {
                    Toast.makeText(SettingActivity.this, "推送通知已关闭", Toast.LENGTH_SHORT).show();
                    MiPushClient.unregisterPush(getApplicationContext());
                }
            }
        });
        // 启动高清水印开关
        View stickerSwitcher = findViewById(R.id.sticker_switcher);
        stickerSwitcher.findViewById(R.id.card_layout).setBackgroundColor(
                getResources().getColor(R.color.common_background));
        ((TextView) stickerSwitcher.findViewById(R.id.title_name)).setText("高清水印");
        final ToggleButton sSwitcher =
                (ToggleButton) (stickerSwitcher.findViewById(R.id.title_toggle));
        preferences = getSharedPreferences(Constants.PREF_NAME, Context.MODE_PRIVATE);
        // Unlike push, the high-definition watermark flag defaults to off when never saved.
        on = preferences.getBoolean("hasPro", false);
        sSwitcher.setChecked(on);
        sSwitcher.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences preferences =
                        getSharedPreferences(Constants.PREF_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = preferences.edit();
                edit.putBoolean("hasPro", isChecked);
                edit.commit();
                if (isChecked) {
                    Toast.makeText(SettingActivity.this, "高清水印已启用", Toast.LENGTH_SHORT).show();
                    // Enabling passes the wm config first and the wmpr config second; disabling
                    // passes them the other way round, so each direction calls syncUpdate with the
                    // pair swapped.
                    WaterMark.syncUpdate(getApplicationContext(),
                            "mnt/sdcard/shise/.nomedia/wm/config",
                            "mnt/sdcard/shise/.nomedia/wmpr/config");
                } else {
                    Toast.makeText(SettingActivity.this, "高清水印已禁用", Toast.LENGTH_SHORT).show();
                    WaterMark.syncUpdate(getApplicationContext(),
                            "mnt/sdcard/shise/.nomedia/wmpr/config",
                            "mnt/sdcard/shise/.nomedia/wm/config");
                }
            }
        });

        TextView versionView = (TextView) findViewById(R.id.version);
        // Shows the version from BaseApi.getVersion with a V prefix, so a version of 2.1 displays
        // as V2.1.
        versionView.setText("V" + BaseApi.getVersion(this));
    }

    /**
     * Called by EventBus when an update starts. Because the dialog is cancelable, back dismisses
     * it; the next UpdatingEvent then sees isShowing as false and opens a new dialog.
     */
    public void onEvent(UpdateStartEvent event) {
        mProgress = ProgressDialog.show(SettingActivity.this, null, "更新中...");
        mProgress.setCancelable(true);
    }

    /**
     * The progress update is posted to the UI thread. If no dialog is showing, a new one is
     * created so progress keeps appearing; for example, percent 40 shows the updating message with
     * 40 appended.
     */
    public void onEvent(UpdatingEvent event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mProgress != null && mProgress.isShowing()) {
                    mProgress.setMessage("更新中..." + event.getPercent());
                } else {
                    mProgress = ProgressDialog.show(SettingActivity.this, null, "更新中..." + event.getPercent());
                    mProgress.setCancelable(true);
                }
            }
        });
    }

    /**
     * Closes the dialog only if it is still on screen. mProgress keeps its reference afterwards.
     */
    public void onEvent(DownloadedEvent event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mProgress != null && mProgress.isShowing()) {
                    mProgress.cancel();
                }
            }
        });
    }

    /**
     * Recursive walk that deletes every plain file under directory. A null, missing or
     * non-directory argument does nothing.
     */
    private static void deleteFilesByDirectory(File directory) {
        if (directory != null && directory.exists() && directory.isDirectory()) {
            for (File item : directory.listFiles()) {
                // Subdirectories (the request and image caches) are emptied and kept for their caches.
                if (item.isDirectory())
                    deleteFilesByDirectory(item);
                else
                    item.delete();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration is tied to onResume and onPause, so events posted while this screen is in
        // the background are not delivered here.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }
}
