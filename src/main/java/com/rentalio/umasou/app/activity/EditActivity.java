/*
 * An Android screen that edits one photo before it is posted. It shows the image and offers three
 * swappable fragments: watermarks, GPU filters, and brightness, colour-temperature and vignette
 * effects. A watermark with a URL is drawn by a WatermarkView. One without a URL is built from a
 * JSON layout as sticker views that onTouch drags, pinches and rotates, with snapping guide lines.
 * Place, dish and comment texts come from PoiActivity results and an EditTextDialog and are
 * written into whichever views show them. Next gets an upload token if needed, then SaveTask
 * captures the preview into JPEG files and hands the data on.
 */
package com.rentalio.umasou.app.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.rentalio.umasou.app.R;
import com.rentalio.umasou.app.api.BaseApi;
import com.rentalio.umasou.app.api.PostApi;
import com.rentalio.umasou.app.fragment.EffectFragment;
import com.rentalio.umasou.app.fragment.FilterFragment;
import com.rentalio.umasou.app.fragment.WatermarkFragment;
import com.rentalio.umasou.app.pojo.Position;
import com.rentalio.umasou.app.pojo.UploadConfig;
import com.rentalio.umasou.app.sticker.WatermarkContainer;
import com.rentalio.umasou.app.util.BitmapLoader;
import com.rentalio.umasou.app.util.FileManager;
import com.rentalio.umasou.app.util.StringHelper;
import com.rentalio.umasou.app.util.TempColor;
import com.rentalio.umasou.app.widget.EditTextDialog;
import com.rentalio.umasou.app.widget.SquareImageView;
import com.rentalio.umasou.app.widget.VerticalTextLayout;
import com.rentalio.umasou.app.widget.WatermarkView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for the three editor fragments, the text dialog, the URL watermark view, sticker touches
 * and sticker callbacks, so every editing event lands in this activity's shared fields.
 */
public class EditActivity extends BaseActivity implements WatermarkFragment.OnFragmentInteractionListener,
        FilterFragment.OnFragmentInteractionListener, EffectFragment.OnFragmentInteractionListener,
        EditTextDialog.EditTextDialogListener, WatermarkView.OnActionListener,
        View.OnTouchListener, WatermarkContainer.StickerCallback {

    /**
     * Request code for PoiActivity; onActivityResult reads place, dish and token extras only under
     * this code, while code 0 is used for the MultiPostActivity launch.
     */
    public static final int PoiRequest = 1001;
    /**
     * Extra keys used both to read the PoiActivity result bundle and to fill the intent that
     * SaveTask passes on.
     */
    public static final String POI_NAME = "POI_NAME";
    public static final String POI_ID = "POI_ID";
    public static final String DISH_NAME = "DISH_NAME";
    public static final String WATERMARK_ID = "WATERMARK_ID";
    public static final String IMAGE_PATH = "IMAGE_PATH";
    public static final String UPLOAD_TOKEN = "UPLOAD_TOKEN";
    public static final String IMAGE_LOCATION = "IMAGE_LOCATION";
    /**
     * MEDIA_TYPE, TAG and EVENT are read from the launching intent and copied unchanged onto the
     * outgoing one; DATE is filled from the origin file's EXIF instead.
     */
    public static final String MEDIA_TYPE = "mediaType";
    public static final String TAG = "tag";
    public static final String DATE = "created";
    public static final String MEDIA_ID = "MEDIA_ID";
    public static final String EVENT = "eventId";
    private ProgressDialog mProgressDialog;

    /**
     * Renderer loaded with the same image URI as the view; when it is null, onFilterSelected only
     * records the chosen index.
     */
    private GPUImage mResultImage = null;

    private SquareImageView mImageView;
    /**
     * Container whose drawing cache SaveTask captures, so the image, watermark and stickers drawn
     * inside it all end up in the saved file.
     */
    private RelativeLayout mImagePreview;
    private RelativeLayout mWatermarkStickerView; //贴纸
    /**
     * Layer for the 1-pixel guide lines; checkRefer empties and refills it on each drag step and
     * onTouch empties it when a finger lifts.
     */
    private RelativeLayout mStickerReferView; // 贴纸吸附线

    /**
     * mImageUri is the image shown and filtered; originUri is the file read for the GPS location
     * here and the EXIF date in SaveTask.
     */
    private Uri mImageUri;
    private Uri originUri;
    /**
     * The bitmap the image view decoded in onCreate, exposed by getSourceBitmap and recycled in
     * onDestroy.
     */
    private Bitmap mSourceBitmap = null;
    /**
     * Location from the origin file's EXIF; it is sent to PoiActivity and written into the saved
     * 960-pixel JPEG.
     */
    private Location mImageLoc;

    private WatermarkView mWatermarkView;

    private Button mBtnWatermark;
    private Button mBtnFilter;
    private Button mBtnEffect;
    private Button mBtnNext;  //next button

    //edit save var
    private String mPoiName;
    private String mPoiID;
    private String mDishName;
    private String mComment;
    /**
     * Set by the startup upload-config request, by the Next button's request or by a PoiActivity
     * result; once non-null, Next saves without another request.
     */
    private String mUploadToken;
    private String mWatermarkID;
    /**
     * Non-null selects WatermarkView mode, null selects sticker-layout mode; most branches below
     * choose on this value.
     */
    private String mWatermarkUrl;
    /**
     * The last watermark selection, kept so onActivityResult can rebuild the same watermark after
     * the place data changes.
     */
    WatermarkFragment.IdInfo mWatermarkIdInfo;
    String mWatermarkLayout;

    /**
     * Accessors for the source bitmap and for the selection indices that the handlers below
     * record.
     */
    public Bitmap getSourceBitmap() {
        return mSourceBitmap;
    }

    public int getRotateDegrees() {
        return mRotateDegrees;
    }

    public int getWatermarkItemSelected() {
        return mWatermarkItemSelected;
    }

    public int getWatermarkSetSelected() {
        return mWatermarkSetSelected;
    }

    public int getFilterSelected() {
        return mFilterSelected;
    }

    /**
     * Every selection index starts at 0, the first set, item and filter.
     */
    private int mRotateDegrees = 0;
    private int mWatermarkItemSelected = 0;
    private int mWatermarkSetSelected = 0;
    private int mFilterSelected = 0;

    /**
     * Frees the source bitmap's pixel memory before the activity is torn down.
     */
    @Override
    protected void onDestroy() {
        mSourceBitmap.recycle();
        super.onDestroy();
    }

    /**
     * A comment sticker opens the text dialog, tagged with its id, and forces the soft keyboard
     * open. Any other id opens PoiActivity with the image location; its answer returns through
     * onActivityResult under PoiRequest.
     */
    @Override
    public void onStickerSelected(View v, String id) {
        if(id.equals("comment")){
            EditTextDialog dialog = new EditTextDialog();
            dialog.show(getFragmentManager(), id);

            InputMethodManager m = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            m.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }else{
            Intent intent= new Intent(this, PoiActivity.class);
            intent.putExtra("PoiActivity.Image.Location", mImageLoc);
            this.startActivityForResult(intent, PoiRequest);
        }
    }

    /**
     * Keeps the view for the ids comment, poi and dish so later text updates can reach it; other
     * ids are ignored, and a later view with the same id replaces the earlier one.
     */
    @Override
    public void onStickerCreated(View v, String id) {
        if(id.equals("comment")){
            mCommentView=v;
        }
        if(id.equals("poi")){
            mPoiView=v;
        }
        if(id.equals("dish")){
            mDishView=v;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results are acted on; every result still reaches super at the end.
        if (RESULT_OK == resultCode) {
            if (PoiRequest == requestCode) {
                // Each of the four extras becomes null when the bundle lacks it, and the null
                // replaces any earlier value.
                Bundle bundle = data.getExtras();
                mPoiName = bundle.getString(POI_NAME);
                mPoiID = bundle.getString(POI_ID);
                mDishName = bundle.getString(DISH_NAME);
                mUploadToken = bundle.getString(UPLOAD_TOKEN);

                // In URL mode the watermark is redrawn with the new texts, place and dish first
                // passed through StringHelper.replaceIllegal. In sticker mode the texts go into
                // the stored views. In both cases onWatermarkSelected then rebuilds the current
                // selection from the saved fields.
                if (mWatermarkUrl != null) {

                    mWatermarkView.change(mWatermarkUrl,
                            StringHelper.replaceIllegal(mPoiName,"'",","),StringHelper.replaceIllegal(mDishName,"'",","),mComment,false);
                }else{
                    if (mCommentView != null)
                        setText(mCommentView, mComment);
                    if (mDishView != null)
                        setText(mDishView, mDishName);
                    if (mPoiView != null)
                        setText(mPoiView, mPoiName);

                }
                //更新WatermarkSelected
                onWatermarkSelected(mWatermarkSetSelected,mWatermarkItemSelected,mWatermarkIdInfo,mWatermarkUrl,mWatermarkLayout);
            }else if (requestCode == 0) {
                // Code 0 is the MultiPostActivity launch made by SaveTask; when it succeeds, this
                // screen also reports success and closes.
                setResult(RESULT_OK, null);
                finish();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Null or empty content leaves the view unchanged. A VerticalTextLayout gets the text with a
     * second argument of 0, and views of any other type are ignored.
     */
    private void setText(View v, String content) {

        if (!TextUtils.isEmpty(content)) {
            if (v instanceof TextView)
                ((TextView) v).setText(content);
            else if (v instanceof VerticalTextLayout) {
                ((VerticalTextLayout) v).setText(content,0);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView or the request fails.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_edit);

        // The default effect values must exist before an Effect click hands them to
        // EffectFragment.
        initHashtable();

        Intent intent = getIntent();
        // The IMAGE_PATH extra is read as a parcelable Uri, not as a path string.
        mImageUri = intent.getParcelableExtra(IMAGE_PATH);
        originUri = intent.getParcelableExtra("origin");
        // The origin Uri is turned into a file path so BitmapLoader can read its EXIF location.
        mImageLoc = BitmapLoader.exif2Loc(FileManager.getFilePathFromUri(this, originUri));

        mImagePreview = (RelativeLayout) findViewById(R.id.image_preview);
        mImageView = (SquareImageView) findViewById(R.id.image_view);
        // A load failure is only printed.
        try {
            mImageView.setImageURI(mImageUri);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Taken from the drawable the view built from mImageUri.
        mSourceBitmap = ((BitmapDrawable) mImageView.getDrawable()).getBitmap();
        try {
            // The filter engine fits the image inside its output with CENTER_INSIDE and keeps its
            // own copy of the image for every later filter.
            mResultImage = new GPUImage(this);
            mResultImage.setScaleType(GPUImage.ScaleType.CENTER_INSIDE);
            mResultImage.setImage(mImageUri);
        } catch (IllegalStateException e) {
            // No OpenGL ES 2.0 (as under Robolectric): filters are chosen but not rendered.
            mResultImage = null;
        }

        mWatermarkView = (WatermarkView) findViewById(R.id.watermark_view);
        mWatermarkStickerView = (RelativeLayout) findViewById(R.id.watermark_sticker_view);
        mStickerReferView = (RelativeLayout) findViewById(R.id.watermark_refer_line);

        // Each of the three tab buttons disables itself and enables the other two, turns its own
        // text white and the others gray, and shows only its own arrow. It then replaces the
        // editor fragment and pushes that change onto the back stack.
        mBtnWatermark = (Button) findViewById(R.id.edit_btn_watermark);
        mBtnWatermark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A disabled button ignores touches, so tapping the open tab does not push the
                // same fragment again.
                mBtnWatermark.setClickable(false);
                mBtnFilter.setClickable(true);
                mBtnEffect.setClickable(true);
                mBtnWatermark.setTextColor(getResources().getColor(R.color.common_white));
                mBtnFilter.setTextColor(getResources().getColor(R.color.common_gray));
                mBtnEffect.setTextColor(getResources().getColor(R.color.common_gray));
                findViewById(R.id.arrow_watermark).setVisibility(View.VISIBLE);
                findViewById(R.id.arrow_filter).setVisibility(View.GONE);
                findViewById(R.id.arrow_effect).setVisibility(View.GONE);

                WatermarkFragment watermarkFragment = WatermarkFragment.newInstance();
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_editor, watermarkFragment); // replace fragment view, not add
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });

        mBtnFilter = (Button) findViewById(R.id.edit_btn_filter);
        mBtnFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBtnWatermark.setClickable(true);
                mBtnFilter.setClickable(false);
                mBtnEffect.setClickable(true);
                mBtnWatermark.setTextColor(getResources().getColor(R.color.common_gray));
                mBtnFilter.setTextColor(getResources().getColor(R.color.common_white));
                mBtnEffect.setTextColor(getResources().getColor(R.color.common_gray));
                findViewById(R.id.arrow_watermark).setVisibility(View.GONE);
                findViewById(R.id.arrow_filter).setVisibility(View.VISIBLE);
                findViewById(R.id.arrow_effect).setVisibility(View.GONE);

                FilterFragment filterFragment = FilterFragment.newInstance();
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_editor, filterFragment);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });

        mBtnEffect = (Button) findViewById(R.id.edit_btn_effect);
        mBtnEffect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBtnWatermark.setClickable(true);
                mBtnFilter.setClickable(true);
                mBtnEffect.setClickable(false);
                mBtnWatermark.setTextColor(getResources().getColor(R.color.common_gray));
                mBtnFilter.setTextColor(getResources().getColor(R.color.common_gray));
                mBtnEffect.setTextColor(getResources().getColor(R.color.common_white));
                findViewById(R.id.arrow_watermark).setVisibility(View.GONE);
                findViewById(R.id.arrow_filter).setVisibility(View.GONE);
                findViewById(R.id.arrow_effect).setVisibility(View.VISIBLE);

                // EffectFragment receives the table of default slider values built in
                // initHashtable.
                EffectFragment effectFragment = EffectFragment.newInstance(map);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_editor, effectFragment);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });

        mBtnNext = (Button) findViewById(R.id.edit_btn_next);
        mBtnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a token already known, saving starts at once. Otherwise a cancelable
                // progress dialog covers an upload-config request, and the save starts only when
                // the response parses to a config; a null parse closes the dialog without saving.
                if(mUploadToken != null) {
                    new SaveTask().execute();
                } else {
                    mProgressDialog = ProgressDialog.show(EditActivity.this, null, "正在提交请求");
                    mProgressDialog.setCancelable(true);
                    doRequest(PostApi.getUploadConfig(EditActivity.this, new BaseApi.Listener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            mProgressDialog.cancel();
                            UploadConfig uploadConfig = new Gson().fromJson(response.toString(), UploadConfig.class);
                            if (uploadConfig != null) {
                                mUploadToken = uploadConfig.getParams().getToken();
                                new SaveTask().execute();
                            }
                        }
                    }));
                }
            }
        });

        // Startup request for the upload config; when its response arrives before Next is pressed,
        // Next can save without waiting.
        doRequest(PostApi.getUploadConfig(this,new BaseApi.Listener(){

            @Override
            public void onResponse(JSONObject response) {
                Log.d("response",response.toString());
                UploadConfig uploadConfig = new Gson().fromJson(response.toString(),UploadConfig.class);
                if(uploadConfig!=null)
                    mUploadToken = uploadConfig.getParams().getToken();
            }
        }));

        // Opens the watermark tab first, which also loads WatermarkFragment into the editor area.
        mBtnWatermark.performClick();

        // Builds the handle ImageView and stores it in the handle field.
        initHandleImageView();

    }


    /**
     * The index is recorded before the GPU check, so the selection survives even when nothing is
     * rendered.
     */
    @Override
    public void onFilterSelected(int index, GPUImageFilter filter) {
        mFilterSelected = index;
        if (mResultImage == null)
            return;
        mResultImage.setFilter(filter);
        // The filter is applied to the image loaded in onCreate, so a second filter replaces the
        // first instead of stacking on it, and any shown effect layer is dropped.
        Bitmap result = mResultImage.getBitmapWithFilterApplied();
        mImageView.setImageBitmap(result);
        // The next effect wraps the filtered bitmap, not the one shown before the filter.
        layerDrawable = null;
    }

    /**
     * One 4×5 colour matrix shared by all effects. Brightness writes the offset column and
     * temperature writes the diagonal, so both adjustments combine in one filter.
     */
    private ColorMatrix colorMatrix=new ColorMatrix();
    /**
     * Wraps the shown bitmap with a vignette overlay; null means the next effect must build it
     * again.
     */
    private LayerDrawable layerDrawable=null;
    /**
     * Distance in pixels within which a sticker's centre snaps to the container's centre lines.
     */
    private int range=20;

    /**
     * progress is the slider value, treated as 0 to 100 by the formulas. efect selects 0
     * brightness, 1 colour temperature or 2 vignette; other values only build the layer.
     */
    @Override
    public void onEffectSelected(int progress, int efect) {

        // The first effect call wraps the shown bitmap with the vignette at alpha 0, which is
        // invisible, so colour filters always apply to a LayerDrawable.
        if(layerDrawable==null) {
            Drawable drawable = mImageView.getDrawable();
            Bitmap replaceBitmap= ((BitmapDrawable)drawable).getBitmap();
            Bitmap vignette= ((BitmapDrawable)getResources().getDrawable(R.drawable.vignette)).getBitmap();

            layerDrawable=AddImageByLayerDrawable(replaceBitmap,vignette,0);

            mImageView.setImageDrawable(layerDrawable);
        }
        switch (efect){
            case 0:
                // Maps the slider to an offset added to red, green and blue (array slots 4, 9 and
                // 14). Progress 0 gives -127, 50 gives 12750/100-127 = 0, and 100 gives 255-127 =
                // 128.
                int brightness = progress * 255 / 100 - 127;
                colorMatrix.getArray()[4] = brightness;
                colorMatrix.getArray()[9] = brightness;
                colorMatrix.getArray()[14] = brightness;
                layerDrawable.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
                mImageView.setImageDrawable(layerDrawable);
                break;
            case 1:
                //kelvin 5000 to 10000
                int colorTemp= (progress<50 ? 6600-(50-progress)*32 : 3000+progress*70);
                TempColor tc=new TempColor();
                tc.setColorTemp(colorTemp);
                int red=tc.getRedFromKelvin();
                int green=tc.getGreenFromKelvin();
                int blue=tc.getBlueFromKelvin();

                // Diagonal slots 0, 6 and 12 scale red, green and blue by the Kelvin colour over
                // 255, and slot 18 keeps alpha at 1. The brightness offsets set earlier stay in
                // place.
                colorMatrix.getArray()[0]=red/255.0f;
                colorMatrix.getArray()[6]=green/255.0f;
                colorMatrix.getArray()[12]=blue/255.0f;
                colorMatrix.getArray()[18]=1f;
                layerDrawable.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
                mImageView.setImageDrawable(layerDrawable);
                break;
            case 2:
                // The base bitmap is the plain image, or the bottom layer of the current layer
                // drawable, so a new vignette replaces the old one rather than stacking on it.
                Bitmap replaceBitmap = null;
                Drawable drawable = mImageView.getDrawable();
                if (drawable instanceof BitmapDrawable) {
                    replaceBitmap = ((BitmapDrawable) drawable).getBitmap();
                } else if (drawable instanceof LayerDrawable) {

                    LayerDrawable temp = ((LayerDrawable) drawable);
                    replaceBitmap = (((BitmapDrawable) temp.getDrawable(0)).getBitmap());

                }
                // Alpha for the overlay: progress 50 gives 12750/100 = 127, and 100 gives 255.
                int vignetteRange = progress * 255 / 100;
                Bitmap vignette = ((BitmapDrawable) getResources().getDrawable(R.drawable.vignette)).getBitmap();
                layerDrawable = AddImageByLayerDrawable(replaceBitmap, vignette, vignetteRange);

                // The shared matrix is applied again because the new layer drawable starts with no
                // colour filter.
                layerDrawable.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
                mImageView.setImageDrawable(layerDrawable);
                break;
        }
    }


    /**
     * Stacks second over first, with second's alpha set to top (0 transparent to 255 opaque). Zero
     * insets stretch both layers over the full drawable bounds.
     */
    public LayerDrawable AddImageByLayerDrawable(Bitmap first, Bitmap second, int top){
        Drawable[] array = new Drawable[2];
        array[0] = new BitmapDrawable(getResources(),first);
        BitmapDrawable bDrawable2=new BitmapDrawable(getResources(),second);
        bDrawable2.setAlpha(top);
        array[1] =bDrawable2 ;
        LayerDrawable la = new LayerDrawable(array);
        la.setLayerInset(0, 0, 0, 0, 0);
        la.setLayerInset(1, 0, 0, 0, 0);

        return la;
    }

    @Override
    public void onWatermarkSelected(int setIndex, int position, WatermarkFragment.IdInfo idInfo, String url, String layout) {
        mWatermarkSetSelected = setIndex;
        mWatermarkItemSelected = position;
        // idInfo must be non-null, because its id is read at once.
        mWatermarkID = idInfo.id;
        mWatermarkUrl = url;
        mWatermarkIdInfo=idInfo;
        mWatermarkLayout=layout;

        // Cleared so that text is not written into views of the previous watermark; views of the
        // new layout are registered again through onStickerCreated.
        mCommentView=null;
        mDishView=null;
        mPoiView=null;

        try {

            if (mWatermarkUrl != null) {
                mWatermarkStickerView.setVisibility(View.GONE);
                mWatermarkView.setVisibility(View.VISIBLE);
                mWatermarkView.change(url, mPoiName, mDishName,mComment,false);
            } else {
                mWatermarkView.setVisibility(View.GONE);
                mWatermarkStickerView.setVisibility(View.VISIBLE);

                // Centre of the sticker container as last measured; it is 0 before the first
                // layout pass. The snapping guides use it.
                centerX = mWatermarkStickerView.getMeasuredWidth() / 2;
                centerY = mWatermarkStickerView.getMeasuredHeight() / 2;

                mWatermarkStickerView.removeAllViews();
                stickerViews=new ArrayList<View>();

                try {
                    // A JSON error stops at the failing element; stickers added before it stay.
                    JSONArray stickerArray = new JSONArray(layout);

                    for(int i=0;i<stickerArray.length();i++) {

                        WatermarkContainer stickerContainer = new WatermarkContainer(idInfo.parentId);
                        stickerContainer.setItems(stickerArray.getJSONObject(i).getString("items"));
                        // Background elements keep their default placement and get no touch
                        // listener, so they cannot be dragged.
                        if(!stickerContainer.getIfBg())
                        {
                            // r_position is preferred over position; an element with neither keeps
                            // the container's default.
                            if(stickerArray.getJSONObject(i).has("r_position"))
                                stickerContainer.setR_position(new Gson().fromJson(stickerArray.getJSONObject(i).getString("r_position"), Position.class));
                            else if(stickerArray.getJSONObject(i).has("position"))
                                stickerContainer.setR_position(new Gson().fromJson(stickerArray.getJSONObject(i).getString("position"), Position.class));
                        }

                        RelativeLayout stickerView = stickerContainer.create(this, this);
                        if(!stickerContainer.getIfBg())
                            stickerView.setOnTouchListener(this);

                        mWatermarkStickerView.addView(stickerView);
                        // checkRefer compares the dragged sticker against this list.
                        stickerViews.add(stickerView);

                    }

                }catch (JSONException e){
                    e.printStackTrace();
                }

                // Texts are written after every sticker exists, since the target views are
                // registered while the stickers are created.
                if (mCommentView != null)
                    setText(mCommentView, mComment);

                if (mPoiView != null)
                    setText(mPoiView, mPoiName);

                if (mDishView != null)
                    setText(mDishView, mDishName);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The WatermarkView is redrawn with the dialog text as its comment whatever the dialog id.
     * Only the comment id stores the text in mComment, which sticker mode then writes to the
     * comment view.
     */
    @Override
    public void onDialogPositiveClick(String id, String content) {
        mWatermarkView.change(mWatermarkUrl, mPoiName, mDishName,content,false);

        if("comment".equals(id))
            mComment = content;

        if(mWatermarkUrl == null){
            if(mCommentView != null)
                setText(mCommentView, mComment);
        }

    }

    /**
     * poi and dish open PoiActivity with the image location; any other id opens the text dialog
     * with the keyboard forced open.
     */
    @Override
    public void onElementClicked(String id) {

        if("poi".equals(id) || "dish".equals(id)){
            Intent mIntent = new Intent(EditActivity.this, PoiActivity.class);
            mIntent.putExtra("PoiActivity.Image.Location", mImageLoc);
            EditActivity.this.startActivityForResult(mIntent, PoiRequest);
        }else{
            EditTextDialog dialog = new EditTextDialog();
            dialog.show(getFragmentManager(), id);
            InputMethodManager m = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            m.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }

    }


    /**
     * Back closes the screen at once instead of popping the fragment back stack, and Menu is
     * consumed with no action; other keys get default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                break;
            case KeyEvent.KEYCODE_MENU:

                break;
            default:
                flag = super.onKeyDown(keyCode, event);
                break;
        }

        return flag;
    }

    /**
     * Records where a sticker press began and enters DRAG; onTouch's own ACTION_DOWN later
     * overwrites start with screen coordinates.
     */
    @Override
    public void onStickerTouch(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            start.set(event.getX(), event.getY());
            mode = DRAG;
        }

    }

    /**
     * The only background work is a 500 ms pause, so the capture in onPostExecute runs after the
     * UI thread has had that time to draw the changes made in onPreExecute.
     */
    class SaveTask extends AsyncTask<Void, Void, Void>{

        @Override
        protected void onPreExecute() {
            // URL mode redraws the watermark with true as the last argument; sticker mode hides
            // text stickers that never got text, so they are left out of the capture.
            if (mWatermarkUrl != null) {
                mWatermarkView.change(mWatermarkUrl, mPoiName, mDishName, mComment, true);
            }
            else{
                clearSticker();
            }

            mProgressDialog = ProgressDialog.show(EditActivity.this, null, "正在处理，请稍后...");
            mProgressDialog.setCancelable(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                Thread.sleep(500L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            Log.i("DemoLog","onPostExecute : ");

            try {
                // The preview's drawing cache is cropped to a square as wide as the preview,
                // starting at the top-left corner.
                mImagePreview.setDrawingCacheEnabled(true);
                mImagePreview.buildDrawingCache();
                Bitmap bitmap = Bitmap.createBitmap(mImagePreview.getDrawingCache(), 0, 0, mImagePreview.getWidth(), mImagePreview.getWidth());


                // Numbered by how many images MultiPostActivity already holds, so with none it is
                // imageCache0.jpg; an old file of the same name is replaced.
                String fileName = "/imageCache"+ MultiPostActivity.imageUris.size() +".jpg";
                File fileCache = new File(getExternalFilesDir(".nomedia") + fileName);

                if (fileCache.exists())
                    fileCache.delete();
                fileCache.createNewFile();

                FileOutputStream fos = new FileOutputStream(fileCache);
                BufferedOutputStream bos = new BufferedOutputStream(fos);
                // Saved as a 960×960 JPEG at quality 65; this is the copy that later gets the
                // location written into its EXIF.
                Bitmap scaleBitmap = Bitmap.createScaledBitmap(bitmap, 960, 960, true);
                scaleBitmap.compress(Bitmap.CompressFormat.JPEG, 65, bos);

                bos.flush();
                bos.close();

                // Second copy under a fixed name, 1280×1280 at quality 100, overwritten on every
                // save.
                fileName = "/imageCacheH.jpg";
                File fileCacheH = new File(getExternalFilesDir(".nomedia") + fileName);

                if (fileCacheH.exists())
                    fileCacheH.delete();

                fileCacheH.createNewFile();
                fos = new FileOutputStream(fileCacheH);
                bos = new BufferedOutputStream(fos);
                scaleBitmap = Bitmap.createScaledBitmap(bitmap, 1280, 1280, true);
                scaleBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);

                bos.flush();
                bos.close();


                mImagePreview.destroyDrawingCache();
                BitmapLoader.loc2Exif(mImageLoc, fileCache.getPath());
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The outgoing intent carries an empty mediaComment, place, dish, watermark, token and
            // location, plus fields forwarded from the launching intent.
            Intent result = new Intent(EditActivity.this, MultiPostActivity.class);
            result.putExtra("mediaComment","");
            result.putExtra(POI_NAME, mPoiName);
            result.putExtra(POI_ID, mPoiID);
            result.putExtra(DISH_NAME, mDishName);
            result.putExtra(WATERMARK_ID, mWatermarkID);
            result.putExtra(UPLOAD_TOKEN, mUploadToken);
            result.putExtra(IMAGE_LOCATION, mImageLoc);
            result.putExtra(MEDIA_TYPE, getIntent().getStringExtra(MEDIA_TYPE));
            result.putExtra(TAG, getIntent().getStringArrayExtra(TAG));
            result.putExtra(EVENT, getIntent().getStringExtra(EVENT));

            try {
                // The EXIF capture time of the origin file is added under DATE only when present
                // and non-empty.
                ExifInterface exifInterface = new ExifInterface(FileManager.getFilePathFromUri(getApplicationContext(), originUri));
                String datetime = exifInterface.getAttribute(ExifInterface.TAG_DATETIME);
                if(!TextUtils.isEmpty(datetime)){
                    result.putExtra(DATE, datetime);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // For the first image, this launches MultiPostActivity under request code 0 and
            // closes. Otherwise the result goes back to the caller; setClass changes the same
            // intent, so the caller receives it with ResizePictureActivity as its component.
            if(MultiPostActivity.imageUris.size() == 0){
                startActivityForResult(result, 0);
                finish();
            }else{
                setResult(RESULT_OK, result);
                setResult(RESULT_OK, result.setClass(EditActivity.this, ResizePictureActivity.class));
                finish();
            }
            mProgressDialog.dismiss();
        }
    }

    //手势 代码开始
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Moves, scales and rotates one sticker view. The per-sticker transform lives in the
        // view's tag, and the gesture baselines are kept in the shared fields declared below.
        Log.i("DemoLog","onTouch ---- ");

        // A border marks the sticker while it is pressed or moving and is removed on release.
        if (event.getAction() == MotionEvent.ACTION_DOWN||
                event.getAction() == MotionEvent.ACTION_MOVE)
            v.setBackgroundResource(R.drawable.select_border);
        else if(event.getAction() == MotionEvent.ACTION_UP)
            v.setBackgroundResource(0);

        // The first touch seeds the transform from the current margins, with scale 1 and angle 0.
        TransformParam param=(TransformParam) v.getTag();
        if(param==null) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.getLayoutParams();
            param = new TransformParam(lp.leftMargin, lp.topMargin);
        }

        // Masking strips the pointer index, so second-finger presses and lifts match the POINTER
        // cases.
        switch (event.getAction()& MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // 一个手指按下
                start.set(event.getRawX(), event.getRawY());
                mode = DRAG;
                lastEvent = null;

                startX=v.getLeft();
                startY=v.getTop();

                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // 两个手指落下
                oldDist = spacing(event);
                oldScale = param.scale;
                if (oldDist > 10f) {
                    midPoint(mid, event);
                    mode = ZOOM;
                }
                // Seeds the rotation baseline with both fingers' coordinates and the current
                // angle.
                lastEvent = new float[5];
                lastEvent[0] = event.getX(0);
                lastEvent[1] = event.getX(1);
                lastEvent[2] = event.getY(0);
                lastEvent[3] = event.getY(1);
                lastEvent[4] = event.getPressure();
                oldDegree = param.degree;

                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // 手指放开
                mode = NONE;
                lastEvent = null;

                v.setTag(param);
                mStickerReferView.removeAllViews();
                startX=0;
                startY=0;
                start.set(0,0);
                break;
            case MotionEvent.ACTION_MOVE:
                // The new position is the start position plus the finger's travel; a view at left
                // 100 moved 30 pixels right gets x = 130.
                if (mode == DRAG) {
                    float moveX = event.getRawX() - start.x;
                    float moveY = event.getRawY() - start.y;

                    param.x=(int)(startX+moveX);
                    param.y=(int)(startY+moveY);

                    v.setTag(param);
                }
                else if (mode == ZOOM) {

                    // Scale is the scale at the second press times the distance ratio, clamped to
                    // 0.5 to 1.5. From 1.0, a spread from 200 to 300 pixels gives 1.5, and a
                    // spread to 400 gives 2.0, clamped to 1.5.
                    float newDist = spacing(event);
                    if (newDist > 10f) {
                        float tScale = newDist / oldDist;
                        param.scale =oldScale*tScale;
                        if(param.scale>1.5f)
                            param.scale=1.5f;

                        if(param.scale<0.5f)
                            param.scale=0.5f;
                    }
                    // lastEvent is always set here, because ZOOM mode is only entered on
                    // ACTION_POINTER_DOWN, which fills it, and each reading replaces it. Turns of
                    // 10° or more in one reading are ignored. The turn adds up in oldDegree, so a
                    // snapped angle is left once the fingers have turned past the snap.
                    float degree = rotation(event);
                    lastEvent = new float[]{event.getX(0), event.getX(1), event.getY(0), event.getY(1), event.getPressure()};
                    // Angles within 5° of a multiple of 45 from 0 to 315 snap to it, so 92.5
                    // becomes 90; angles that are negative or past 360 snap only near 0.
                    if(Math.abs(degree)<10f) {
                        oldDegree -= degree;
                        param.degree = oldDegree;
                        if(Math.abs(param.degree-0f)<5)
                            param.degree=0f;

                        if(Math.abs(param.degree-45f)<5)
                            param.degree=45f;

                        if(Math.abs(param.degree-90f)<5)
                            param.degree=90f;

                        if(Math.abs(param.degree-135f)<5)
                            param.degree=135f;

                        if(Math.abs(param.degree-180f)<5)
                            param.degree=180f;

                        if(Math.abs(param.degree-225f)<5)
                            param.degree=225f;

                        if(Math.abs(param.degree-270f)<5)
                            param.degree=270f;

                        if(Math.abs(param.degree-315f)<5)
                            param.degree=315f;

                    }
                }

                // Runs after every move, even in NONE mode, applying the transform and then
                // checking the guides.
                setPosition(v,param);

                checkRefer(v,param);

                break;
        }


        return true;
    }

    /**
     * Straight-line distance between the first two pointers.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }


    /**
     * Stores the midpoint of the first two pointers in point.
     */
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /**
     * 计算旋转角度
     */
    private float rotation(MotionEvent event) {
        // Returns the change in the angle of the line through the two fingers, in degrees, since
        // the previous reading (ACTION_POINTER_DOWN for the first). Positive when the line has
        // turned toward negative angles.
        double delta_x = (event.getX(0) - event.getX(1));
        double delta_y = (event.getY(0) - event.getY(1));

        double predelta_x = (lastEvent[0] - lastEvent[1]);
        double predelta_y = (lastEvent[2] - lastEvent[3]);

        // atan2 returns angles in (-180°, 180°], so a line turning from 179° to -179° gives a
        // difference of 358°, which onTouch discards as 10° or more.
        double radians = Math.atan2(delta_y, delta_x);
        double preradians= Math.atan2(predelta_y, predelta_x);


        return (float) Math.toDegrees(preradians-radians);
    }

    /**
     * The right and bottom margins are what remains of the container. In a 1000-pixel container, x
     * = 300 and a width of 200 give a right margin of 500. Scale and rotation are view properties
     * around the default centre pivot, so they leave the layout box unchanged.
     */
    private void setPosition(View v,TransformParam param) {

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(v.getWidth(),v.getHeight());
        layoutParams.setMargins(param.x, param.y,
                mWatermarkStickerView.getMeasuredWidth()-param.x - v.getMeasuredWidth(),
                mWatermarkStickerView.getMeasuredHeight()-param.y - v.getMeasuredHeight());

        v.setLayoutParams(layoutParams);
        v.setScaleX(param.scale);
        v.setScaleY(param.scale);
        v.setRotation(param.degree);


    }

    /**
     * With other stickers, compareRefer runs once per other sticker, so the same guide line may be
     * added several times; a lone sticker is checked once with null.
     */
    private void checkRefer(View v,TransformParam param) {
        mStickerReferView.removeAllViews();

        for(View sticker:stickerViews)
        {
            if(!(v.equals(sticker)))
            {
                compareRefer(v ,param,sticker);
            }
        }

        if(stickerViews.size() == 1)
        {
            compareRefer(v ,param,null);
        }


    }

    /**
     * Adds a white 1-pixel guide and snaps the sticker when its centre is within range of the
     * container's centre line. The snapped position gets the current scale and angle, but it is
     * not stored in the tag, so the next move starts again from the finger position.
     */
    private void compareRefer(View v,TransformParam param, View refer)
    {

        RelativeLayout.LayoutParams verticalParams = new RelativeLayout.LayoutParams(1,
                RelativeLayout.LayoutParams.MATCH_PARENT);

        RelativeLayout.LayoutParams horizonParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, 1);

        RelativeLayout.LayoutParams vParam = (RelativeLayout.LayoutParams) v.getLayoutParams();

        TransformParam resetParam=null;

        if(refer!=null)
        {
            RelativeLayout.LayoutParams vRParam = (RelativeLayout.LayoutParams) refer.getLayoutParams();
        }

        // (left + containerWidth - right) / 2 is the box's horizontal centre. Left 300 and right
        // 500 in a 1000-pixel container give 400, which is 100 from a centre of 500, so there is
        // no snap.
        if (Math.abs((vParam.leftMargin +mWatermarkStickerView.getMeasuredWidth() - vParam.rightMargin)/2 - centerX) < range) {

            View verticalLineView = new View(this);
            verticalLineView.setBackgroundColor(getResources().getColor(R.color.common_white));
            verticalParams.setMargins(centerX, 0, 0, 0);
            verticalLineView.setLayoutParams(verticalParams);
            mStickerReferView.addView(verticalLineView);

            // The unscaled box is centred; since scaling pivots on the view centre, the scaled
            // sticker stays centred too.
            if(resetParam==null)
                resetParam=new TransformParam(centerX - v.getMeasuredWidth() / 2, vParam.topMargin);
            else
                resetParam.x=centerX - (int)(v.getMeasuredWidth() * param.scale / 2);

        }

        // The same test vertically: the centre of the top and bottom edges is compared with
        // centerY.
        if (Math.abs((vParam.topMargin +mWatermarkStickerView.getMeasuredHeight() - vParam.bottomMargin)/2 - centerY) < range) {

            View horizonLineView = new View(this);
            horizonLineView.setBackgroundColor(getResources().getColor(R.color.common_white));
            horizonParams.setMargins(0, centerY, 0, 0);
            horizonLineView.setLayoutParams(horizonParams);
            mStickerReferView.addView(horizonLineView);

            if(resetParam==null)
                resetParam=new TransformParam(vParam.leftMargin, centerY - v.getMeasuredHeight() / 2);
            else
                resetParam.y=centerY - v.getMeasuredHeight() / 2;

        }

        if(resetParam!=null)
        {
            resetParam.scale=param.scale;
            resetParam.degree=param.degree;
            setPosition(v,resetParam);
        }
    }

    /**
     * Handle image built by initHandleImageView.
     */
    private ImageView handle;

    public ImageView initHandleImageView() {
        handle = new ImageView(this);
        handle.setImageDrawable(getResources().getDrawable(R.drawable.inco_handle));

        return handle;
    }

    private View mCommentView;
    private View mDishView;
    private View mPoiView;

    /**
     * Gesture states: NONE ignores movement, DRAG translates and ZOOM scales and rotates.
     */
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;

    private int mode = NONE;

    /**
     * Baselines of the current gesture. lastEvent holds the previous reading as x0, x1, y0, y1,
     * pressure.
     */
    private PointF start = new PointF();
    private PointF mid = new PointF();
    private float oldDist = 1f;
    private float oldScale = 1f;
    private float oldDegree = 0f;
    private float[] lastEvent = null;

    /**
     * Centre of the sticker container, set in onWatermarkSelected.
     */
    private int centerX=0;
    private int centerY=0;

    /**
     * Left and top of the dragged view at the moment of the press.
     */
    private int startX=0;
    private int startY=0;

    /**
     * Hides each text sticker whose text is still null before capture; an empty but non-null text
     * leaves the sticker shown.
     */
    private void clearSticker()
    {

        if(mCommentView!=null && mComment==null)
            mCommentView.setVisibility(View.GONE);

        if(mPoiView!=null && mPoiName==null)
            mPoiView.setVisibility(View.GONE);

        if(mDishView!=null && mDishName==null)
            mDishView.setVisibility(View.GONE);
    }

    /**
     * Views added for the current layout; each sticker-mode selection in onWatermarkSelected
     * replaces the list.
     */
    private List<View> stickerViews;

    /**
     * Per-sticker transform kept in the view's tag: x and y are the left and top margins in
     * pixels, scale defaults to 1 and degree is the rotation.
     */
    private class TransformParam{

        public TransformParam(int x, int y) {
            this.x = x;
            this.y = y;
            this.degree=0f;
        }

        int x;
        int y;
        float scale=1f;
        float degree;
    }

    /**
     * Default slider value for each effect index. Keys 0 and 1 start at 50, which gives a
     * brightness offset of 0 and 6500 K; keys 2 and 3 start at 0.
     */
    private Hashtable<Integer, Integer> map=null;

    private void initHashtable(){
        map = new Hashtable<Integer, Integer>();
        map.put(0, 50);
        map.put(1,50);
        map.put(2,0);
        map.put(3,0);
    }
}
