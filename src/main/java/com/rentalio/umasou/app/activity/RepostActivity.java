/*
 * Lets the user repost the item named by the repostId intent extra, with an optional comment. The
 * finish menu action sends repostId and the comment text through ActionApi.repost. The listener
 * then shows a success toast or the server's msg and closes the screen.
 */
package com.rentalio.umasou.app.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.rentalio.umasou.app.R;
import com.rentalio.umasou.app.api.ActionApi;
import com.rentalio.umasou.app.api.BaseApi;

import org.json.JSONException;
import org.json.JSONObject;

public class RepostActivity extends BaseActivity {
    private String repostId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_repost);
        repostId = getIntent().getStringExtra("repostId");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.post,menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId()==R.id.action_finish){
            EditText edit = (EditText) findViewById(R.id.edit_repost_comment);
            doRequest(ActionApi.repost(this, repostId, edit.getText().toString(), new BaseApi.Listener() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response.has("succ")) {
                        try {
                            // succ may arrive as a number or a string, so both forms of 1 count as
                            // success; org.json's getInt also accepts a numeric string. A value
                            // that is neither throws JSONException, which is only printed.
                            if (1 == response.getInt("succ") || response.getString("succ").equals("1")) {
                                Toast.makeText(RepostActivity.this,"转发成功",Toast.LENGTH_LONG).show();
                            } else {
                                String notifyWords = response.getString("msg");
                                Toast.makeText(RepostActivity.this,notifyWords,Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Runs whether succ is missing or parsing failed, so the screen closes after
                    // any response that reaches this listener.
                    finish();
                }
            }));
        }
        // The request is asynchronous, so this returns at once, and the superclass also receives
        // the item.
        return super.onOptionsItemSelected(item);
    }
}
