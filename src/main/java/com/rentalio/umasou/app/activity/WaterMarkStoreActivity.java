package com.rentalio.umasou.app.activity;

import android.os.Bundle;

import com.rentalio.umasou.app.R;
import com.rentalio.umasou.app.fragment.WaterMarkStoreFragment;

/**
 * The watermark store (水印库): installed sets first, then the server's. The fragment draws its own
 * back bar, so the action bar is hidden.
 */
public class WaterMarkStoreActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_watermark_store);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, WaterMarkStoreFragment.newInstance()).commit();
        }
    }
}
