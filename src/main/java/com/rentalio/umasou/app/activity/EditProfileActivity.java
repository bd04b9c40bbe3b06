package com.rentalio.umasou.app.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.rentalio.umasou.app.R;
import com.rentalio.umasou.app.api.ActionApi;
import com.rentalio.umasou.app.api.BaseApi;
import com.rentalio.umasou.app.card.EditAbleCard;
import com.rentalio.umasou.app.fragment.EditProfileFragment;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Hosts EditProfileFragment. The fragment passes the page's additionalData to dealWith: "title"
 * goes to the bar, "submit" and "api" make the save item, which posts every form field to api.
 */
public class EditProfileActivity extends BaseActivity {

    private String submitTitle;
    private String submitApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        setTitle("编辑资料");
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, EditProfileFragment.newInstance()).commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // EditProfileFragment, an ActionbarFragment, hides this bar when created but draws none of its
        // own: the title and the save item live here.
        if (getSupportActionBar() != null) {
            getSupportActionBar().show();
        }
    }

    public void dealWith(JSONObject additionalData) {
        String title = additionalData.optString("title");
        if (title.length() > 0) {
            setTitle(title);
        }
        if (additionalData.has("submit") && additionalData.has("api")) {
            submitTitle = additionalData.optString("submit");
            submitApi = additionalData.optString("api");
        }
        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_profile, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.action_submit);
        item.setVisible(submitApi != null);
        if (submitTitle != null && submitTitle.length() > 0) {
            item.setTitle(submitTitle);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        if (item.getItemId() == R.id.action_submit && submitApi != null) {
            submit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Posts field=value of every form card in the list; the cards keep their values URL-encoded.
     */
    private void submit() {
        Map<String, String> params = new HashMap<String, String>();
        AdapterView<?> list = (AdapterView<?>) findViewById(R.id.card_list);
        Adapter adapter = list == null ? null : list.getAdapter();
        try {
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                Object card = adapter.getItem(i);
                if (card instanceof EditAbleCard) {
                    EditAbleCard eCard = (EditAbleCard) card;
                    params.put(eCard.getField(), URLDecoder.decode(eCard.getValue(), "UTF-8"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        doRequest(ActionApi.doPost(this, submitApi, params, new BaseApi.Listener() {
            @Override
            public void onResponse(JSONObject response) {
                if (response.optInt("succ") == 1) {
                    Toast.makeText(EditProfileActivity.this, "保存成功~", Toast.LENGTH_SHORT).show();
                    setResult(RESULT_OK);
                    finish();
                } else {
                    Toast.makeText(EditProfileActivity.this, response.optString("msg"), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(EditProfileActivity.this, "网络连接失败", Toast.LENGTH_SHORT).show();
            }
        }));
    }
}
