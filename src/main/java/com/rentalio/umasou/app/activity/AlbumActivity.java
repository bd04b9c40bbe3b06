package com.rentalio.umasou.app.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;

import com.rentalio.umasou.app.R;
import com.rentalio.umasou.app.config.Constants;
import com.rentalio.umasou.app.fragment.AlbumFragment;

/**
 * Photo picker screen: hosts AlbumFragment in the mode of the "mode" extra (204 to post, 205 to
 * return a picture to a chat). The fragment starts the camera (203) and, in mode 205, the crop
 * (202) from this activity, so their results are handled here.
 */
public class AlbumActivity extends BaseActivity {

    private int mode;

    private AlbumFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        mode = getIntent().getIntExtra("mode", Constants.ALBUM_PICTURE);
        if (savedInstanceState == null) {
            if (mode != Constants.SESSION_PICTURE) {
                // A new post starts here, so pictures of an earlier one are dropped (as the post
                // entry screen does).
                MultiPostActivity.imageUris.clear();
            }
            mFragment = AlbumFragment.newInstance(mode);
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, mFragment).commit();
        } else {
            mFragment = (AlbumFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && mFragment != null) {
            mFragment.onKeyDown(keyCode, event);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && requestCode == Constants.TAKE_PICTURE) {
            // A new photo from the camera goes to the crop screen like a picked one.
            Intent intent = new Intent(this, ResizePictureActivity.class);
            intent.putExtra("IMAGE_PATH", Constants.POST.imageUri);
            intent.putExtra("mediaType", "shop");
            intent.putExtra("tag", Constants.POST.tags);
            intent.putExtra("eventId", Constants.POST.eventId);
            if (mode == Constants.SESSION_PICTURE) {
                intent.putExtra("intentType", 1);
            }
            startActivityForResult(intent, Constants.CROP_PICTURE);
            Constants.POST.clear();
        } else if (resultCode == RESULT_OK && requestCode == Constants.CROP_PICTURE
                && mode == Constants.SESSION_PICTURE && data != null) {
            // The square picture goes back to the chat.
            Uri uri = data.getParcelableExtra("reSized");
            Intent result = new Intent();
            result.putExtra("reSized", uri);
            setResult(RESULT_OK, result);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
