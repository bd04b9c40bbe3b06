/*
 * Models a horizontal strip of small thumbnails, each with a few caption lines, and renders it as
 * an HListView inside the card_smallslide layout. initView copies the pictures into
 * singlePicturesList, sizes the list by the model's line count and attaches the anonymous
 * BaseAdapter. The adapter builds one row per picture with a shortened multi-line caption and a
 * square image. Tapping either the image or the row opens JumpActivity, preferring the picture's
 * own detail and falling back to the card's.
 */
package com.rentalio.umasou.app.card;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentalio.umasou.app.R;
import com.rentalio.umasou.app.activity.JumpActivity;
import com.rentalio.umasou.app.image.MatchaLoader;
import com.rentalio.umasou.app.pojo.SinglePicture;
import com.rentalio.umasou.app.widget.SquareImageView;

import it.sephiroth.android.library.widget.HListView;

/**
 * 一个小横向排列的一排滚动图片卡片
 *
 */
public class SmallSlideCard extends BaseCard {

    /**
     * Caption line count, used only to derive the strip height in initView.
     */
    private int lines;

    public int getLines() {
        return lines;
    }

    public void setLines(int lines) {
        this.lines = lines;
    }

    public SinglePicture[] getPics() {
        return pics;
    }

    public void setPics(SinglePicture[] pics) {
        this.pics = pics;
    }

    private SinglePicture[] pics;

    public static class MatchaCard extends BaseMatchaCard {
        /**
         * Null until initView finds pictures; the adapter reads it for its count and for every
         * row, so rows can only be built after initView has set it.
         */
        private SinglePicture[] singlePicturesList;
        private SmallSlideCard smallSlideCard;
        /**
         * The adapter is created with the card, but it reads singlePicturesList and smallSlideCard
         * only inside its methods, after construction.
         */
        private BaseAdapter mAdapter = new BaseAdapter() {

            class ViewHolder {
                TextView title;
                SquareImageView imageView;
            }

            @Override
            public int getCount() {
                return singlePicturesList.length;
            }

            // Items are not exposed as objects or ids; rows are built directly from
            // singlePicturesList by position.
            @Override
            public Object getItem(int i) {
                return null;
            }

            @Override
            public long getItemId(int i) {
                return 0;
            }

            @Override
            public View getView(final int position, View view, ViewGroup viewGroup) {
                StringBuffer title = new StringBuffer();
                LayoutInflater mLayoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                ViewHolder viewHolder = new ViewHolder();
                // A new row is inflated on every call, replacing the passed-in view.
                view = mLayoutInflater.inflate(R.layout.listview_item_smallslide, viewGroup, false);
                // 110 is passed through dip2px, and every thumbnail uses the result as both width
                // and height.
                int size = dip2px(getContext(), 110);
                for (int i = 0; i < singlePicturesList[position].getLines().length; i++) {
                    String oneTitle = "";
                    String line = singlePicturesList[position].getLines()[i];
                    // For a line that contains a newline, only the text before the first newline
                    // is kept, so a line that starts with a newline gives an empty caption line.
                    if (line.contains("\n")) {
                        int record = -1;
                        for (int j = 0; j < line.length(); j++) {
                            if (line.charAt(j) == '\n') {
                                record = j;
                                break;
                            }
                        }
                        if (record != -1) {
                            oneTitle = line.substring(0, record);
                        }
                        // Captions longer than 9 characters are cut to their first 7 characters
                        // plus three middle dots, so a 12-character caption shows 7 characters and
                        // the dots; captions of 9 or fewer stay whole.
                        if (oneTitle.length() > 9) {
                            oneTitle = oneTitle.substring(0, 7) + "···";
                        }
                    } else {
                        if (line.length() > 9) {
                            oneTitle = line.substring(0, 7) + "···";
                        } else {
                            oneTitle = line;
                        }
                    }
                    title.append(oneTitle);
                    // Each caption line ends with a newline, including the last, so the title has
                    // one line per entry in getLines.
                    title.append("\n");
                }
                viewHolder.title = (TextView) view.findViewById(R.id.scroll_title);
                viewHolder.title.setText(title);
                viewHolder.imageView = (SquareImageView) view.findViewById(R.id.scroll_image);
                MatchaLoader.displayImage(singlePicturesList[position].getImg(), viewHolder.imageView);
                // Only the last picture gets 8 padding on all four sides; the others get it on top
                // and bottom only. The position is compared against the model's own array length.
                if (position != smallSlideCard.getPics().length - 1) {
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(size, size);
                    viewHolder.imageView.setLayoutParams(layoutParams);
                    viewHolder.imageView.setPadding(0, dip2px(getContext(), 8), 0, dip2px(getContext(), 8));
                } else {
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(size, size);
                    viewHolder.imageView.setLayoutParams(layoutParams);
                    viewHolder.imageView.setPadding(dip2px(getContext(), 8), dip2px(getContext(), 8), dip2px(getContext(), 8), dip2px(getContext(), 8));
                }
                viewHolder.imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getContext(), JumpActivity.class);
                        // The picture's detail wins over the card's; with neither, JumpActivity
                        // still starts, just without url or title extras.
                        if (singlePicturesList[position].getDetail() != null) {
                            intent.putExtra("url", singlePicturesList[position].getDetail().getApi());
                            intent.putExtra("title", singlePicturesList[position].getDetail().getTitle());
                        } else if (smallSlideCard.getDetail() != null) {
                            intent.putExtra("url", smallSlideCard.getDetail().getApi());
                            intent.putExtra("title", smallSlideCard.getDetail().getTitle());
                        }
                        getContext().startActivity(intent);
                    }
                });
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same target as the image tap, but here any failure while building or
                        // starting the intent is only logged.
                        try {
                            Intent intent = new Intent(getContext(), JumpActivity.class);
                            if (singlePicturesList[position].getDetail() != null) {
                                intent.putExtra("url", singlePicturesList[position].getDetail().getApi());
                                intent.putExtra("title", singlePicturesList[position].getDetail().getTitle());
                            } else if (smallSlideCard.getDetail() != null) {
                                intent.putExtra("url", smallSlideCard.getDetail().getApi());
                                intent.putExtra("title", smallSlideCard.getDetail().getTitle());
                            }
                            getContext().startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                viewHolder.imageView.setLongClickable(true);
                view.setTag(viewHolder);
                return view;
            }
        };


        public MatchaCard(Context context, SmallSlideCard smallSlideCard) {
            super(context, smallSlideCard, R.layout.card_smallslide);
            this.smallSlideCard = smallSlideCard;
        }

        @Override
        protected void initView(View view) {
            // Without pictures the list gets no adapter and singlePicturesList stays null.
            if (smallSlideCard != null && smallSlideCard.getPics() != null) {
                singlePicturesList = smallSlideCard.getPics();
                // The height in dp starts at 150 and grows by 10 for each caption line above one:
                // 3 lines give (3 - 1) * 10 + 150 = 170, and 0 lines give 140.
                int height = (smallSlideCard.getLines() - 1) * 10 + 150;
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dip2px(getContext(), height));
                HListView horizontalScrollListView = (HListView) view.findViewById(R.id.hListView1);
                horizontalScrollListView.setLayoutParams(layoutParams);
                horizontalScrollListView.setAdapter(mAdapter);
            }
        }
    }

    @Override
    public MatchaCard create(Context context) {
        return new SmallSlideCard.MatchaCard(context, this);
    }

}
