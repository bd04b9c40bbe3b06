/*
 * Scans QR codes from the camera view and sends the decoded text to the server through
 * ActionApi.qrcode, then hands the JSON reply to UrlJump.qrcodeJump. The hasCheck flag gates the
 * scan callback: the first read sets it and onResume clears it, so frames decoded while a request
 * is pending are ignored until the activity is resumed. A menu item opens WebActivity on a page
 * keyed by DeviceID.
 */
package com.rentalio.umasou.app.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.rentalio.umasou.app.R;
import com.rentalio.umasou.app.api.ActionApi;
import com.rentalio.umasou.app.api.BaseApi;
import com.rentalio.umasou.app.config.DeviceID;
import com.rentalio.umasou.app.util.UrlJump;

import org.json.JSONObject;

public class QrcodeReadActivity extends BaseActivity implements QRCodeReaderView.OnQRCodeReadListener {
    private QRCodeReaderView mReader;
    private boolean hasCheck;
    private ProgressDialog mProgressDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_qrcode);
        } catch (RuntimeException e) {
            // QRCodeReaderView 2.x throws while inflating when the device has no camera (1.x called cameraNotFound).
            cameraNotFound();
            return;
        }
        mReader = (QRCodeReaderView) findViewById(R.id.qrcode_reader);
        mReader.setOnQRCodeReadListener(this);
    }

    @Override
    public void onQRCodeRead(String text, PointF[] points) {
        if (!hasCheck) {
            hasCheck = true;
            // Shown before the request and dismissed only in the response listener; because it is
            // cancelable, the user can close it while the request keeps running.
            mProgressDialog = ProgressDialog.show(this,null,"正在跳转");
            mProgressDialog.setCancelable(true);
            doRequest(ActionApi.qrcode(this, text, new BaseApi.Listener() {
                @Override
                public void onResponse(JSONObject response) {
                    mProgressDialog.dismiss();
                    UrlJump.qrcodeJump(QrcodeReadActivity.this,response);
                }
            }));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing the flag here re-arms scanning whenever the activity comes back to the
        // foreground, such as after returning from a screen opened by the jump.
        hasCheck = false;
    }

    public void QRCodeNotFoundOnCamImage() {

    }

    public void cameraNotFound() {
        Toast.makeText(this,"找不到相机> <",Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.qrcode,menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_mycode){
            Intent intent = new Intent(this,WebActivity.class);
            intent.putExtra("url","http://app.example/qrcode/"+ DeviceID.get(this)+"/");
            startActivity(intent);
        }
        // Every item, including action_mycode after it has started WebActivity, still goes on to
        // the superclass handler.
        return super.onOptionsItemSelected(item);
    }
}
