/*
 * Lets the user edit a post's tags as one line of "#tag " text and returns them as a string array.
 * Tags from the incoming "tags" extra are joined into that line, and focus and text listeners keep
 * a "#" ready after each space. Tapping a hot tag, read from the comma-separated "hot" preference,
 * toggles that tag in the line through addTag. The finish action splits the text on "#", cleans
 * the pieces with clearEmpty and returns RESULT_OK with them under the same "tags" key.
 */
package com.rentalio.umasou.app.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.rentalio.umasou.app.R;
import com.rentalio.umasou.app.config.Constants;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class TagActivity extends BaseActivity {

    private String[] tags;
    private EditText mTagEdit;
    private ListView mTagList;
    /**
     * Public request code for this screen; the result intent carries the tags under the "tags"
     * key, the same key used for input.
     */
    public static final int TagRequest = 1002;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tag);

        tags = getIntent().getStringArrayExtra("tags");
        mTagEdit = (EditText) findViewById(R.id.tag_edit);
        mTagList = (ListView) findViewById(R.id.tag_list);

        // For tags {"a","b"}, the line becomes "#a #b " and the cursor moves to its end.
        if (tags != null && tags.length != 0) {
            String tagLine = "";
            for (String tag : tags) {
                tagLine += "#" + tag + " ";
            }
            mTagEdit.setText(tagLine);
            mTagEdit.setSelection(tagLine.length());
        }

        mTagEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                String tagNow = mTagEdit.getText().toString();
                // On any focus change, gained or lost, an empty line or one ending in a space gets
                // a "#" appended, so typing continues inside a new tag.
                if (TextUtils.isEmpty(tagNow.trim()) || tagNow.endsWith(" ")) {
                    mTagEdit.append("#");
                    mTagEdit.setSelection(mTagEdit.length());
                }
            }
        });
        mTagEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Whenever the text ends in a space, a "#" is added. That append fires this
                // watcher again, but the text then ends in "#", so it stops after one pass.
                if (s.length() != 0 && s.toString().substring(s.length() - 1).equals(" ")) {
                    s.append("#");
                }
            }
        });

        SharedPreferences preferences =
                getSharedPreferences(Constants.PREF_NAME, Context.MODE_PRIVATE);
        String hotTagConfig = preferences.getString("hot", "");
        if (!TextUtils.isEmpty(hotTagConfig)) {
            // Each comma-separated entry becomes one row. An empty or missing preference leaves
            // the list without an adapter.
            String[] hotTags = hotTagConfig.split(",");

            mTagList.setAdapter(new ArrayAdapter(this, R.layout.list_item_simple, hotTags));
            mTagList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    addTag(((TextView) view).getText().toString());
                }
            });

        }
    }

    /**
     * Toggles tag in the edit line: it is appended when absent, and every occurrence is removed
     * when present.
     */
    private void addTag(String tag) {
        String tagNow = mTagEdit.getText().toString();
        // The whole tag: "#" and the tag, then a space, another "#" or the end.
        String whole = "#" + Pattern.quote(tag) + "(?=\\s|#|$)";
        // Pattern.quote makes tags containing regex characters match literally, and the lookahead
        // stops "cat" from matching inside "#cats".
        if (!Pattern.compile(whole).matcher(tagNow).find()) {
            // The separator depends on how the line ends: after "#a " only "#" is needed, after
            // "#" nothing is needed, otherwise " #" is added. For example, "#food" plus "cat"
            // gives "#food #cat".
            if (tagNow.endsWith(" ")) {
                mTagEdit.append("#");
                mTagEdit.append(tag);
            } else if (tagNow.endsWith("#")) {
                mTagEdit.append(tag);
            } else {
                mTagEdit.append(" #");
                mTagEdit.append(tag);
            }
        } else {
            // Removal deletes "#tag" but leaves the space after it, so removing b from "#a #b "
            // gives "#a  ". The empty pieces are dropped later by clearEmpty.
            String newTag = tagNow.replaceAll(whole, "");
            mTagEdit.setText(newTag);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.post, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_finish) {
            Intent intent = new Intent();
            // Splitting "#a #b " on "#" gives "", "a " and "b ", which clearEmpty turns into
            // {"a","b"}.
            intent.putExtra("tags", clearEmpty(mTagEdit.getText().toString().split("#")));
            setResult(RESULT_OK, intent);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Trims every element and drops the blank ones. A null input gives an empty array rather than
     * null.
     */
    public static String[] clearEmpty(String[] origin) {
        List<String> result = new ArrayList<>();
        if (origin != null) {
            for (String o : origin) {
                if (!TextUtils.isEmpty(o.trim())) {
                    result.add(o.trim());
                }
            }
        }
        return 0 == result.size() ? new String[0] : result
                .toArray(new String[result.size()]);
    }

    @Override
    protected void onPause() {
        // Clearing focus also fires the focus listener above, which may append a "#". The keyboard
        // is then hidden before the activity pauses.
        mTagEdit.clearFocus();
        InputMethodManager imm = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
        imm.hideSoftInputFromWindow(mTagEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        super.onPause();
    }

}
