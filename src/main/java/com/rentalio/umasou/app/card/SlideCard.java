/*
 * Models a set of pictures and shows them as a swipeable square pager with a page counter. create
 * binds the model to a MatchaCard on the card_slide layout. initView sizes the ViewPager, attaches
 * a PicPagerAdapter built from the pictures and wires the counter to page changes. The adapter
 * inflates one page view per picture up front and loads the image each time a page is
 * instantiated. Tapping any page opens JumpActivity with the card's own detail API and title.
 */
package com.rentalio.umasou.app.card;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rentalio.umasou.app.R;
import com.rentalio.umasou.app.activity.BaseActivity;
import com.rentalio.umasou.app.activity.JumpActivity;
import com.rentalio.umasou.app.image.MatchaLoader;
import com.rentalio.umasou.app.pojo.SinglePicture;

import java.util.ArrayList;
import java.util.List;

public class SlideCard extends BaseCard {

    public SinglePicture[] getPics() {
        return this.pics;
    }

    public void setPics(SinglePicture[] pics) {
        this.pics = pics;
    }

    private SinglePicture[] pics;

    public static class MatchaCard extends BaseMatchaCard {

        /**
         * Set from the model in initView; the adapter's image loading and the counter both index
         * into it, so it must hold the same pictures the adapter was built from.
         */
        private SinglePicture[] singlePicturesList;
        private PagerAdapter mAdapter;
        private SlideCard slideCard;

        private class PicPagerAdapter extends PagerAdapter {
            /**
             * One pre-inflated view per picture, in picture order; a page position indexes both
             * this list and singlePicturesList.
             */
            private List<View> list = new ArrayList<View>();

            public PicPagerAdapter(SinglePicture[] pic) {
                for (int i = 0; i < pic.length; ++i) {
                    View view = LayoutInflater.from(getContext()).inflate(R.layout.listview_item_pic, null);
                    list.add(view);
                }
            }

            @Override
            public int getCount() {
                return list.size();
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Removes the cached view from the container but keeps it in the list, so a later
                // instantiateItem for the same position re-adds the same view object.
                container.removeView(list.get(position));
            }

            @Override
            public int getItemPosition(Object object) {
                return super.getItemPosition(object);
            }

            @Override
            public boolean isViewFromObject(View view, Object o) {
                // instantiateItem returns the page view itself as the key object, so an identity
                // comparison is enough.
                return view == o;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(list.get(position));
                ImageView img = (ImageView) list.get(position).findViewById(R.id.item_pic);
                // The image is requested again on every instantiation, not only the first, because
                // destroyed pages are re-added later.
                MatchaLoader.displayImage(singlePicturesList[position].getUrl(), img);
                img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Every page opens the card's own detail, not a per-picture one; without
                        // one the tap does nothing.
                        if (slideCard.getDetail() == null) {
                            return;
                        }
                        Intent intent = new Intent(getContext(), JumpActivity.class);
                        intent.putExtra("url", slideCard.getDetail().getApi());
                        intent.putExtra("title", slideCard.getDetail().getTitle());
                        getContext().startActivity(intent);
                    }
                });
                return list.get(position);
            }

        }

        public MatchaCard(Context context, SlideCard slideCard) {
            super(context, slideCard, R.layout.card_slide);
            this.slideCard = slideCard;
        }

        @Override
        protected void initView(View view) {
            ViewPager viewPager = null;
            if (slideCard != null && slideCard.getPics() != null) {
                singlePicturesList = slideCard.getPics();
                Point size = new Point();
                ((BaseActivity) getContext()).getWindowManager().getDefaultDisplay().getSize(size);
                int height = size.x;
                // Both sides use the screen width (size.x), making the pager a square as wide as
                // the display, for example 1080 by 1080 pixels on a 1080-pixel-wide screen.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(height, height);
                // Lookup, resize or adapter failures are only logged; viewPager may then be set
                // without an adapter, or stay null so that no page listener is added.
                try {
                    viewPager = (ViewPager) view.findViewById(R.id.horizontal_view);
                    viewPager.setLayoutParams(layoutParams);
                    mAdapter = new MatchaCard.PicPagerAdapter(slideCard.getPics());
                    viewPager.setAdapter(mAdapter);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            final TextView tv = (TextView) view.findViewById(R.id.card_image_picCnt);
            // The counter starts at the first page, for example "1/5"; a card without pictures
            // leaves it empty.
            if (singlePicturesList != null) {
                tv.setText("1/" + singlePicturesList.length);
            }
            if (viewPager != null) {
                viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                        // position is the page at the left edge during a drag, shown one-based:
                        // position 2 of 5 pictures gives 3/5.
                        tv.setText((position + 1) + "/" + singlePicturesList.length);
                    }

                    @Override
                    public void onPageSelected(int position) {

                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }
                });
            }
        }
    }

    @Override
    public MatchaCard create(Context context) {
        return new SlideCard.MatchaCard(context, this);
    }

}
