package com.rentalio.umasou.app.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.rentalio.umasou.app.R;
import com.rentalio.umasou.app.util.BitmapLoader;
import com.rentalio.umasou.app.util.FileManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * Crops the picture of the "IMAGE_PATH" extra to a square: the square shows the middle of the
 * picture and can be dragged along its long side. "下一步" saves the square and opens EditActivity
 * with it, or, with "intentType" 1, returns it as the "reSized" Uri.
 */
public class ResizePictureActivity extends BaseActivity {

    private static final int MAX_SIDE = 1280;

    private Uri mImageUri;
    private Bitmap mBitmap;
    private ImageView mImageView;
    private final Matrix mMatrix = new Matrix();
    private int mSide;
    private float mScale;
    private float mTranslateX;
    private float mTranslateY;
    private float mLastX;
    private float mLastY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resize_picture);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("裁剪图片");
        }

        mImageUri = getIntent().getParcelableExtra("IMAGE_PATH");
        mBitmap = loadBitmap(mImageUri);
        if (mBitmap == null) {
            Toast.makeText(this, "食色君不识字只认图片的喔", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        mImageView = (ImageView) findViewById(R.id.resize_image);
        mSide = getResources().getDisplayMetrics().widthPixels;
        mImageView.setLayoutParams(new LinearLayout.LayoutParams(mSide, mSide));
        mImageView.setScaleType(ImageView.ScaleType.MATRIX);
        mImageView.setImageBitmap(mBitmap);

        // Fill the square with the picture's short side and centre the long side.
        mScale = (float) mSide / Math.min(mBitmap.getWidth(), mBitmap.getHeight());
        mTranslateX = (mSide - mBitmap.getWidth() * mScale) / 2;
        mTranslateY = (mSide - mBitmap.getHeight() * mScale) / 2;
        updateMatrix();

        mImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    mTranslateX += event.getX() - mLastX;
                    mTranslateY += event.getY() - mLastY;
                    updateMatrix();
                }
                mLastX = event.getX();
                mLastY = event.getY();
                return true;
            }
        });

        findViewById(R.id.resize_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.resize_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCropDone();
            }
        });
    }

    private void updateMatrix() {
        // Keep the picture covering the whole square.
        mTranslateX = Math.max(mSide - mBitmap.getWidth() * mScale, Math.min(0, mTranslateX));
        mTranslateY = Math.max(mSide - mBitmap.getHeight() * mScale, Math.min(0, mTranslateY));
        mMatrix.reset();
        mMatrix.postScale(mScale, mScale);
        mMatrix.postTranslate(mTranslateX, mTranslateY);
        mImageView.setImageMatrix(mMatrix);
    }

    /**
     * The picture at most MAX_SIDE on its short side, turned upright by its EXIF orientation.
     */
    private Bitmap loadBitmap(Uri uri) {
        Bitmap bitmap = BitmapLoader.decodeSampledBitmapFromUri(getContentResolver(), uri, MAX_SIDE, MAX_SIDE);
        if (bitmap == null) {
            return null;
        }
        int degrees = 0;
        try {
            String path = FileManager.getFilePathFromUri(this, uri);
            if (path != null) {
                int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);
                if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    degrees = 90;
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    degrees = 180;
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    degrees = 270;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (degrees != 0) {
            Matrix rotate = new Matrix();
            rotate.postRotate(degrees);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), rotate, true);
        }
        return bitmap;
    }

    private void onCropDone() {
        int size = Math.min(mBitmap.getWidth(), mBitmap.getHeight());
        int x = Math.max(0, Math.min(mBitmap.getWidth() - size, Math.round(-mTranslateX / mScale)));
        int y = Math.max(0, Math.min(mBitmap.getHeight() - size, Math.round(-mTranslateY / mScale)));
        Bitmap square = Bitmap.createBitmap(mBitmap, x, y, size, size);
        if (size > MAX_SIDE) {
            square = Bitmap.createScaledBitmap(square, MAX_SIDE, MAX_SIDE, true);
        }
        Uri squareUri;
        try {
            File file = new File(getExternalFilesDir(".nomedia"), "crop" + System.currentTimeMillis() + ".jpg");
            BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file));
            square.compress(Bitmap.CompressFormat.JPEG, 95, out);
            out.close();
            squareUri = Uri.fromFile(file);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "图片保存失败", Toast.LENGTH_SHORT).show();
            return;
        }

        Intent in = getIntent();
        if (in.getIntExtra("intentType", 0) == 1) {
            Intent result = new Intent();
            result.putExtra("reSized", squareUri);
            setResult(RESULT_OK, result);
            finish();
            return;
        }

        Intent intent = new Intent(this, EditActivity.class);
        intent.putExtra("IMAGE_PATH", squareUri);
        intent.putExtra("origin", mImageUri);
        intent.putExtra("mediaType", in.getStringExtra("mediaType"));
        intent.putExtra("tag", in.getStringArrayExtra("tag"));
        intent.putExtra("eventId", in.getStringExtra("eventId"));
        startActivityForResult(intent, 0);
        if (MultiPostActivity.imageUris.isEmpty()) {
            // A first picture: the editor goes on to the compose screen by itself.
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A further picture of a post: the editor answers RESULT_OK once it has saved the image.
        // This screen then closes without a result, which is what the compose screen (request
        // 202) waits for before it adds the saved image.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
