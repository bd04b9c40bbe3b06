package com.rentalio.umasou.app.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.rentalio.umasou.app.R;
import com.rentalio.umasou.app.api.FinalRequest;
import com.rentalio.umasou.app.config.Constants;

/**
 * Shows the API host the app talks to and lets a superman user change it. The new host is used at
 * once and stored under "apiBase", from where MainApplication restores it at start.
 */
public class ApiBaseActivity extends BaseActivity {

    public static final String KEY_API_BASE = "apiBase";

    private EditText hostEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apibase);
        getSupportActionBar().setTitle("API BASE");
        hostEdit = (EditText) findViewById(R.id.api_base_edit);
        hostEdit.setText(FinalRequest.getHost());
        hostEdit.setSelection(hostEdit.getText().length());
        findViewById(R.id.api_base_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String host = hostEdit.getText().toString().trim();
                // A trailing slash would double the one every api path starts with.
                while (host.endsWith("/")) {
                    host = host.substring(0, host.length() - 1);
                }
                if (!host.startsWith("http://") && !host.startsWith("https://")) {
                    Toast.makeText(ApiBaseActivity.this, "请输入以 http:// 或 https:// 开头的地址",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                FinalRequest.setHost(host);
                getSharedPreferences(Constants.PREF_NAME, Context.MODE_PRIVATE).edit()
                        .putString(KEY_API_BASE, host).commit();
                Toast.makeText(ApiBaseActivity.this, "API BASE 已设为 " + host, Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }
}
