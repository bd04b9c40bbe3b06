package com.rentalio.umasou.app.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.rentalio.umasou.app.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the saved drafts (preference files "draft0".."draft99" whose "draftid" is set) and
 * reopens one in MultiPostActivity; a long press deletes one. A reopened draft leaves the box:
 * leaving the compose screen again offers to save it anew.
 */
public class DraftBoxActivity extends BaseActivity {

    public static final int MAX_DRAFTS = 100;

    private ListView mListView;
    private final List<Integer> mSlots = new ArrayList<Integer>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_draftbox);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("草稿箱");
        }
        mListView = (ListView) findViewById(R.id.draft_list);
        mListView.setEmptyView(findViewById(R.id.draft_empty));
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openDraft(mSlots.get(position));
            }
        });
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final int slot = mSlots.get(position);
                new AlertDialog.Builder(DraftBoxActivity.this).setTitle("提示").setMessage("删除这个草稿？")
                        .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                draft(slot).edit().clear().commit();
                                refresh();
                            }
                        })
                        .setNegativeButton("取消", null).create().show();
                return true;
            }
        });
        refresh();
    }

    private SharedPreferences draft(int slot) {
        return getSharedPreferences("draft" + slot, MODE_PRIVATE);
    }

    private void refresh() {
        mSlots.clear();
        final List<String[]> rows = new ArrayList<String[]>();
        for (int i = 0; i < MAX_DRAFTS; i++) {
            SharedPreferences sp = draft(i);
            if (sp.getInt("draftid", -1) < 0) {
                continue;
            }
            mSlots.add(i);
            String comment = sp.getString("mediaComment", "");
            String type = sp.getString("mediaType", "");
            String desc = ("shop".equals(type) ? "探店" : "晒图") + " · " + countPictures(sp.getString("uploadFilePathsJson", "")) + "张照片";
            if (!TextUtils.isEmpty(sp.getString("poiName", ""))) {
                desc += " · " + sp.getString("poiName", "");
            }
            rows.add(new String[]{TextUtils.isEmpty(comment) ? "（未写点评）" : comment, desc});
        }
        mListView.setAdapter(new ArrayAdapter<String[]>(this, android.R.layout.simple_list_item_2, android.R.id.text1, rows) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                ((TextView) view.findViewById(android.R.id.text1)).setText(rows.get(position)[0]);
                ((TextView) view.findViewById(android.R.id.text2)).setText(rows.get(position)[1]);
                return view;
            }
        });
    }

    private int countPictures(String json) {
        try {
            Object[] paths = new Gson().fromJson(json, Object[].class);
            return paths == null ? 0 : paths.length;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Opens the draft with the extras MultiPostActivity reads (a draft of an edited post reopens
     * in edit mode), then empties its slot.
     */
    private void openDraft(int slot) {
        SharedPreferences sp = draft(slot);
        Intent intent = new Intent(this, MultiPostActivity.class);
        intent.putExtra("POI_NAME", sp.getString("poiName", ""));
        intent.putExtra("POI_ID", sp.getString("poiID", ""));
        intent.putExtra("DISH_NAME", sp.getString("dishName", ""));
        intent.putExtra("WATERMARK_ID", sp.getString("watermark", ""));
        intent.putExtra("mediaType", sp.getString("mediaType", "img"));
        intent.putExtra("eventId", sp.getString("eventId", null));
        intent.putExtra("mediaComment", sp.getString("mediaComment", ""));
        intent.putExtra("uploadFilePathsJson", sp.getString("uploadFilePathsJson", ""));
        intent.putExtra("fromDraft", "true");
        String mediaId = sp.getString("mediaID", "");
        if (!TextUtils.isEmpty(mediaId)) {
            intent.putExtra("edit", true);
            intent.putExtra("mediaId", mediaId);
        }
        sp.edit().clear().commit();
        MultiPostActivity.imageUris.clear();
        startActivity(intent);
        finish();
    }
}
