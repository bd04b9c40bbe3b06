/*
 * Loads a card list from the URL given in its arguments and can add a search box whose text
 * becomes an extra "q" request parameter. refreshCardList loads the first page from url and
 * handles three kinds of response: a "switchBar" entry in additionalData replaces the list with a
 * ViewPager of SpecialFragment pages plus a tab card in the top layout; "kw" without "data" shows
 * a no-results message and an empty list; anything else goes to doRefresh. loadMoreCardList loads
 * from mNextUrl and hands the result to doLoadMore. The last additionalData also supplies the page
 * tracking key.
 */
package com.rentalio.umasou.app.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.rentalio.umasou.app.R;
import com.rentalio.umasou.app.api.BaseApi;
import com.rentalio.umasou.app.api.ListApi;
import com.rentalio.umasou.app.card.SwitchCard;
import com.rentalio.umasou.app.pojo.Detail;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardArrayAdapter;
import it.gmariotti.cardslib.library.view.CardView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link JumpFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class JumpFragment extends CardListFragment {


    /**
     * Created only when a response has a switchBar; until then it stays null.
     */
    private ViewPager viewPager;
    /**
     * additionalData from the latest refresh response; getPageTrackFlag reads it, and loading more
     * pages does not replace it.
     */
    protected JSONObject additionalData;

    /**
     * Null until the first search; after that every refresh and load-more sends this single
     * key/value pair.
     */
    protected Pair<String, String> param;

    protected ImageView ivDeleteText;


    /**
     * Every factory stores the URL under "url", which onCreate reads, so the fragment must be
     * created through one of them.
     */
    public static JumpFragment newInstance(String url) {
        JumpFragment fragment = new JumpFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Same as the single-argument factory, plus an int under "control".
     */
    public static JumpFragment newInstance(String url, int control) {
        JumpFragment fragment = new JumpFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putInt("control", control);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Same as the single-argument factory, plus a title under "title".
     */
    public static JumpFragment newInstance(String url, String title) {
        JumpFragment fragment = new JumpFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }


    public JumpFragment() {
        // Required empty public constructor
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments() must not be null here, so direct construction without a factory fails at
        // this line.
        url = getArguments().getString("url");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The parent builds the list view first; this method only shows or hides the search layout
        // inside it.
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // The hint comes from the "search" key, which none of the factories above set; without it
        // the search box is hidden.
        String searchHint = getArguments().getString("search");
        final View searchLayout = v.findViewById(R.id.search_input_layout);
        if (searchHint != null) {
            searchLayout.setVisibility(View.VISIBLE);
            final EditText searchContent = (EditText) searchLayout.findViewById(R.id.search_input);
            ivDeleteText = (ImageView) searchLayout.findViewById(R.id.ivDeleteText);
            ivDeleteText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clears only the input; param keeps the last submitted query until the next
                    // search.
                    searchContent.setText("");
                }
            });

            searchContent.setHint(searchHint);


            searchContent.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Acting only on key-down means the key-up of the same Enter press does not
                    // start a second request.
                    if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm.isActive()) {
                            // toggleSoftInput flips the keyboard's visibility; it is only called
                            // while the input method is active.
                            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);

                        }
                        try {
                            // The query is URL-encoded before storing, so "a b" is sent as "a+b";
                            // if encoding throws, param keeps its earlier value.
                            param = new Pair<>("q", URLEncoder.encode(((EditText) v).getText().toString(), "UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        // A new search always reloads from the first URL, not from mNextUrl.
                        refreshCardList();
                    }
                    // Returning false leaves the key event to the EditText's normal handling as
                    // well.
                    return false;
                }
            });
        } else {
            searchLayout.setVisibility(View.GONE);
        }

        return v;
    }


    @Override
    protected void loadMoreCardList() {
        showProgress();
        Map<String, String> map = new HashMap<>();
        if (param != null) {
            // The map has at most one entry, the current search parameter.
            map.put(param.first, param.second);
        }
        // Load-more requests mNextUrl, the next-page URL, while refreshCardList always requests
        // url.
        doRequest(ListApi.jump(getActivity(), mNextUrl, new BaseApi.Listener() {
            @Override
            public void onResponse(JSONObject response) {
                doLoadMore(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Both indicators are hidden because a failure can follow either a plain load or a
                // pull-to-refresh.
                Toast.makeText(getActivity(), "网络连接失败,请检查网络状态", Toast.LENGTH_LONG).show();
                dismissProgress();
                dismissRefreshProgress();
            }
        }, map));
    }

    @Override
    protected void refreshCardList() {
        showProgress();
        Map<String, String> map = new HashMap<>();
        if (param != null) {
            map.put(param.first, param.second);
        }
        doRequest(ListApi.jump(getActivity(), url, new BaseApi.Listener() {
            @Override
            public void onResponse(JSONObject response) {
                // Stored before any branch, so getPageTrackFlag sees the new value even when the
                // response shows no cards.
                additionalData = response.optJSONObject("additionalData");
                // A switchBar turns this screen into tabbed pages instead of a single card list.
                if (additionalData != null && additionalData.has("switchBar")) {
                    refreshActionbar(response);
                    try {
                        String jsonStr = additionalData.getString("switchBar");
                        Gson gson = new Gson();
                        // The switchBar string is parsed as a JSON array of Detail; a parse
                        // failure falls through to the catch below, leaving the earlier view as it
                        // was.
                        Detail[] details = gson.fromJson(jsonStr, Detail[].class);
                        viewPager = (ViewPager) view.findViewById(R.id.view_pager);

                        // The list and its progress bar are hidden and the pager shown in their
                        // place.
                        view.findViewById(R.id.swipe_container).setVisibility(View.INVISIBLE);
                        view.findViewById(R.id.progress_bar).setVisibility(View.INVISIBLE);
                        viewPager.setVisibility(View.VISIBLE);
                        // The child fragment manager is used because the pages are nested inside
                        // this fragment.
                        viewPager.setAdapter(new SwitchBarAdapter(getChildFragmentManager(), details));
                        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                            @Override
                            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                            }

                            @Override
                            public void onPageSelected(int position) {
                            }

                            @Override
                            public void onPageScrollStateChanged(int state) {
                            }
                        });

                        // Cleared first so that repeated refreshes do not stack several tab bars.
                        foregroundLinearLayout_top.removeAllViews();

                        // The card is created with the pager, so the tab view it builds is linked
                        // to these pages.
                        Card card = new SwitchCard(details).create(getActivity(), viewPager);
                        CardView cardView = new CardView(getActivity());
                        cardView.setCard(card);
                        // Take the card's inner content view out of the CardView and move it into the top layout
                        View realInnerView = ((ViewGroup) ((ViewGroup) ((ViewGroup) cardView.getChildAt(0)).getChildAt(0)).getChildAt(1)).getChildAt(0);
                        ((ViewGroup) ((ViewGroup) ((ViewGroup) cardView.getChildAt(0)).getChildAt(0)).getChildAt(1)).removeAllViews();
                        // This only works because the view was removed from its old parent on the
                        // line before; Android's addView throws for a view that still has a
                        // parent.
                        foregroundLinearLayout_top.addView(realInnerView);
                        foregroundLinearLayout_top.setVisibility(View.VISIBLE);
                        // Raised above its siblings so the pager is drawn over the hidden list.
                        viewPager.bringToFront();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (additionalData != null && additionalData.has("kw") && !response.has("data")) {
                    dismissRefreshProgress();
                    dismissProgress();
                    Toast.makeText(getActivity(), "无搜索结果", Toast.LENGTH_SHORT).show();
                    mListView.setAdapter(new CardArrayAdapter(getActivity(), new ArrayList<Card>()));
                    view.findViewById(R.id.root_layout);

                } else {

                    // All other responses, including those without additionalData, go to the
                    // parent's normal refresh handling.
                    doRefresh(response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getActivity(), "网络连接失败,请检查网络状态", Toast.LENGTH_LONG).show();
                dismissProgress();
                dismissRefreshProgress();
            }
        }, map));


    }

    @Override
    public void refresh() {
        // The swipe indicator is shown as well as the regular progress, and either error handler
        // or the response handling hides them.
        showRefreshProgress();
        refreshCardList();
    }

    @Override
    protected String getPageTrackFlag() {
        // The parent's key is used only while no additionalData is stored; after that it is the
        // PVID value, or empty when PVID is missing.
        String page_key = super.getPageTrackFlag();
        if (additionalData != null) {
            page_key = "";
            try {
                page_key = additionalData.optString("PVID");

            } catch (Exception e) {

            }
        }
        return page_key;


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Makes one SpecialFragment page for each Detail, in array order, with the detail's title as
     * the page title.
     */
    class SwitchBarAdapter extends FragmentPagerAdapter {
        private Detail[] details;

        protected SwitchBarAdapter(FragmentManager fm, Detail[] details) {
            super(fm);
            this.details = details;
        }

        @Override
        public int getCount() {
            return details.length;
        }

        @Override
        public Fragment getItem(int position) {
            // Each page is created from that detail's API value; FragmentPagerAdapter calls this
            // only when it has no stored fragment for the position.
            return SpecialFragment.newInstance(details[position].getApi());
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Page titles come from the same Detail array, so titles and pages always match by
            // index.
            return details[position].getTitle();
        }
    }


}
