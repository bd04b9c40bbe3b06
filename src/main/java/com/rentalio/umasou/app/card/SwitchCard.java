/*
 * Shows a tab strip bound to a ViewPager supplied by the caller and opens it on the tab marked for
 * refresh. Each Detail in the details array stands for one page, and a detail whose getRefresh()
 * equals 1 makes its page the current item.
 */
package com.rentalio.umasou.app.card;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.astuetz.PagerSlidingTabStrip;
import com.rentalio.umasou.app.R;
import com.rentalio.umasou.app.pojo.Detail;

public class SwitchCard extends BaseCard {
    /**
     * Must be non-null when initView runs; index i is taken as pager page i.
     */
    private Detail[] details;

    public static class MatchaCard extends BaseMatchaCard {

        private SwitchCard switchCard;
        private ViewPager viewPager;

        /**
         * The pager and its adapter belong to the caller; this card only attaches the tabs to it.
         */
        public MatchaCard(Context context, SwitchCard switchCard, ViewPager viewPager) {
            super(context, switchCard, R.layout.card_switch);
            this.switchCard = switchCard;
            this.viewPager = viewPager;
        }

        @Override
        protected void initView(View view) {
            PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
            tabs.setViewPager(viewPager);
            tabs.setBackgroundColor(getContext().getResources().getColor(R.color.common_white));
            tabs.setTextColor(getContext().getResources().getColor(R.color.common_gray));
            tabs.setIndicatorColor(getContext().getResources().getColor(R.color.shise_red));
            tabs.setIndicatorHeight(dip2px(getContext(), 2));
            tabs.setUnderlineHeight(dip2px(getContext(), 1));
            // Each detail with refresh 1 moves the pager, so if several match, the last one wins;
            // if none match, the pager keeps its current page.
            for (int i = 0; i < switchCard.details.length; i++) {
                Detail detail = switchCard.details[i];
                if (detail.getRefresh() == 1) {
                    viewPager.setCurrentItem(i);
                }
            }
            // Runs after the position changes above; it also moves the strip to the pager's page.
            tabs.notifyDataSetChanged();
        }
    }

    public SwitchCard(Detail[] details) {
        this.details = details;
    }

    public MatchaCard create(Context context, ViewPager viewPager) {
        return new MatchaCard(context, this, viewPager);
    }
}
