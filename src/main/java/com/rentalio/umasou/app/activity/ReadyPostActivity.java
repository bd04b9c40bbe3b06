/*
 * Entry screen for starting a post: the user picks one of three post kinds, which sets the static
 * mediaType, then takes a photo or picks one from the gallery, after an optional prompt about
 * unpublished drafts. Results come back through onActivityResult. It forwards the image URI with
 * mediaType and Constants.POST.eventId to ResizePictureActivity for camera shots and non-square
 * picks, or to EditActivity for square picks, then finishes this screen. Only on Wi-Fi, a
 * post-config request decides which of the three buttons and labels are visible. Constants.POST is
 * shared state: showPostMenu writes the camera output URI into it, and the take-picture branch
 * reads it and then clears it.
 */
package com.rentalio.umasou.app.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.gson.Gson;
import com.rentalio.umasou.app.R;
import com.rentalio.umasou.app.api.ActionApi;
import com.rentalio.umasou.app.api.BaseApi;
import com.rentalio.umasou.app.config.Constants;
import com.rentalio.umasou.app.pojo.PostConfig;
import com.rentalio.umasou.app.util.BitmapLoader;
import com.rentalio.umasou.app.util.HttpHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class ReadyPostActivity extends BaseActivity {
    /**
     * Static and set by the type buttons before the picker opens; onActivityResult forwards
     * whatever value it last held.
     */
    private static String mediaType = "";

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        // Request code 0 is the one used when EditActivity is started below, so that result is
        // excluded. Cancelled or failed picks, whose resultCode is not RESULT_OK, are ignored as
        // well.
        if (RESULT_OK == resultCode && requestCode != 0) {
            if (requestCode == Constants.SELECT_PICTURE) {
                Uri imageUri = data.getData();
                if (imageUri != null) {
                    // Decoded with a requested size of 100 by 100 only to check that the URI holds
                    // an image and to compare its sides. The bitmap itself is not passed on, only
                    // the URI.
                    Bitmap bitmap = BitmapLoader
                            .decodeSampledBitmapFromUri(
                                    getContentResolver(),imageUri, 100, 100);
                    if(bitmap!=null){
                        // Non-square images go through the crop screen first
                        if(bitmap.getHeight()!=bitmap.getWidth()) {
                            Intent intent = new Intent(ReadyPostActivity.this, ResizePictureActivity.class);
                            intent.putExtra("mediaType", mediaType);
                            intent.putExtra("eventId", Constants.POST.eventId);
                            intent.putExtra("IMAGE_PATH",imageUri);
                            startActivityForResult(intent, Constants.CROP_PICTURE);
                            finish();
                        }else{
                            Intent intent = new Intent(ReadyPostActivity.this, EditActivity.class);
                            intent.putExtra("IMAGE_PATH", imageUri);
                            intent.putExtra("mediaType",mediaType);
                            intent.putExtra("eventId", Constants.POST.eventId);
                            // The same URI is sent both as IMAGE_PATH and as origin.
                            intent.putExtra("origin",imageUri);
                            startActivityForResult(intent, 0);
                            finish();
                        }
                    } else {
                        // A null bitmap from the loader is treated as not an image: only a toast
                        // is shown, and this screen stays open.
                        Toast.makeText(this,"食色君不识字只认图片的喔",Toast.LENGTH_SHORT).show();
                    }
                }
            } else if (requestCode == Constants.TAKE_PICTURE) {
                // The camera wrote to the file whose URI showPostMenu stored in
                // Constants.POST.imageUri; the returned data intent is not read in this branch.
                Intent intent = new Intent(ReadyPostActivity.this, ResizePictureActivity.class);
                intent.putExtra("IMAGE_PATH", Constants.POST.imageUri);
                intent.putExtra("mediaType", mediaType);
                intent.putExtra("tag",Constants.POST.tags);
                intent.putExtra("eventId", Constants.POST.eventId);
                startActivityForResult(intent, Constants.CROP_PICTURE);
                finish();
                // Cleared only after its imageUri, tags and eventId have been copied into the
                // extras, so the values are captured before the reset.
                Constants.POST.clear();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_readypost);
        getSupportActionBar().hide();

        // The config request is made only on Wi-Fi; otherwise the three buttons keep the
        // visibility set by the layout.
        if(HttpHelper.isWifiActive(this)) {
            doRequest(ActionApi.getPostConfig(this, new BaseApi.Listener() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.d("response", response.toString());
                    Gson gson = new Gson();
                    // Each non-null type section shows its button and label, and a null one hides
                    // both. If the response has no type, every visibility is left unchanged.
                    PostConfig postConfig = gson.fromJson(response.toString(), PostConfig.class);
                    if (postConfig != null && postConfig.getType() != null) {
                        Log.d("debug", "haveType");
                        if (postConfig.getType().getImg() != null) {
                            findViewById(R.id.post_image).setVisibility(View.VISIBLE);
                            findViewById(R.id.post_image_text).setVisibility(View.VISIBLE);
                        } else {
                            findViewById(R.id.post_image).setVisibility(View.GONE);
                            findViewById(R.id.post_image_text).setVisibility(View.GONE);
                        }
                        if (postConfig.getType().getShop() != null) {
                            findViewById(R.id.post_shop).setVisibility(View.VISIBLE);
                            findViewById(R.id.post_shop_text).setVisibility(View.VISIBLE);
                        } else {
                            findViewById(R.id.post_shop).setVisibility(View.GONE);
                            findViewById(R.id.post_shop_text).setVisibility(View.GONE);
                        }
                        if (postConfig.getType().getEvent() != null) {
                            findViewById(R.id.post_event).setVisibility(View.VISIBLE);
                            findViewById(R.id.post_event_text).setVisibility(View.VISIBLE);
                        } else {
                            findViewById(R.id.post_event).setVisibility(View.GONE);
                            findViewById(R.id.post_event_text).setVisibility(View.GONE);
                        }
                    }
                }
            }));
        }

        findViewById(R.id.post_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empties the shared MultiPostActivity image list so a new post starts without
                // images from an earlier one, then records the kind before the draft check.
                MultiPostActivity.imageUris.clear();
                mediaType="img";
                // With a draft present, the user either opens DraftBoxActivity or starts fresh
                // through showPostMenu. The three type buttons differ only in the mediaType they
                // set.
                if(checkDraftBox()){
                    new AlertDialog.Builder(ReadyPostActivity.this)
                            .setMessage("还有未发布的草稿，是否继续发布？")
                            .setTitle("提示")
                            .setPositiveButton("继续发布",new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startActivity(new Intent(ReadyPostActivity.this,DraftBoxActivity.class));
                                }
                            })
                            .setNegativeButton("全新发布", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    showPostMenu();
                                }
                            })
                            .create().show();
                }else{
                    showPostMenu();
                }
            }
        });

        findViewById(R.id.post_shop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MultiPostActivity.imageUris.clear();
                // Same flow as the image button, with mediaType set to shop.
                mediaType="shop";
                if(checkDraftBox()){
                    new AlertDialog.Builder(ReadyPostActivity.this)
                            .setMessage("还有未发布的草稿，是否继续发布？")
                            .setTitle("提示")
                            .setPositiveButton("继续发布",new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startActivity(new Intent(ReadyPostActivity.this,DraftBoxActivity.class));
                                }
                            })
                            .setNegativeButton("全新发布", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    showPostMenu();
                                }
                            })
                            .create().show();
                }else{
                    showPostMenu();
                }
            }
        });

        findViewById(R.id.post_event).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MultiPostActivity.imageUris.clear();
                // Same flow as the image button, with mediaType set to event.
                mediaType="event";
                if(checkDraftBox()){
                    new AlertDialog.Builder(ReadyPostActivity.this)
                            .setMessage("还有未发布的草稿，是否继续发布？")
                            .setTitle("提示")
                            .setPositiveButton("继续发布",new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startActivity(new Intent(ReadyPostActivity.this,DraftBoxActivity.class));
                                }
                            })
                            .setNegativeButton("全新发布", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    showPostMenu();
                                }
                            })
                            .create().show();
                }else{
                    showPostMenu();
                }
            }
        });

        findViewById(R.id.action_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // Replaces the default exit animation with a fade; it has to be called right after
                // finish() to affect this transition.
                overridePendingTransition(R.anim.abc_fade_in,R.anim.abc_fade_out);
            }
        });
    }

    // Looks through the draft slots for any saved, unpublished draft
    private boolean checkDraftBox(){
        // Each slot i is its own preferences file named draft followed by i, for i from 0 to
        // MAX_DRAFTS - 1. A slot counts as a draft when its draftid is 0 or more, since -1 is the
        // default when the key is missing.
        boolean hasDraft = false;
        for(int i =0;i<DraftBoxActivity.MAX_DRAFTS;i++){
            SharedPreferences sp = getSharedPreferences("draft"+i,MODE_PRIVATE);
            if(sp.getInt("draftid",-1)>-1){
                Log.d("teststh", String.valueOf(sp.getInt("draftid",-1)));
                Log.d("teststh",sp.getString("mediaType",""));
                hasDraft = true;
                // Stops at the first occupied slot, so the method returns true as soon as one
                // draft exists.
                break;
            }
        }
        return hasDraft;
    }

    /**
     * Builds a two-item chooser: item 0 launches the camera and item 1 the system content picker,
     * each with the request code that onActivityResult branches on.
     */
    private void showPostMenu(){
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setItems(new String[]{"拍照", "选择美食照片"}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The file name is the current time in Constants.DateTimeFormat plus .jpg,
                    // under Constants.IMAGE_SAVE. The URI is kept in Constants.POST because
                    // onActivityResult reads it from there to find the captured file.
                    Constants.POST.imageUri = Uri.fromFile(new File(Constants.IMAGE_SAVE,
                            new SimpleDateFormat(Constants.DateTimeFormat).format(new Date())
                                    + ".jpg"));
                    intent.putExtra(MediaStore.EXTRA_OUTPUT,
                            Constants.POST.imageUri);
                    startActivityForResult(intent, Constants.TAKE_PICTURE);
                } else {
                    Intent intent = new Intent();
                    // Any image MIME type is accepted, and createChooser lets the user pick which
                    // app supplies it.
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(Intent.createChooser(intent,
                            "选择您的美食照片"), Constants.SELECT_PICTURE);
                }
            }
        }).show();
    }
}
