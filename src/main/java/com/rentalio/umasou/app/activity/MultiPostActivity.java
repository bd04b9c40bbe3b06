/*
 * Builds the screen for composing or editing a food post with several pictures, kept in the shared
 * static imageUris list. A GridAdapter shows them with an add tile that opens the camera or
 * gallery. Picked pictures go through resize or edit screens; each result is copied into the
 * public DCIM/Camera folder and its path is appended to the list. In edit mode the post is loaded
 * from the server, and server pictures sit at the front of imageUris with their JSON at the same
 * indexes in editMediasJsonArray. Finishing turns the list into JSON through getImageUrisJson and
 * queues a PostMultiImageJob. Leaving offers to save everything into a SharedPreferences draft
 * slot instead.
 */
package com.rentalio.umasou.app.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.gson.Gson;
import com.rentalio.umasou.app.MainApplication;
import com.rentalio.umasou.app.R;
import com.rentalio.umasou.app.api.BaseApi;
import com.rentalio.umasou.app.api.PostApi;
import com.rentalio.umasou.app.api.UriApi;
import com.rentalio.umasou.app.config.Constants;
import com.rentalio.umasou.app.image.MatchaLoader;
import com.rentalio.umasou.app.job.PostMultiImageJob;
import com.rentalio.umasou.app.pojo.UploadConfig;
import com.rentalio.umasou.app.util.BitmapLoader;
import com.rentalio.umasou.app.util.FileManager;
import com.rentalio.umasou.app.util.SharePerferenceUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the post's fields (place, dish, comment, token, location, event) until SaveTask or
 * draftTask reads them. The network callbacks and the result handlers fill them in whatever order
 * the answers arrive.
 */
public class MultiPostActivity extends BaseActivity {
    public static final int SAVE_REQUEST = 103;
    public static final int CITY_REQUEST = 3001;

    private String poiName = "";
    private String poiID = "";
    /**
     * Stays empty for a new post; only the edit-data response sets it, and it is sent with the job
     * and stored in drafts.
     */
    private String mediaID = "";
    private String dishName = "";
    private String watermark = "";
    /**
     * Starts as "img", but the intent extra or the edit response replaces it. Both the finish
     * handler and the edit response compare it to "shop" and "img".
     */
    private String mediaType = "img";
    private String mediaComment = "";
    /**
     * Set from the intent and then replaced once the upload-config request answers, so the last
     * value written before SaveTask runs is the one the job gets.
     */
    private String uploadToken;
    private double latitude;
    private double longitude;
    private String date;
    private String event;
    private ImageView mImageView;
    private EditText mCommentText;
    private View mTag;
    private View mDishUrl;
    private View mDishPosition;
    private View mDishCity;
    private View mPrivacy;
    private ToggleButton privateState;
    private String mImageUrl;
    /**
     * The picture's location, passed to the place picker and turned into latitude and longitude
     * when the job is queued; when it is null the job gets 0, 0.
     */
    private Location mImageLoc;
    private View gridView;
    /**
     * True only when the launching intent has the boolean extra "edit". It picks which branch of
     * onCreate fills the list and how finishing proceeds.
     */
    private boolean ifEdit = false;

    private String[] tags;
    private ArrayList<HashMap<String, Object>> arrayList;

    //编辑模式时候储存json数组，为了传回服务器原有的图片不传url
    private ArrayList<JSONObject> editMediasJsonArray = new ArrayList<JSONObject>();

    /**
     * Static, so the list outlives this activity instance and carries into the next one. Here the
     * discard-draft button and edit mode clear it. Entries are either plain local paths with no
     * scheme, or http URLs of images already on the server.
     */
    public static final ArrayList<Uri> imageUris = new ArrayList<Uri>();

    /**
     * Pattern for the file names of camera captures and copied pictures; the name has second
     * resolution, so copyImage adds a random suffix to it.
     */
    private static final String DateTimeFormat = "yyyyMMdd-HHmmss";
    private static final String[] spinnerList = new String[]{"晒图", "探店"};

    /**
     * Routes results from the picture, crop, edit, place and city screens. Most of them end by
     * adding one copied file path to imageUris and refreshing the grid.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results for gallery, camera, edit and place requests are handled in this
        // branch; the crop and city results are handled in the else branch below.
        if (RESULT_OK == resultCode) {
            if (requestCode == Constants.SELECT_PICTURE) {
                Uri uri = data.getData();
                if (uri != null) {
                    // The picture is decoded only as a small sample, just to compare its height
                    // and width. A null bitmap means the chosen item could not be read as an
                    // image, which brings up the toast instead.
                    Bitmap bitmap = BitmapLoader.decodeSampledBitmapFromUri(getContentResolver(), uri, 100, 100);
                    if (bitmap != null) {
                        // A non-square picture goes to ResizePictureActivity first (CROP_PICTURE);
                        // a square one goes straight to EditActivity under request code 205, with
                        // the same uri passed both as IMAGE_PATH and as origin.
                        if (bitmap.getHeight() != bitmap.getWidth()) {
                            Intent intent = new Intent(MultiPostActivity.this, ResizePictureActivity.class);
                            intent.putExtra("IMAGE_PATH", uri);
                            startActivityForResult(intent, Constants.CROP_PICTURE);
                        } else {
                            Intent intent = new Intent(MultiPostActivity.this, EditActivity.class);
                            intent.putExtra("IMAGE_PATH", uri);
                            intent.putExtra("origin", uri);
                            startActivityForResult(intent, 205);
                        }
                    } else {
                        Toast.makeText(this, "食色君不识字只认图片的喔", Toast.LENGTH_SHORT).show();
                    }
                }
            } else if (requestCode == Constants.TAKE_PICTURE) {
                //照相普通图片
                Intent intent = new Intent(MultiPostActivity.this, ResizePictureActivity.class);
                // The camera's output uri, tags and event were parked in Constants.POST by
                // showPostMenu before the capture. They are put on the intent here and then
                // cleared, so a later capture starts from an empty holder.
                intent.putExtra("IMAGE_PATH", Constants.POST.imageUri);
                intent.putExtra("tag", Constants.POST.tags);
                intent.putExtra("eventId", Constants.POST.eventId);

                startActivityForResult(intent, Constants.CROP_PICTURE);
                Constants.POST.clear();

            } else if (requestCode == 205) {
                //编辑完成选择第二张图片
                try {
                    // The cached file is found by the current list size: with two pictures already
                    // in the list it copies imageCache2.jpg from the app's .nomedia external files
                    // folder. An empty return means the copy failed, and then nothing is added.
                    String filePath = copyImage(getExternalFilesDir(".nomedia") + "/imageCache" + imageUris.size() + ".jpg");
                    if (!TextUtils.isEmpty(filePath)) {
                        imageUris.add(Uri.parse(filePath));
                    }
                    MultiPostActivity.GridAdapter adapter = (MultiPostActivity.GridAdapter) ((GridView) gridView.findViewById(R.id.gridImages)).getAdapter();
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (EditActivity.PoiRequest == requestCode) {
                // The place picker returns the place name, place id and dish name; setDishInfo
                // then shows the new place on the position row.
                Bundle bundle = data.getExtras();
                poiName = bundle.getString("POI_NAME");
                poiID = bundle.getString("POI_ID");
                dishName = bundle.getString("DISH_NAME");
                setDishInfo();
            }
        } else {
            // Reached for any result code other than RESULT_OK. The crop result is picked up here
            // with the same imageCache lookup by list size as the 205 branch.
            if (requestCode == Constants.CROP_PICTURE) {
                String filePath = copyImage(getExternalFilesDir(".nomedia") + "/imageCache" + imageUris.size() + ".jpg");
                if (!TextUtils.isEmpty(filePath)) {
                    imageUris.add(Uri.parse(filePath));
                }

                MultiPostActivity.GridAdapter adapter = (MultiPostActivity.GridAdapter) ((GridView) gridView.findViewById(R.id.gridImages)).getAdapter();
                adapter.notifyDataSetChanged();
            } else if (requestCode == CITY_REQUEST) {
                // The city page stores its choice elsewhere, so the row rereads the current city
                // from SharePerferenceUtil rather than from the returned intent.
                TextView mCityCount = (TextView) mDishCity.findViewById(R.id.title_count);
                mCityCount.setText(SharePerferenceUtil.getCurrentCity(this));
            }
        }

        // The base class is called after the handling above for every request code, including
        // codes handled here.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Wires up the rows, reads the launching intent, and fills imageUris in one of three ways:
     * from a saved draft, from the freshly cropped file, or from the server in edit mode.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multipost);

        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

        // The grid container, position row, city row and privacy row are looked up first because
        // the result handlers and network callbacks later reach into them.
        gridView = findViewById(R.id.multiPhotos);
        mDishPosition = findViewById(R.id.dish_position);
        mDishCity = findViewById(R.id.dish_city);
        mPrivacy = findViewById(R.id.dish_privacy);
        mDishPosition.setVisibility(View.VISIBLE);
        mDishCity.setVisibility(View.VISIBLE);
        mPrivacy.setVisibility(View.VISIBLE);

        ((TextView) mDishCity.findViewById(R.id.title_name)).setText("城市");
        ((TextView) mDishCity.findViewById(R.id.title_count)).setText(SharePerferenceUtil.getCurrentCity(this));
        ((TextView) mPrivacy.findViewById(R.id.title_name)).setText("仅个人可见");

        privateState = (ToggleButton) mPrivacy.findViewById(R.id.title_toggle);

        mCommentText = (EditText) findViewById(R.id.dish_comment);

        Intent intent = getIntent();

        // Only the presence of a true "edit" extra opens an existing post; anything else starts a
        // new post or resumes a draft.
        ifEdit = intent.getBooleanExtra("edit", false);

        if (!ifEdit) {
            poiName = intent.getStringExtra("POI_NAME");
            poiID = intent.getStringExtra("POI_ID");
            dishName = intent.getStringExtra("DISH_NAME");
            watermark = intent.getStringExtra("WATERMARK_ID");
            uploadToken = intent.getStringExtra("UPLOAD_TOKEN");

            if (intent.getStringExtra("eventId") != null) {
                event = intent.getStringExtra("eventId");
            }

            // The upload token from the intent is only a first value. When this request answers,
            // the token in the parsed UploadConfig replaces it.
            doRequest(PostApi.getUploadConfig(this,
                    new BaseApi.Listener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            UploadConfig uploadConfig = new Gson().fromJson(response.toString(), UploadConfig.class);
                            if (uploadConfig != null)
                                uploadToken = uploadConfig.getParams().getToken();
                        }
                    }));

            // The comment, creation date and media type come from the intent as they are, and the
            // comment text box is filled with the comment with the cursor put at its end.
            mImageLoc = intent.getParcelableExtra("IMAGE_LOCATION");
            mediaComment = intent.getStringExtra("mediaComment");
            date = intent.getStringExtra("created");
            mediaType = intent.getStringExtra("mediaType");

            mCommentText.setText(mediaComment);
            mCommentText.setSelection(mediaComment.length());

            if (intent.getStringExtra("eventId") != null) {
                event = intent.getStringExtra("eventId");
            }

            // A draft is resumed only when fromDraft is "true" and uploadFilePathsJson is
            // non-empty; otherwise the freshly cropped picture is added instead.
            if (!TextUtils.isEmpty(intent.getStringExtra("fromDraft"))
                    && !TextUtils.isEmpty(intent.getStringExtra("uploadFilePathsJson"))
                    && intent.getStringExtra("fromDraft").equals("true")
                    && !intent.getStringExtra("uploadFilePathsJson").equals("")) {
                Gson gson = new Gson();
                // Gson turns each array element into a String when it was stored as a local path,
                // or into a map when it was a server picture's JSONObject.
                Object[] uploadFilePaths = gson.fromJson(intent.getStringExtra("uploadFilePathsJson"), Object[].class);
                for (int i = 0; i < uploadFilePaths.length; i++) {
                    // Entries that are not Strings are written back to JSON; the JSONObject's
                    // fields sit under "nameValuePairs", from which the server url is taken.
                    if (!uploadFilePaths[i].getClass().getName().equals("java.lang.String")) {
                        try {
                            JSONObject mediasJsonObject = new JSONObject(gson.toJson(uploadFilePaths[i]));
                            JSONObject jsonObject = mediasJsonObject.getJSONObject("nameValuePairs");
                            imageUris.add(Uri.parse(jsonObject.getString("url")));

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        imageUris.add(Uri.parse(uploadFilePaths[i].toString()));
                    }
                }

                mediaComment = intent.getStringExtra("mediaComment");
                mCommentText.setText(mediaComment);
                mCommentText.setSelection(mediaComment.length());
            } else {
                // With no draft, the picture that the previous screen left at imageCache{n}.jpg is
                // copied and added. Because imageUris is static, pictures from an earlier,
                // unfinished session may already be in it.
                String filePath = copyImage(getExternalFilesDir(".nomedia") + "/imageCache" + imageUris.size() + ".jpg");
                if (!TextUtils.isEmpty(filePath)) {
                    imageUris.add(Uri.parse(filePath));
                }
            }

            // The adapter holds the same list object as imageUris, so later adds and removes show
            // up after notifyDataSetChanged with no new adapter.
            GridView gridView = (GridView) this.gridView.findViewById(R.id.gridImages);
            MultiPostActivity.GridAdapter adapter = new MultiPostActivity.GridAdapter(this, imageUris);
            gridView.setAdapter(adapter);

        } else {
            // The post's own pictures fill the list (and editMediasJsonArray at the same indexes),
            // so pictures left by an earlier post or a saved draft go first.
            imageUris.clear();

            // Edit mode fetches the upload token the same way as a new post, then fetches the post
            // itself by the mediaId extra.
            doRequest(PostApi.getUploadConfig(this,
                    new BaseApi.Listener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            UploadConfig uploadConfig = new Gson().fromJson(response.toString(), UploadConfig.class);
                            if (uploadConfig != null)
                                uploadToken = uploadConfig.getParams().getToken();
                        }
                    }));

            // Everything below runs when the edit data arrives, so the grid adapter is only set at
            // the end of this callback, once the list holds the post's pictures.
            doRequest(PostApi.getData(this, UriApi.getMediaEditDataUri(intent.getStringExtra("mediaId")),
                    new BaseApi.Listener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            JSONArray medias;
                            try {
                                mediaType = response.getString("type");
                                mediaID = response.getString("id");

                                // A "shop" post carries a place id and name; if either key is
                                // missing, both are reset to empty and the rest still loads. Both
                                // types set the privacy toggle and the city row from the response.
                                if (mediaType.equals("shop")) {
                                    try {
                                        poiID = response.getString("poi");
                                        poiName = response.getString("poiName");

                                    } catch (JSONException e) {
                                        poiID = "";
                                        poiName = "";
                                        e.printStackTrace();
                                    }

                                    privateState.setChecked(response.getString("privacy").equals("private"));
                                    TextView mCity = (TextView) mDishCity.findViewById(R.id.title_count);
                                    mCity.setText(response.getString("city"));

                                } else if (mediaType.equals("img")) {
                                    privateState.setChecked(response.getString("privacy").equals("private"));
                                    TextView mCity = (TextView) mDishCity.findViewById(R.id.title_count);
                                    mCity.setText(response.getString("city"));
                                }

                                // The response's medias array is read first but used only when no
                                // draft is being resumed; a resumed draft replaces the pictures
                                // and fields with the ones it stored.
                                Intent intent = getIntent();
                                //获取的data信息
                                medias = response.getJSONArray("medias");

                                // Same draft test as for a new post. Here each server entry is
                                // also put into editMediasJsonArray at the index it takes in
                                // imageUris, so the two lists stay in step.
                                if (!TextUtils.isEmpty(intent.getStringExtra("fromDraft"))
                                        && !TextUtils.isEmpty(intent.getStringExtra("uploadFilePathsJson"))
                                        && intent.getStringExtra("fromDraft").equals("true")
                                        && !intent.getStringExtra("uploadFilePathsJson").equals("")) {
                                    Gson gson = new Gson();
                                    Object[] uploadFilePaths = gson.fromJson(intent.getStringExtra("uploadFilePathsJson"), Object[].class);
                                    for (int i = 0; i < uploadFilePaths.length; i++) {
                                        if (!uploadFilePaths[i].getClass().getName().equals("java.lang.String")) {
                                            JSONObject mediasJsonObject = new JSONObject(gson.toJson(uploadFilePaths[i]));
                                            JSONObject jsonObject = mediasJsonObject.getJSONObject("nameValuePairs");
                                            // Inserting at imageUris.size() keeps the JSON at the
                                            // picture's index: the first server picture lands at
                                            // index 0 in both lists.
                                            editMediasJsonArray.add(imageUris.size(), jsonObject);
                                            imageUris.add(Uri.parse(jsonObject.getString("url")));
                                        } else {
                                            imageUris.add(Uri.parse(uploadFilePaths[i].toString()));
                                        }
                                    }

                                    poiName = intent.getStringExtra("POI_NAME");
                                    poiID = intent.getStringExtra("POI_ID");
                                    dishName = intent.getStringExtra("DISH_NAME");
                                    watermark = intent.getStringExtra("WATERMARK_ID");
                                    // A draft carries no token: then the upload-config answer's
                                    // token is kept.
                                    if (intent.getStringExtra("UPLOAD_TOKEN") != null)
                                        uploadToken = intent.getStringExtra("UPLOAD_TOKEN");

                                    mImageLoc = intent.getParcelableExtra("IMAGE_LOCATION");
                                    mediaComment = intent.getStringExtra("mediaComment");
                                    date = intent.getStringExtra("created");

                                    if (intent.getStringExtra("eventId") != null) {
                                        event = intent.getStringExtra("eventId");
                                    }

                                    // The draft's stored media type replaces the one the response
                                    // just set.
                                    mediaType = intent.getStringExtra("mediaType");

                                    mCommentText.setText(mediaComment);
                                    mCommentText.setSelection(mediaComment.length());

                                    setDishInfo();
                                } else {

                                    // Without a draft, every server media is recorded at matching
                                    // indexes in both lists, and its url becomes the grid entry
                                    // that getView loads from the network.
                                    for (int i = 0; i < medias.length(); i++) {
                                        editMediasJsonArray.add(imageUris.size(), medias.getJSONObject(i));
                                        imageUris.add(Uri.parse(medias.getJSONObject(i).getString("url")));
                                    }

                                    mediaComment = response.getString("comment");
                                    mCommentText.setText(mediaComment);
                                    mCommentText.setSelection(response.getString("comment").length());

                                    TextView mCityCount = (TextView) mDishCity.findViewById(R.id.title_count);
                                    mCityCount.setText(response.getString("city"));

                                    setDishInfo();
                                }

                                // The adapter is built with the base context, not the activity; it
                                // only uses the context for its inflater.
                                GridView gridView = (GridView) MultiPostActivity.this.gridView.findViewById(R.id.gridImages);
                                MultiPostActivity.GridAdapter adapter = new MultiPostActivity.GridAdapter(getBaseContext(), imageUris);
                                gridView.setAdapter(adapter);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }));

        }

        // The city row opens a web page through JumpActivity; its result arrives as CITY_REQUEST
        // and is handled in onActivityResult.
        mDishCity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MultiPostActivity.this, JumpActivity.class);
                intent.putExtra("url", UriApi.getSetLocalCityUri());
                intent.putExtra("title", "设置城市");
                startActivityForResult(intent, CITY_REQUEST);
            }
        });

        // The position row opens the place picker, seeded with the picture's location; the picked
        // place comes back under EditActivity.PoiRequest.
        mDishPosition.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MultiPostActivity.this, PoiActivity.class);
                intent.putExtra("PoiActivity.Image.Location", mImageLoc);
                startActivityForResult(intent, EditActivity.PoiRequest);
            }
        });

        // Runs at once for new posts and drafts. In edit mode it runs again from the callback once
        // the place fields are filled.
        setDishInfo();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.post, menu);
        return true;
    }

    /**
     * The home button asks about saving a draft and returns true; every other item goes on to the
     * base class, whose answer is returned after the finish action is handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        if (item.getItemId() == android.R.id.home) {    //设置ActionBar返回键
            alertIsQuit();
        } else {
            if (item.getItemId() == R.id.action_finish) {
                try {
                    // At least one picture is required; with an empty list only an information
                    // dialog appears and nothing is queued.
                    if (imageUris.size() == 0) {
                        new AlertDialog.Builder(this).setMessage("至少要有一张照片才能发").setTitle("提示")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }).create().show();
                    } else {
                        //Upload all images async
                        Toast.makeText(this, "上传中...", Toast.LENGTH_LONG).show();
                        // An edited post queues the save and closes this screen; a new post opens
                        // MainActivity first and then queues the save.
                        if (ifEdit) {
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("id", mediaID);
                            params.put("type", mediaType);
                            params.put("city", SharePerferenceUtil.getCurrentCity(this));
                            if (mediaType.equals("shop")) {
                                params.put("poi", poiID);
                                params.put("poiName", poiName);
                                params.put("dish", dishName);
                            } else if (mediaType.equals("img")) {
                                params.put("privacy", privateState.isChecked() ? "private" : "public");
                            }

                            mediaComment = mCommentText.getText().toString();
                            params.put("comment", mediaComment);

                            // SaveTask builds the picture JSON off the main thread, then reads the
                            // fields and comment box on the main thread when it queues the job.
                            SaveTask saveTask = new SaveTask();
                            saveTask.execute();

                            finish();
                        } else {
                            Intent intent = new Intent(MultiPostActivity.this, MainActivity.class);
                            startActivity(intent);

                            SaveTask saveTask = new SaveTask();
                            saveTask.execute();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            // Reached for the finish action too, after the save has been started or the dialog
            // shown.
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Copies the file at filePath into a new file in DCIM/Camera and returns the new path with no
     * scheme, or "" if the folder is not a directory or any step throws.
     */
    public String copyImage(String filePath) {
        // The Camera folder is created if missing; mkdir makes only the last level, so this relies
        // on DCIM already existing.
        File cameraDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/Camera");

        if (!cameraDir.exists()) {
            cameraDir.mkdir();
        }
        if (cameraDir.isDirectory()) {
            try {
                // The new name is the current time in DateTimeFormat plus a random number from 0
                // to 99, as in "…-HHmmss42.jpg". Two copies in the same second can still get the
                // same name one time in a hundred.
                SimpleDateFormat sdf = new SimpleDateFormat(DateTimeFormat);
                String name = sdf.format(new Date());
                int rd = (int) (Math.random() * 100);
                String fileName = name + rd + ".jpg";
                File saveFile = new File(cameraDir.getPath(), fileName);

                // The source is opened first: when it is missing, no output is opened (or left open).
                File cropImageFile = new File(filePath);
                FileInputStream ios = new FileInputStream(cropImageFile);
                FileOutputStream fos = new FileOutputStream(saveFile);
                BufferedOutputStream bos = new BufferedOutputStream(fos);
                // Both streams are closed only after a successful copy; an exception jumps
                // straight to the catch and the method returns "".
                FileManager.copyFile(ios, bos);

                bos.flush();
                bos.close();
                ios.close();
                Uri scr = Uri.fromFile(saveFile);
                // The media-scan broadcast makes the copy visible in the phone's gallery.
                Intent m = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                m.setData(scr);
                sendBroadcast(m);

                return cameraDir.getPath() + "/" + fileName;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return "";
    }

    /**
     * Returns a JSON array in the same order as imageUris: a local path as a plain string, or for
     * a server picture the JSONObject kept at the same index in editMediasJsonArray. It returns ""
     * when the Camera folder is not a directory or when building the JSON fails.
     */
    public String getImageUrisJson() {

        // The Camera folder check repeats copyImage's setup, though no file is written here.
        Object[] uploadFilePaths = new Object[imageUris.size()];
        File cameraDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/Camera");
        if (!cameraDir.exists()) {
            cameraDir.mkdir();
        }
        if (cameraDir.isDirectory()) {
            try {
                Gson gson = new Gson();

                for (int i = 0; i < imageUris.size(); i++) {
                    if (!imageUris.get(i).toString().contains("http://")) {
                        uploadFilePaths[i] = imageUris.get(i).toString();
                    } else {
                        uploadFilePaths[i] = editMediasJsonArray.get(i);
                    }
                }

                String json = "";
                try {
                    // Gson writes the JSONObjects with their nameValuePairs field, which is the
                    // form onCreate reads back from drafts.
                    json = gson.toJson(uploadFilePaths);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return json;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Shows a drawable on the icon slot of one of the title rows.
     */
    private void setIcon(View v, int resid) {
        ImageView dishPosIcon = (ImageView) v.findViewById(R.id.title_icon);
        dishPosIcon.setVisibility(View.VISIBLE);
        dishPosIcon.setImageResource(resid);
    }

    /**
     * Labels the position row and shows the place name in it, or an empty text when no place is
     * set.
     */
    private void setDishInfo() {
        String name = "";
        if (!TextUtils.isEmpty(dishName)) {
            name += dishName;
        }
        if (!TextUtils.isEmpty(poiName)) {
            name += "(在" + poiName + ")";
        }
        ((TextView) mDishPosition.findViewById(R.id.title_name)).setText("餐厅");
        ((TextView) mDishPosition.findViewById(R.id.title_count)).setText(TextUtils.isEmpty(poiName) ? "" : poiName);
    }

    /**
     * Offers two choices: taking a photo or picking one from the gallery. Each is started for a
     * result handled in onActivityResult.
     */
    private void showPostMenu() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(new String[]{"拍照", "选择美食照片"}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (i == 0) {   //拍照
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The capture is written to a time-named file under Constants.IMAGE_SAVE. Its
                    // uri is kept in Constants.POST so the TAKE_PICTURE result can find it after
                    // the camera returns.
                    Constants.POST.imageUri = Uri.fromFile(new File(Constants.IMAGE_SAVE, new SimpleDateFormat(DateTimeFormat).format(new Date()) + ".jpg"));
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Constants.POST.imageUri);
                    startActivityForResult(intent, Constants.TAKE_PICTURE);
                } else {        //选择美食照片
                    // ACTION_GET_CONTENT with an image type lets any installed picker return a
                    // content uri, which goes through the square check in onActivityResult.
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(Intent.createChooser(intent, "选择您的美食照片"), Constants.SELECT_PICTURE);
                }
            }
        }).show();
    }

    /**
     * The back key is consumed here, so the screen closes only through one of the draft dialog's
     * buttons.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            alertIsQuit();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Saving a draft finishes the screen and then runs draftTask, which still reads this
     * activity's fields and comment box. Discarding clears the static list before finishing.
     */
    private void alertIsQuit() {
        new AlertDialog.Builder(this).setMessage("是否保存为草稿？").setTitle("提示")
                .setPositiveButton("保存草稿", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                        draftTask draftTask = new draftTask();
                        draftTask.execute();
                    }
                }).setNegativeButton("放弃草稿", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Discarding empties the shared image list here. Saving a draft keeps it.
                imageUris.clear();
                finish();
                dialog.dismiss();
            }
        }).create().show();
    }

    /**
     * Queues the upload as a background job, so the work goes on after this screen is closed.
     */
    class SaveTask extends AsyncTask<Void, Void, String> {

        /**
         * Building the picture JSON may touch the Camera folder on disk, so it runs on the
         * background thread.
         */
        @Override
        protected String doInBackground(Void... params) {
            return getImageUrisJson();
        }

        /**
         * The job gets the token, picture JSON, post fields and current comment text. An empty
         * string fills one argument, then the coordinates, date, privacy toggle and event id.
         */
        @Override
        protected void onPostExecute(String uploadFilePathsJson) {
            try {
                // Without a picture location, 0, 0 is sent as the coordinates.
                if (mImageLoc != null) {
                    latitude = mImageLoc.getLatitude();
                    longitude = mImageLoc.getLongitude();
                } else {
                    latitude = 0d;
                    longitude = 0d;
                }

                Log.i("DemoLog", "event : " + event);

                MainApplication.getInstance().getJobManager().addJobInBackground(new PostMultiImageJob(uploadToken,
                        uploadFilePathsJson, mediaID, mediaType,
                        poiID, poiName, dishName,
                        mCommentText.getText().toString(), watermark, "",
                        latitude, longitude, date,
                        privateState.isChecked(), event));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Saves the screen's state into one of DraftBoxActivity.MAX_DRAFTS SharedPreferences files
     * named draft0, draft1, and so on.
     */
    class draftTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            int draftNum = 0;

            //找到可以存储的id
            for (int i = 0; i < DraftBoxActivity.MAX_DRAFTS; i++) {
                // A slot is free when its draftid is missing, read as -1. The first free slot
                // wins, so with draft0 and draft1 taken it writes draft2. If none is free,
                // draftNum keeps its start value and draft0 is overwritten.
                SharedPreferences jsonSharedPreferences = getSharedPreferences("draft" + i, Context.MODE_PRIVATE);
                if (jsonSharedPreferences.getInt("draftid", -1) <= -1) {
                    draftNum = i;
                    break;
                }
            }

            // The slot index is stored as draftid, which marks the slot as taken for the next
            // search.
            SharedPreferences settings = getSharedPreferences("draft" + draftNum, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("draftid", draftNum);
            editor.putString("poiName", poiName);
            editor.putString("poiID", poiID);
            editor.putString("mediaID", mediaID);
            editor.putString("dishName", dishName);
            editor.putString("watermark", watermark);
            editor.putString("mediaType", mediaType);
            editor.putString("eventId", event);
            editor.putString("mediaComment", mCommentText.getText().toString());
            editor.putString("uploadFilePathsJson", getImageUrisJson());
            // commit writes synchronously, which is acceptable since this runs on the background
            // thread; the toast below only follows once it returns.
            editor.commit();

            return "";
        }

        @Override
        protected void onPostExecute(String success) {
            Toast.makeText(getApplicationContext(), "保存草稿成功", Toast.LENGTH_LONG).show();
            super.onPostExecute(success);
        }
    }

    /**
     * Shows the list's pictures plus, while fewer than nine are shown, one trailing add tile. Each
     * picture tile has a cancel button that removes it.
     */
    class GridAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private Context mContext;
        /**
         * The constructor replaces this empty list with the caller's list, which is imageUris in
         * both places it is built.
         */
        private ArrayList<Uri> uris = new ArrayList<Uri>();

        public GridAdapter(Context context, ArrayList<Uri> uris) {
            this.uris = uris;
            mContext = context;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Nine pictures fill the grid with no add tile; otherwise there is one extra cell.
            // With three pictures the count is 4 and position 3 is the add tile.
            return (uris.size() == 9) ? uris.size() : uris.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            // Asking for the add tile's position would index past the list, since that tile has no
            // uri.
            return uris.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses recycled cells through the ItemViewTag holder. Each call resets the click
         * listeners and visibility, because a reused cell may have been the add tile or a picture
         * before.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup viewGroup) {
            MultiPostActivity.GridAdapter.ItemViewTag viewTag;
            try {
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.gridview_item_image, null);
                    viewTag = new MultiPostActivity.GridAdapter.ItemViewTag((ImageView) convertView.findViewById(R.id.dish_image), (ImageView) convertView.findViewById(R.id.image_cancel));
                    convertView.setTag(viewTag);
                } else {
                    viewTag = (MultiPostActivity.GridAdapter.ItemViewTag) convertView.getTag();
                }

                // The last cell is the add tile whenever the list has other than nine entries; it
                // opens showPostMenu and hides the cancel button.
                if (uris.size() != 9 && position == getCount() - 1) {
                    viewTag.mImageView.setImageResource(R.drawable.plus);
                    viewTag.mImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showPostMenu();
                        }
                    });
                    viewTag.mImageView.setClickable(true);
                    viewTag.cancelImageView.setVisibility(View.GONE);
                } else {
                    if (uris.get(position).toString().contains("http://")) {
                        MatchaLoader.displayImage(uris.get(position).toString(), viewTag.mImageView);
                    } else {
                        viewTag.mImageView.setImageURI(Uri.parse("file://" + uris.get(position).toString()));
                    }

                    // The position is captured when the cell is bound; notifyDataSetChanged
                    // rebinds every cell, so after a removal the captured positions match the
                    // shortened list again.
                    viewTag.cancelImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                // Server JSON sits only at the front indexes, so it is removed
                                // just when the position falls inside editMediasJsonArray; this
                                // keeps both lists aligned by index.
                                if (position < editMediasJsonArray.size())
                                    editMediasJsonArray.remove(position);
                                imageUris.remove(position);
                                notifyDataSetChanged();

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    });
                    // A picture tile itself is not clickable; only its cancel button reacts.
                    viewTag.mImageView.setOnClickListener(null);
                    viewTag.mImageView.setClickable(false);
                    viewTag.cancelImageView.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }

        /**
         * Holds a cell's picture view and cancel button so that recycled cells skip the
         * findViewById lookups.
         */
        class ItemViewTag {
            protected ImageView mImageView;
            protected ImageView cancelImageView;

            public ItemViewTag(ImageView mImageView, ImageView cancelImageView) {
                this.mImageView = mImageView;
                this.cancelImageView = cancelImageView;
            }
        }

    }
}
