package com.rentalio.umasou.app.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.rentalio.umasou.app.R;
import com.rentalio.umasou.app.image.MatchaLoader;

/**
 * Shows the picture at the extra "uri" full screen on black. A tap closes it.
 */
public class PictureActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_picture);

        ImageView imageView = (ImageView) findViewById(R.id.picture_image);
        String uri = getIntent().getStringExtra("uri");
        if (!TextUtils.isEmpty(uri)) {
            MatchaLoader.displayImage(uri, imageView);
        }
        findViewById(R.id.picture_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
