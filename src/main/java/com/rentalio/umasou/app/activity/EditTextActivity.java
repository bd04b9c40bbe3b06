/*
 * Lets the user edit one text value described by an Action passed as the "editAction" extra, then
 * posts it to that action's api. The action sets up the field: single-line layout, numeric input,
 * hint, screen title and starting text. onResume focuses the field and opens the soft keyboard.
 * The finish menu item sends the text, with the intent's "key" extra, through
 * ActionApi.postContent via doRequest. A response whose "succ" is 1 sets RESULT_REFRESH and
 * finishes, so a caller such as JumpActivity can reload; empty text is refused with a toast.
 */
package com.rentalio.umasou.app.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.rentalio.umasou.app.R;
import com.rentalio.umasou.app.api.ActionApi;
import com.rentalio.umasou.app.api.BaseApi;
import com.rentalio.umasou.app.card.BaseMatchaCard;
import com.rentalio.umasou.app.config.Constants;
import com.rentalio.umasou.app.pojo.Action;

import org.json.JSONException;
import org.json.JSONObject;

public class EditTextActivity extends BaseActivity {
    /**
     * Request code that callers pass when starting this screen for a result; JumpActivity
     * refreshes its page when this code comes back with RESULT_REFRESH.
     */
    public static final int EDIT_REQUEST = 102;
    private EditText editText;
    private String content;
    private String api;
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edittext);
        // The "editAction" extra is required, because the next line calls getApi on it without a
        // null check.
        final Action editAction = (Action) getIntent().getSerializableExtra("editAction");
        this.api = editAction.getApi();
        this.content = editAction.getContent();
        editText = (EditText) findViewById(R.id.edit_comment);
        // Only the value 1 switches to single-line mode; the field then gets new layout params
        // that wrap its height, add an equal margin on every side and pin it to the top.
        if (editAction.getSingleLine() == 1) {
            editText.setSingleLine();
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            int margin = BaseMatchaCard.dip2px(this, 10.0F);
            params.setMargins(margin, margin, margin, margin);
            params.gravity = Gravity.TOP;
            editText.setLayoutParams(params);
        }
        // Only the exact string "num" selects the number keyboard; a null or any other value keeps
        // the layout's own input type.
        if ((editAction.getInputType() != null) && editAction.getInputType().equals("num")) {
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        if (editAction.getPlaceHolder() != null) {
            editText.setHint(editAction.getPlaceHolder());
        }
        if (editAction.getTitle() != null) {
            getSupportActionBar().setTitle(editAction.getTitle());
        }
        if (!TextUtils.isEmpty(content)) {
            editText.setText(content);
            // Puts the cursor after the existing text, so typing continues at its end.
            editText.setSelection(content.length());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 设置页面显示时EditText获得焦点，键入即可
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();

        // 打开软键盘
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, 0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.post, menu);
        // The "menu" extra renames the finish item, and that title later also picks the wording of
        // the success toast.
        if (getIntent().getStringExtra("menu") != null) {
            menu.findItem(R.id.action_finish).setTitle(getIntent().getStringExtra("menu"));
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.action_finish) {
            this.content = editText.getText().toString();
            if (!TextUtils.isEmpty(content)) {
                // A dialog that is still showing is reused rather than stacked, and it can be
                // cancelled while the request runs.
                if (this.mProgressDialog == null
                        || !this.mProgressDialog.isShowing()) {
                    this.mProgressDialog = ProgressDialog.show(
                            this, null, "请稍候");
                    this.mProgressDialog.setCancelable(true);
                }
                // The text read at tap time is sent asynchronously; the activity stays open until
                // a successful response arrives.
                doRequest(ActionApi.postContent(this, api, getIntent().getStringExtra("key"), content, new BaseApi.Listener() {
                    @Override
                    public void onResponse(final JSONObject response) {
                        if (EditTextActivity.this.mProgressDialog != null) {
                            EditTextActivity.this.mProgressDialog.dismiss();
                        }
                        // A response without "succ", or with any value other than 1, only
                        // dismisses the dialog and leaves the screen open for another try.
                        boolean has = response.has("succ");
                        try {
                            if (has && (1 == response.getInt("succ"))) {
                                // A finish item titled exactly "发表" gets the publish message; any
                                // other title gets the save message.
                                Toast.makeText(EditTextActivity.this, item.getTitle().equals("发表") ? "发表成功咯~" : "保存成功~", Toast.LENGTH_SHORT).show();
                                setResult(Constants.RESULT_REFRESH);
                                finish();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }));
            } else {
                Toast.makeText(this, "内容不能为空", Toast.LENGTH_SHORT).show();
            }
        } else {
            // Items other than finish, such as the Up button, are left to the base class.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
