/*
 * Lists tag titles, one row per string, and highlights a single selected row. The starting
 * selection is read from the hosting EditActivity, so the context must be one. setSelected moves
 * the highlight and redraws the rows, and getView marks a row selected by comparing its position.
 */
package com.rentalio.umasou.app.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.rentalio.umasou.app.R;
import com.rentalio.umasou.app.activity.EditActivity;

import java.util.List;

public class TagAdapter extends ArrayAdapter<String> {
    private LayoutInflater mLayoutInflater;
    /**
     * Position of the highlighted row; a value outside the list highlights no row.
     */
    private int mSelected;

    public TagAdapter(Context context, List<String> titles) {
        super(context, R.layout.listview_item_tag, titles);
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mSelected = ((EditActivity) context).getWatermarkSetSelected();
    }

    public void setSelected(int position) {
        mSelected = position;
        notifyDataSetChanged();
    }

    public int getSelected() {
        return mSelected;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TagHolder tag;

        // Rows are recycled: the TextView is looked up once and kept in a TagHolder tag, and the
        // selected flag is set on every call so a reused row never keeps an old highlight.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.listview_item_tag, parent, false);
            tag = new TagHolder();

            tag.title = (TextView) convertView.findViewById(R.id.watermark_title);

            convertView.setTag(tag);
        } else {
            tag = (TagHolder) convertView.getTag();
        }

        tag.title.setText(getItem(position));

        if (position == mSelected) {
            convertView.setSelected(true);
        } else {
            convertView.setSelected(false);
        }

        return convertView;
    }

    private static class TagHolder {
        public TextView title;
    }
}
