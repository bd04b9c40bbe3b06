/*
 * Shows a conversation with one user as a card list loaded in pages of size messages, oldest at
 * the top. The uid comes from the fragment arguments, and the first page loads when the view is
 * created. Pulling down the swipe layout fetches older messages and inserts them above the cards
 * already shown. Sending text disables the controls until the server answers, then reloads from
 * the first page. The field from is the offset of the next page, and hasMore stops further paging.
 */
package com.rentalio.umasou.app.fragment;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.rentalio.umasou.app.R;
import com.rentalio.umasou.app.api.ActionApi;
import com.rentalio.umasou.app.api.BaseApi;
import com.rentalio.umasou.app.api.ListApi;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardArrayAdapter;
import it.gmariotti.cardslib.library.view.CardListView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 会话
 */
public class SessionFragment extends CardListFragment {

    /**
     * The uid from newInstance, used for both listing and sending.
     */
    private String mUser;
    /**
     * The offset passed to the server, equal to the number of cards loaded since the last reload.
     */
    private int from = 0;
    /**
     * Page size; a page shorter than this ends paging.
     */
    private int size = 5;
    private Button send;
    private EditText input;

    public static SessionFragment newInstance(String uid) {
        SessionFragment fragment = new SessionFragment();
        Bundle args = new Bundle();
        args.putString("uid", uid);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        mUser = bundle.getString("uid");
        // Set so that the first pull is allowed to fetch older messages.
        hasMore = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_session, null);

        mRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        // Pulling here loads older messages rather than reloading; once paging has ended it only
        // stops the spinner and shows a toast.
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (hasMore) {
                    loadMoreCardList();
                } else {
                    mRefreshLayout.setRefreshing(false);
                    Toast.makeText(getActivity(), "没有更多消息咯", Toast.LENGTH_SHORT).show();
                }
            }
        });
        mRefreshLayout.setColorScheme(
                R.color.progress1,
                R.color.progress2,
                R.color.progress3,
                R.color.progress4
        );
        // Uses reflection to set the library's private pull distance to 400; if the field isn't
        // found, the exception is printed and the default distance stays.
        try {
            Field field = SwipeRefreshLayout.class.getDeclaredField("mDistanceToTriggerSync");
            field.setAccessible(true);
            field.setFloat(mRefreshLayout, 400);
        } catch (Exception e) {
            e.printStackTrace();
        }

        mListView = (CardListView) view.findViewById(R.id.card_list);

        // Header and footer come from the base class and must be added after mListView is
        // assigned.
        addHeaderView(inflater);
        addFooterView(inflater);

        input = (EditText) view.findViewById(R.id.session_input);
        send = (Button) view.findViewById(R.id.session_btn);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Only a fully empty input is refused; text made only of spaces is still sent.
                if (input.getText().toString().isEmpty()) {
                    Toast.makeText(getActivity(), "发送内容不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }

                ((Button) view).setText("发送中");
                ((Button) view).setTextColor(getResources().getColor(R.color.common_content_black));
                view.setBackgroundResource(R.drawable.bg_button);
                // Button and input stay disabled until the send answers or fails, so the same text
                // cannot be sent twice.
                view.setEnabled(false);
                input.setEnabled(false);

                // The text is read again here and sent to mUser.
                doRequest(ActionApi.sessionSend(getActivity(), mUser, input.getText().toString(), new BaseApi.Listener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        ((Button) view).setText("发送");
                        ((Button) view).setTextColor(getResources().getColor(R.color.common_white));
                        view.setBackgroundResource(R.drawable.follow_normal_bg);
                        view.setEnabled(true);
                        input.setEnabled(true);
                        // Clearing the input and reloading from the first page brings the sent
                        // message into the list.
                        input.setText("");

                        refreshCardList();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // The text stays in the input so that it can be sent again.
                        Toast.makeText(getActivity(), "网络连接失败,请检查网络状态", Toast.LENGTH_LONG).show();
                        ((Button) view).setText("发送");
                        ((Button) view).setTextColor(getResources().getColor(R.color.common_white));
                        view.setBackgroundResource(R.drawable.follow_normal_bg);
                        view.setEnabled(true);
                        input.setEnabled(true);
                    }
                }));
            }
        });

        // The first page loads as soon as the view exists, not in onCreate.
        refreshCardList();

        return view;
    }

    @Override
    protected void refreshCardList() {
        // Resets paging; a successful response replaces the adapter rather than adding to it.
        from = 0;
        hasMore = true;

        doRequest(ListApi.session(getActivity(), mUser, String.valueOf(from), String.valueOf(size), new BaseApi.Listener() {
            @Override
            public void onResponse(JSONObject response) {
                mRefreshLayout.setRefreshing(false);

                try {
                    if (response.has("data")) {
                        JSONArray data = response.getJSONArray("data");
                        // An empty or missing data array leaves the current adapter and from
                        // untouched.
                        if (data != null && data.length() > 0) {
                            List<Card> cards = new ArrayList<Card>();
                            cards.addAll(getCards(data, getActivity()));
                            // Pages come newest first; reversed so the chat reads oldest first.
                            Collections.reverse(cards);

                            // A new adapter is built because the view type count is set on the
                            // adapter and depends on these cards.
                            adapter = new CardArrayAdapter(getActivity(), cards);
                            adapter.setInnerViewTypeCount(getTypeCount(cards));
                            mListView.setAdapter(adapter);
                            // For example, 5 cards set from to 5, so the next older page starts at
                            // offset 5.
                            from += cards.size();
                            mListView.scrollTo(from, from);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }));
    }

    @Override
    public void refresh() {
        showRefreshProgress();
        refreshCardList();
    }

    @Override
    protected void loadMoreCardList() {
        // Asks for the page at the current offset; doLoadMore decides whether more remain.
        doRequest(ListApi.session(getActivity(), mUser, String.valueOf(from), String.valueOf(size), new BaseApi.Listener() {
            @Override
            public void onResponse(JSONObject response) {
                doLoadMore(response);
            }
        }));
    }

    @Override
    public void doLoadMore(JSONObject response) {
        mRefreshLayout.setRefreshing(false);

        if (adapter != null) {
            try {
                if (response.has("data")) {
                    JSONArray data = response.getJSONArray("data");
                    if (data != null && data.length() > 0) {
                        List<Card> cards = getCards(data, getActivity());
                        // Reversed to oldest first, then inserted at 0..n-1 so the whole batch
                        // sits above the existing cards.
                        Collections.reverse(cards);
                        for (int i = 0; i < cards.size(); i++) {
                            adapter.insert(cards.get(i), i);
                        }
                        from += cards.size();
                        // For example, with size 5 a page of 3 cards raises from by 3 and ends
                        // paging, so the next pull only shows the toast.
                        if (cards.size() < size) {
                            hasMore = false;
                        }
                    } else {
                        // An empty page also ends paging; a response without "data" leaves hasMore
                        // as it was.
                        hasMore = false;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
