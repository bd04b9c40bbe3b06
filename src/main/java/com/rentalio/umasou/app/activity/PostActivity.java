/*
 * Lets the user compose a new dish post or edit an existing one. In new mode the dish, place,
 * tags, media id and upload token come from the launching Intent, and the photo is read from a
 * cached file. On finish, SaveTask copies that photo into the public camera folder and then queues
 * a PostImageJob. In edit mode the post is fetched with PostApi.getData and sent back with
 * PostApi.doSave. The shared fields poiName, poiID, dishName and tags are refilled from
 * PoiActivity and TagActivity results and the dish-name dialog, and setDishInfo and setTag redraw
 * the rows from them.
 */
package com.rentalio.umasou.app.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.rentalio.umasou.app.MainApplication;
import com.rentalio.umasou.app.R;
import com.rentalio.umasou.app.api.BaseApi;
import com.rentalio.umasou.app.api.PostApi;
import com.rentalio.umasou.app.config.Constants;
import com.rentalio.umasou.app.image.MatchaLoader;
import com.rentalio.umasou.app.job.PostImageJob;
import com.rentalio.umasou.app.util.BitmapLoader;
import com.rentalio.umasou.app.util.FileManager;
import com.rentalio.umasou.app.widget.EditTextDialog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each of the three rows is an included layout holding a title_name TextView and a title_icon
 * ImageView, which setIcon, setDishInfo and setTag look up by id.
 */
public class PostActivity extends BaseActivity
        implements EditTextDialog.EditTextDialogListener {

    public static final int SAVE_REQUEST = 103;
    /**
     * Pattern for the saved photo's file name. It has second precision, so two saves within the
     * same second get the same name, and the FileOutputStream overwrites the earlier file.
     */
    private static final String DateTimeFormat = "yyyyMMdd-HHmmss";
    private ImageView mImageView;
    private EditText mCommentText;
    private View mDishPosition;
    private View mTag;
    private View mPrivacy;
    private ToggleButton privateState;
    /**
     * Only set from the launching Intent in new mode. It is passed on to PoiActivity, written into
     * the saved JPEG's EXIF and sent as the job's latitude and longitude.
     */
    private Location mImageLoc;
    private String poiName;
    private String poiID;
    private String dishName;
    /**
     * mediaID and uploadToken travel to PostImageJob in new mode. In edit mode mediaID is the post
     * id that doSave updates.
     */
    private String mediaID;
    private String watermark;
    private String[] tags;
    private String uploadToken;
    private String event;
    /**
     * Chosen once in onCreate from the "edit" extra. It selects both how the fields are filled and
     * what the finish action does.
     */
    private boolean ifEdit = false;

    private String mImageUrl;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A place pick replaces all five fields, including mediaID and uploadToken, but only on
        // RESULT_OK, so a cancelled pick keeps the old values.
        if (EditActivity.PoiRequest == requestCode) {
            if(Activity.RESULT_OK == resultCode){
                Bundle bundle = data.getExtras();
                poiName = bundle.getString("POI_NAME");
                poiID = bundle.getString("POI_ID");
                dishName = bundle.getString("DISH_NAME");
                mediaID = bundle.getString("MEDIA_ID");
                uploadToken = bundle.getString("UPLOAD_TOKEN");
                setDishInfo();
            }
        }else if(TagActivity.TagRequest == requestCode){
            if(data != null){
                Bundle bundle = data.getExtras();
                if(bundle != null){
                    // Tags are replaced whenever extras exist, whatever the result code, unlike
                    // the PoiRequest branch.
                    tags = data.getExtras().getStringArray("tags");//from activity result
                    setTag();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        //初始化软键盘
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

        mImageView = (ImageView) findViewById(R.id.dish_thumbnail);
        mCommentText = (EditText) findViewById(R.id.dish_comment);
        mCommentText.requestFocus();

        mDishPosition = findViewById(R.id.dish_position);
        mTag = findViewById(R.id.dish_tags);
        mPrivacy = findViewById(R.id.dish_privacy);

        ((TextView) mPrivacy.findViewById(R.id.title_name)).setText("仅个人可见");

        privateState = (ToggleButton) mPrivacy.findViewById(R.id.title_toggle);


        final Intent intent = getIntent();

        ifEdit = intent.getBooleanExtra("edit", false);

        if (!ifEdit) {// for post activity
            poiName = intent.getStringExtra("POI_NAME");
            poiID = intent.getStringExtra("POI_ID");
            dishName = intent.getStringExtra("DISH_NAME");
            watermark = intent.getStringExtra("WATERMARK_ID");
            mediaID = intent.getStringExtra("MEDIA_ID");
            uploadToken = intent.getStringExtra("UPLOAD_TOKEN");
            mImageLoc = intent.getParcelableExtra("IMAGE_LOCATION");

            String tmp[] = intent.getStringArrayExtra("tag");

            // Double quotes are stripped from each tag; an empty or missing array leaves tags
            // null, which setTag shows as the placeholder.
            tags = (tmp == null || tmp.length == 0 ? null : clearArray(tmp));

            event = intent.getStringExtra("eventId");

            mDishPosition.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(PostActivity.this, PoiActivity.class);
                    intent.putExtra("PoiActivity.Image.Location", mImageLoc);
                    startActivityForResult(intent, EditActivity.PoiRequest);// 切换Activity的同时回传消息
                }
            });
            setIcon(mDishPosition, R.drawable.ic_post_location);
            setDishInfo();
            mTag.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(PostActivity.this, TagActivity.class);
                    intent.putExtra("tags", tags);//send to tag activity
                    startActivityForResult(intent, TagActivity.TagRequest);
                }
            });
            setIcon(mTag, R.drawable.ic_post_tag);
            setTag();
            setIcon(mPrivacy, R.drawable.ic_post_private);
            // Shows the same imageCache.jpg that SaveTask later copies, so that file must already
            // exist when this activity starts in new mode.
            mImageView.setImageURI(Uri.parse(new File(getExternalFilesDir(".nomedia"), "imageCache.jpg").getAbsolutePath()));//得到手机里面图片的地址
        } else {// for edit activity
            // The row click listeners are attached only inside this callback, so until the
            // response arrives, tapping the place or tag rows does nothing.
            doRequest(PostApi.getData(this, intent.getStringExtra("getData"), new BaseApi.Listener() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        poiName = response.getString("poiName");
                        poiID = response.getString("poi");
                        dishName = response.getString("dish");
                        mediaID = response.getString("id");
                        // The server's tags field is a JSON array string, and joining it keeps the
                        // quotes. For example, ["spicy","hot"] joins to "spicy","hot", splits into
                        // two quoted items, and clearArray turns them into spicy and hot.
                        JSONArray array = new JSONArray(response.getString("tags"));
                        String joined = array.join(",");
                        String tmp[] = joined.split(",");
                        tags = (tmp == null || tmp.length == 0 ? null : clearArray(tmp));

                        mImageUrl = response.getJSONObject("images")
                                .getJSONObject("standard_resolution")
                                .getString("url");
                        // If any key above is missing, the JSONException skips the rest of the
                        // callback, but fields assigned before it keep their new values.
                        privateState.setChecked(response.getString("privacy").equals("private"));
                        mCommentText.setText(response.getString("comment"));
                        mDishPosition.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(PostActivity.this, PoiActivity.class);
                                intent.putExtra("PoiActivity.Image.Location", mImageLoc);
                                startActivityForResult(intent, EditActivity.PoiRequest);// 切换Activity的同时回传消息
                            }
                        });
                        setIcon(mDishPosition, R.drawable.ic_post_location);
                        setDishInfo();
                        mTag.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(PostActivity.this, TagActivity.class);
                                intent.putExtra("tags", tags);//send to tag activity
                                startActivityForResult(intent, TagActivity.TagRequest);
                            }
                        });
                        setIcon(mTag, R.drawable.ic_post_tag);
                        setTag();
                        MatchaLoader.displayImage(mImageUrl, mImageView);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }));
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.post, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean flag;
        if (item.getItemId() == R.id.action_finish) {

            //隐藏软键盘
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mCommentText.getWindowToken(), 0);

            // This is the default result. A successful edit replaces it with RESULT_REFRESH, and a
            // failed edit leaves the activity open.
            setResult(Activity.RESULT_OK, null);

            if (ifEdit) {
                Map<String, String> params = new HashMap<String, String>();
                params.put("poi", poiID);
                params.put("poiName", poiName);
                params.put("dish", dishName);
                params.put("comment", mCommentText.getText().toString());
                // Tags are sent as a JSON array string after TagActivity.clearEmpty, matching the
                // format that the edit branch of onCreate parses.
                params.put("tags", new JSONArray(Arrays.asList(TagActivity.clearEmpty(tags))).toString());
                params.put("privacy", privateState.isChecked() ? "private" : "public");
                doRequest(PostApi.doSave(this, mediaID, params, new BaseApi.Listener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Only succ == 1 finishes. Any other value gives no feedback and keeps
                            // the screen open, so the user can tap finish again.
                            if (response.getInt("succ") == 1) {
                                Toast.makeText(PostActivity.this, "保存修改成功", Toast.LENGTH_SHORT).show();
                                setResult(Constants.RESULT_REFRESH);
                                finish();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }));
            } else {
                // The activity finishes before the task starts. The task still reads this
                // instance's fields, the comment text and the privacy toggle when it completes.
                finish();
                (new SaveTask()).execute();
            }

            flag = true;
        } else {
            flag = super.onOptionsItemSelected(item);
        }
        return flag;
    }

    /**
     * The id argument is ignored; the dialog's text becomes the dish name.
     */
    @Override
    public void onDialogPositiveClick(String id, String content) {
        dishName = content;
        setDishInfo();
    }

    /**
     * Builds "dish(在place)", so Ramen at Ichiran gives "Ramen(在Ichiran)". Either part may be
     * missing, and when both are empty the row falls back to its placeholder label.
     */
    private void setDishInfo() {
        String dishInfo = "";
        if (!TextUtils.isEmpty(dishName))
            dishInfo += dishName;
        if (!TextUtils.isEmpty(poiName)) {
            dishInfo += "(在" + poiName + ")";
        }
        ((TextView) mDishPosition.findViewById(R.id.title_name)).setText(TextUtils.isEmpty(dishInfo) ? "用餐地点" : dishInfo);
    }

    /**
     * Tags are shown separated by spaces with a trailing space, so ["a","b"] becomes "a b ".
     */
    private void setTag() {
        if (tags != null && tags.length != 0) {
            String tag = "";
            for (String t : tags) {
                tag = tag + t + " ";
            }
            ((TextView) mTag.findViewById(R.id.title_name)).setText(tag);
        } else {
            ((TextView) mTag.findViewById(R.id.title_name)).setText("添加标签");
        }
    }

    /**
     * Returns a new array of the same length with every double quote removed; a null element would
     * throw here.
     */
    private String[] clearArray(String[] values) {
        String cleared[] = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            cleared[i] = values[i].replace("\"", "");
        }
        return cleared;
    }

    /**
     * The icon view is shown explicitly on each call, since the row layout is reused for all three
     * rows.
     */
    private void setIcon(View view, int icon) {
        ImageView imageView = (ImageView) view.findViewById(R.id.title_icon);
        imageView.setVisibility(View.VISIBLE);
        imageView.setImageResource(icon);
    }

    @Override
    protected void onPause() {
        //隐藏软键盘
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mCommentText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        super.onPause();
    }

    /**
     * Runs the file copy off the UI thread. Its result is the saved photo's path, or null when the
     * copy could not be made.
     */
    class SaveTask extends AsyncTask<Void, Void, String> {


        @Override
        protected String doInBackground(Void... params) {
            Uri imageUri;
            File imageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                    + "/Camera");
            if (!imageDir.exists()) {
                // mkdir creates only the last folder. If DCIM itself is absent, the check below
                // fails and the task returns null.
                imageDir.mkdir();
            }
            if (imageDir.isDirectory()) {
                try {
                    String fileName = new SimpleDateFormat(DateTimeFormat).format(new Date());
                    File pictureFile = new File(imageDir.getPath(), fileName + ".jpg");// 保存图片
                    FileOutputStream fos = new FileOutputStream(pictureFile);
                    BufferedOutputStream bos = new BufferedOutputStream(fos);

                    // Same cache path that onCreate displays; a missing file throws
                    // FileNotFoundException and leads to the null result.
                    File cacheFile = new File(getExternalFilesDir(".nomedia") + "/imageCache.jpg");
                    FileInputStream ios = new FileInputStream(cacheFile);

                    FileManager.copyFile(ios, bos);
                    bos.flush();
                    bos.close();

                    // The location is embedded in the saved copy, not in the cache file.
                    BitmapLoader.loc2Exif(mImageLoc, pictureFile.getPath());
                    imageUri = Uri.fromFile(pictureFile);
                    // The scan request makes the new file appear in gallery apps without waiting
                    // for a full rescan.
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    intent.setData(imageUri);
                    sendBroadcast(intent);// 告诉MediaScanner要来添加照片了
                    return imageUri.getPath();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            // Always queues the upload, even when result is null. A missing location is sent as 0
            // for both latitude and longitude, and the created value comes from the launching
            // Intent.
            MainApplication.getInstance().getJobManager().addJobInBackground(
                    new PostImageJob(uploadToken, result,
                            mediaID, poiID, poiName, dishName, mCommentText.getText().toString(),
                            watermark, "", mImageLoc != null ? mImageLoc.getLatitude() : 0d,
                            mImageLoc != null ? mImageLoc.getLongitude() : 0d, getIntent().getStringExtra("created"),
                            TagActivity.clearEmpty(tags),
                            privateState.isChecked(), event));
        }
    }
}
