/*
 * Shows a scrolling list of cards built from server JSON, with optional bars pinned above and
 * below the list. Full-reload responses go to doRefresh and next-page responses go to doLoadMore.
 * Those methods read pagination into mNextUrl and hasMore, build the bars from additionalData, and
 * turn the data array into cards on a worker thread. The worker posts the cards to mHandler, which
 * on the main thread either rebuilds the shared cards list with a new adapter or appends to the
 * current adapter. Scrolling near the end loads the next page, and EventBus events trigger
 * reloads. A photo posting flow runs through AlbumActivity and onActivityResult, with its pending
 * state kept in the static Constants.POST.
 */
package com.rentalio.umasou.app.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.rentalio.umasou.app.R;
import com.rentalio.umasou.app.activity.AlbumActivity;
import com.rentalio.umasou.app.activity.EditActivity;
import com.rentalio.umasou.app.activity.EditTextActivity;
import com.rentalio.umasou.app.activity.ResizePictureActivity;
import com.rentalio.umasou.app.api.ActionApi;
import com.rentalio.umasou.app.api.BaseApi;
import com.rentalio.umasou.app.api.ListApi;
import com.rentalio.umasou.app.api.PostApi;
import com.rentalio.umasou.app.card.BaseMatchaCard;
import com.rentalio.umasou.app.card.BottomBarCard;
import com.rentalio.umasou.app.card.ButtonCard;
import com.rentalio.umasou.app.card.CommentCard;
import com.rentalio.umasou.app.card.ContactsCard;
import com.rentalio.umasou.app.card.ContainerCard;
import com.rentalio.umasou.app.card.ContentCard;
import com.rentalio.umasou.app.card.EventCard;
import com.rentalio.umasou.app.card.ImageCard;
import com.rentalio.umasou.app.card.InputCard;
import com.rentalio.umasou.app.card.LikeCard;
import com.rentalio.umasou.app.card.MapCard;
import com.rentalio.umasou.app.card.MediaActionCard;
import com.rentalio.umasou.app.card.MessageCard;
import com.rentalio.umasou.app.card.OrderCard;
import com.rentalio.umasou.app.card.PTBCard;
import com.rentalio.umasou.app.card.PicCard;
import com.rentalio.umasou.app.card.PicsCard;
import com.rentalio.umasou.app.card.ProfileCard;
import com.rentalio.umasou.app.card.RefreshLikeCard;
import com.rentalio.umasou.app.card.SListEditCard;
import com.rentalio.umasou.app.card.SeparatorCard;
import com.rentalio.umasou.app.card.SessionCard;
import com.rentalio.umasou.app.card.SlideCard;
import com.rentalio.umasou.app.card.SmallSlideCard;
import com.rentalio.umasou.app.card.SubmitBottomBarCard;
import com.rentalio.umasou.app.card.TextCard;
import com.rentalio.umasou.app.card.TitleCard;
import com.rentalio.umasou.app.card.TopicCard;
import com.rentalio.umasou.app.card.TwoCard;
import com.rentalio.umasou.app.card.UserCard;
import com.rentalio.umasou.app.config.Constants;
import com.rentalio.umasou.app.event.CardsEvent;
import com.rentalio.umasou.app.event.CardsRefreshListBySelfUrlEvent;
import com.rentalio.umasou.app.event.CardsRefreshListEvent;
import com.rentalio.umasou.app.event.CardsRefreshforceEvent;
import com.rentalio.umasou.app.event.LogChangeEvent;
import com.rentalio.umasou.app.event.PostPicEvent;
import com.rentalio.umasou.app.event.PostedImageEvent;
import com.rentalio.umasou.app.event.RefreshLikeCardEvent;
import com.rentalio.umasou.app.pojo.Action;
import com.rentalio.umasou.app.util.BitmapLoader;
import com.rentalio.umasou.app.widget.DirectionScrollListener;
import com.rentalio.umasou.app.widget.FloatingActionButton;

import de.greenrobot.event.EventBus;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardArrayAdapter;
import it.gmariotti.cardslib.library.view.CardListView;
import it.gmariotti.cardslib.library.view.CardView;
import it.gmariotti.cardslib.library.view.ForegroundLinearLayout;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses decide how the list is fetched (refreshCardList, loadMoreCardList, refresh) and may
 * add header or footer views. Parsing, bars, paging and the post flow are shared here. The
 * fragment stays registered on the default EventBus for as long as it is attached to an activity.
 */
public abstract class CardListFragment extends ActionbarFragment {
    /**
     * True only after a response whose pagination carried a non-empty nextUrl. The scroll listener
     * sets it back to false before asking for the next page, so one idle scroll near the end
     * starts at most one load until a new pagination block arrives.
     */
    protected boolean hasMore = false;
    /**
     * URL of the next page from the latest pagination block, or null when that block had no
     * nextUrl.
     */
    protected String mNextUrl;
    protected View postBtn;
    protected View view;
    /**
     * The bars below and above the list start hidden; they are filled and shown only when
     * additionalData asks for a bar.
     */
    protected ForegroundLinearLayout foregroundLinearLayout;
    protected ForegroundLinearLayout foregroundLinearLayout_top;
    protected View progressBar;
    protected CardListView mListView;
    protected SwipeRefreshLayout mRefreshLayout;
    /**
     * Adapter position of the last row on screen, kept current by onScroll and compared with the
     * adapter count when scrolling stops.
     */
    protected int mVisibleLastIdx;
    /**
     * Null until the first full reload that yields at least one card; doLoadMore does nothing
     * while it is null.
     */
    protected CardArrayAdapter adapter;
    /**
     * The list handed to each new adapter on a full reload. The handler clears and refills this
     * same instance, so changes to it belong on the main thread.
     */
    protected List<Card> cards = new ArrayList<>();
    /**
     * Cards placed ahead of the server cards on every full reload, but not on load-more pages.
     */
    protected List<Card> insertedCards;
    /**
     * Built from additionalData.addSListApi with a fixed title; nothing in this class adds it to
     * the list.
     */
    protected ButtonCard toolBtn;

    @Override
    protected List<Card> getCards() {
        // Returns the live list itself, not a copy, so callers see later reloads.
        return cards;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registering here and unregistering in onDetach ties event delivery to the fragment being
        // attached, not to its view existing.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        EventBus.getDefault().unregister(this);
    }

    public void onEvent(LogChangeEvent event) {
        // Reloads on a login change only when the control argument read in onCreateView was 4;
        // with any other value the event is ignored.
        if (frag == 4) {
            refreshCardList();
        }
    }

    public void onEvent(CardsEvent event) {
        // A forced refresh reloads even when isVisiable() is false; every other event below is
        // acted on only while it is true.
        if (event instanceof CardsRefreshforceEvent) {
            this.doRefreshCardList();
        }
        if (isVisiable()) {
            if (event instanceof CardsRefreshListEvent) {
                this.doRefreshCardList();
            } else if (event instanceof CardsRefreshListBySelfUrlEvent) {
                // Passes the event's URL to setUrl and then reloads.
                CardsRefreshListBySelfUrlEvent _event = (CardsRefreshListBySelfUrlEvent) event;
                this.refreshCardList(_event.getUrl());
            } else if (event instanceof PostPicEvent) {
                Log.i("DemoLog", "postBtn : setOnClickListener - 0");
                showPostMenu();
            } else if (event instanceof RefreshLikeCardEvent) {
                RefreshLikeCardEvent _event = (RefreshLikeCardEvent) event;
                // Each RefreshLikeCard in the current list updates itself with the event's media
                // id and liked state; other cards are skipped.
                for (Card card : cards) {
                    if (card instanceof RefreshLikeCard) {
                        ((RefreshLikeCard) card).refresh(_event.getMediaId(), _event.isLiked());
                    }
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_cardlist, null);
        // getArguments() must be non-null, so the fragment has to be created with an arguments
        // Bundle; a missing control key yields 0.
        frag = getArguments().getInt("control");
        initMyActionBar(view);
        foregroundLinearLayout = (ForegroundLinearLayout) view.findViewById(R.id.bottom_layout);
        foregroundLinearLayout_top = (ForegroundLinearLayout) view.findViewById(R.id.top_layout);
        foregroundLinearLayout.setVisibility(View.GONE);
        foregroundLinearLayout_top.setVisibility(View.GONE);
        postBtn = view.findViewById(R.id.post_btn);
        progressBar = view.findViewById(R.id.progress_bar);
        mRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        mRefreshLayout.setVisibility(View.VISIBLE);
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshCardList();
            }
        });
        mRefreshLayout.setColorScheme(R.color.progress1, R.color.progress2, R.color.progress3, R.color.progress4);
        // Lengthen the pull distance needed to trigger a refresh
        try {
            // Writes a private field of SwipeRefreshLayout through reflection. If the field is
            // absent or not writable, the exception is only logged and the default distance stays.
            Field field = SwipeRefreshLayout.class.getDeclaredField("mDistanceToTriggerSync");
            field.setAccessible(true);
            field.setFloat(mRefreshLayout, 400);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Clears any spinner left showing before the first request starts.
        this.dismissRefreshProgress();
        final FloatingActionButton mFab = (FloatingActionButton) view.findViewById(R.id.fabbutton);
        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The floating button's only click action is a smooth scroll back to the first
                // row.
                mListView.smoothScrollToPosition(0);
            }
        });
        // The list view must be looked up before the header and footer hooks and the first
        // refreshCardList run, since subclass hooks and the handler work on mListView.
        mListView = (CardListView) view.findViewById(R.id.card_list);
        addHeaderView(inflater);
        addFooterView(inflater);
        // The first load starts here, before the scroll callback is attached.
        refreshCardList();
        mFab.setListenerCallBack(new DirectionScrollListener.OnScrollListenerCallBack() {
            @Override
            public void onScrollStateChangedCallBack(AbsListView view, int scrollState) {
                // Scroll state changes are ignored while the list has no adapter yet, for example
                // while the first request is still running.
                if (view == null || mListView == null || mListView.getAdapter() == null) {
                    return;
                }
                // Loads the next page once scrolling stops with at most one row below the last
                // visible one and hasMore set. For example, with 20 rows and last index 18, 20 <
                // 21 starts a load, while at index 17, 20 < 20 does not. Clearing hasMore first
                // blocks repeat loads.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && mListView.getAdapter().getCount() < mVisibleLastIdx + 3 && hasMore) {
                    hasMore = false;
                    loadMoreCardList();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: a first visible position of 10 with 8 rows visible gives a last index
                // of 17.
                mVisibleLastIdx = firstVisibleItem + visibleItemCount - 1;
            }
        });
        mFab.listenTo(mListView);
        return view;
    }

    protected void insertCards(List<Card> cards) {
        // Keeps the caller's list by reference and reads it on each later full reload, so changes
        // made to it after this call still show up.
        insertedCards = cards;
    }

    /**
     * Hook with an empty body here; onCreateView calls it after mListView is found and before the
     * first load.
     */
    protected void addHeaderView(LayoutInflater inflater) {

    }

    /**
     * Hook with an empty body here; onCreateView calls it right after addHeaderView and before the
     * first load.
     */
    protected void addFooterView(LayoutInflater inflater) {

    }

    /**
     * Called on view creation, on pull-to-refresh, from events and broadcasts, and after text is
     * sent through the input bar.
     */
    protected abstract void refreshCardList();

    /**
     * Called only from the scroll listener, after it has cleared hasMore.
     */
    protected abstract void loadMoreCardList();

    /**
     * setUrl runs before refreshCardList, so a subclass reload that reads the URL sees the new
     * value.
     */
    protected void refreshCardList(String uri) {
        this.setUrl(uri);
        this.refreshCardList();
    }

    /**
     * Public entry so EventBus handlers and other classes can start a full reload.
     */
    public void doRefreshCardList() {
        this.refreshCardList();
    }

    /**
     * Handles a full-reload response: stops the pull spinner, updates the action bar from the
     * response, then builds bars and cards.
     */
    public void doRefresh(final JSONObject response) {
        dismissRefreshProgress();
        refreshActionbar(response);
        doRefreshWithoutActionbar(response);

    }

    /**
     * Works in three steps: pagination, then bars from additionalData, then the data array. Every
     * error is caught at the end, so a failure part way leaves the earlier steps applied and skips
     * the rest.
     */
    public void doRefreshWithoutActionbar(final JSONObject response) {
        try {
            if (response.has("pagination")) {
                JSONObject pagination = response.getJSONObject("pagination");
                // When pagination has no nextUrl, there is no next page.
                mNextUrl = null;
                if (pagination != null && pagination.has("nextUrl")) {
                    mNextUrl = pagination.getString("nextUrl");
                }
                // A missing or empty nextUrl gives hasMore false. Without a pagination key,
                // hasMore keeps its previous value.
                hasMore = !TextUtils.isEmpty(mNextUrl);
            }
            if (response.has("additionalData")) {
                Gson gson = new Gson();
                JSONObject additionalData = response.getJSONObject("additionalData");
                if (additionalData != null) {
                    // For event and topic pages, a _bottomBar object is built, with detail.api
                    // taken from api and both titles taken from submit. It replaces any _bottomBar
                    // already present and is drawn further down only when neither footerBar nor
                    // bottomBar is present.
                    if (additionalData.has("type") && (additionalData.getString("type").equals("event") || additionalData.getString("type").equals("topic"))) {
                        JSONObject details = new JSONObject();
                        details.put("api", additionalData.optString("api"));
                        details.put("title", additionalData.optString("submit"));
                        JSONObject obj = new JSONObject();
                        obj.put("detail", details);
                        obj.put("title", additionalData.optString("submit"));
                        if (additionalData.has("_bottomBar")) {
                            additionalData.remove("_bottomBar");
                        }
                        additionalData.put("_bottomBar", obj);
                    }
                    // footerBar wins over bottomBar and may be any card type that getCard knows.
                    if (additionalData.has("footerBar")) {
                        foregroundLinearLayout.removeAllViews();
                        String cardJson = additionalData.getString("footerBar");
                        Card card = getCard(new JSONObject(cardJson), getActivity());
                        CardView cardView = new CardView(getActivity());
                        cardView.setCard(card);
                        // The card's inner view sits at child 0 → 0 → 1 → 0 of the CardView. Its
                        // parent is emptied next because a view that still has a parent cannot be
                        // added to another layout. The other bars below unwrap their cards the
                        // same way.
                        View realInnerView = ((ViewGroup) ((ViewGroup) ((ViewGroup) cardView.getChildAt(0)).getChildAt(0)).getChildAt(1)).getChildAt(0);
                        ((ViewGroup) ((ViewGroup) ((ViewGroup) cardView.getChildAt(0)).getChildAt(0)).getChildAt(1)).removeAllViews();
                        foregroundLinearLayout.addView(realInnerView);
                        foregroundLinearLayout.setVisibility(View.VISIBLE);
                    } else if (additionalData.has("bottomBar")) {
                        if (postBtn != null) {
                            // With a post object, the bottom area becomes a red post button
                            // instead of a card; postTitle adds a white caption at size 15.
                            if (additionalData.has("post")) {
                                postBtn.setVisibility(View.VISIBLE);
                                ImageView icon = (ImageView) postBtn.findViewById(R.id.toggle_icon);
                                icon.setVisibility(View.VISIBLE);
                                icon.setImageResource(R.drawable.ic_post_btn);
                                if (additionalData.has("postTitle")) {
                                    TextView text = (TextView) postBtn.findViewById(R.id.toggle_title);
                                    text.setVisibility(View.VISIBLE);
                                    text.setTextColor(getResources().getColor(R.color.common_white));
                                    text.setTextSize(15);
                                    text.setText(additionalData.getString("postTitle"));
                                }
                                postBtn.setBackgroundColor(getResources().getColor(R.color.shise_red));
                                final JSONObject post = additionalData.getJSONObject("post");
                                // eventId is checked before tags. With neither key, the button
                                // keeps whatever click listener it already had.
                                if (post.has("eventId")) {
                                    final String eventId = post.getString("eventId");
                                    postBtn.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // The event id is stored in the static Constants.POST
                                            // so that onActivityResult can hand it to the crop or
                                            // edit screen after the album returns.
                                            Constants.POST.eventId = eventId;
                                            Log.i("DemoLog", "postBtn : setOnClickListener - 1");
                                            showPostMenu();
                                        }
                                    });
                                } else if (post.has("tags")) {
                                    postBtn.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // Starts as an empty array, so an unreadable tags
                                            // value still leads to a post with no tags. The tags
                                            // value is read as a string holding a JSON array.
                                            String tags[] = new String[]{};
                                            try {
                                                String tag = post.getString("tags");
                                                JSONArray array = new JSONArray(tag);
                                                tags = new String[array.length()];
                                                for (int i = 0; i < array.length(); i++) {
                                                    tags[i] = array.getString(i);
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            Log.i("DemoLog", "postBtn : setOnClickListener - 2");
                                            // Picks a fresh file in Constants.IMAGE_SAVE named
                                            // from the current local time in the pattern
                                            // yyyyMMdd-HHmmss plus .jpg. The TAKE_PICTURE branch
                                            // of onActivityResult passes this URI on.
                                            Constants.POST.imageUri = Uri.fromFile(new File(Constants.IMAGE_SAVE, new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + ".jpg"));
                                            Constants.POST.tags = tags;
                                            showPostMenu();
                                        }
                                    });
                                }
                            } else {
                                // Without post, the button is hidden and the bottomBar JSON is
                                // drawn as a BottomBarCard. A parse or build error is only logged,
                                // after the bar has already been emptied.
                                postBtn.setVisibility(View.GONE);
                                try {
                                    foregroundLinearLayout.removeAllViews();
                                    String cardJson = additionalData.getString("bottomBar");
                                    Card card = gson.fromJson(cardJson, BottomBarCard.class).create(getActivity());
                                    CardView cardView = new CardView(getActivity());
                                    cardView.setCard(card);
                                    View realInnerView = ((ViewGroup) ((ViewGroup) ((ViewGroup) cardView.getChildAt(0)).getChildAt(0)).getChildAt(1)).getChildAt(0);
                                    ((ViewGroup) ((ViewGroup) ((ViewGroup) cardView.getChildAt(0)).getChildAt(0)).getChildAt(1)).removeAllViews();
                                    foregroundLinearLayout.addView(realInnerView);
                                    foregroundLinearLayout.setVisibility(View.VISIBLE);
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            }
                            if (additionalData.has("addSListApi")) {
                                toolBtn = new ButtonCard();
                                Action action = new Action();
                                action.setTitle("添加到食单");
                                action.setApi(additionalData.getString("addSListApi"));
                                toolBtn.setAction(action);
                                toolBtn.setCardView("1");
                                toolBtn.setPaddingBottom("1");
                            }
                        }
                    } else {
                        // Reached when neither footerBar nor bottomBar is present.
                        // SubmitBottomBarCard also receives the live cards list.
                        if (additionalData.has("_bottomBar") && foregroundLinearLayout != null) {
                            try {
                                foregroundLinearLayout.removeAllViews();
                                String cardJson = additionalData.getString("_bottomBar");
                                Log.i("DemoLog", "cardJson : " + cardJson);
                                Card card = gson.fromJson(cardJson, SubmitBottomBarCard.class).create(getActivity(), cards);
                                CardView cardView = new CardView(getActivity());
                                cardView.setCard(card);
                                View realInnerView = ((ViewGroup) ((ViewGroup) ((ViewGroup) cardView.getChildAt(0)).getChildAt(0)).getChildAt(1)).getChildAt(0);
                                ((ViewGroup) ((ViewGroup) ((ViewGroup) cardView.getChildAt(0)).getChildAt(0)).getChildAt(1)).removeAllViews();
                                foregroundLinearLayout.addView(realInnerView);
                                foregroundLinearLayout.setVisibility(View.VISIBLE);
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }
                    }
                    // Only PicsCard and PicCard headers are drawn. For other types the top bar has
                    // already been emptied and its visibility is left unchanged.
                    if (additionalData.has("headerBar") && foregroundLinearLayout_top != null) {
                        try {
                            foregroundLinearLayout_top.removeAllViews();
                            String cardJson = additionalData.getString("headerBar");
                            if (new JSONObject(cardJson).has("type") && (new JSONObject(cardJson).getString("type").equals(PicsCard.class.getSimpleName()) || new JSONObject(cardJson).getString("type").equals(PicCard.class.getSimpleName()))) {
                                Card card = getCard(new JSONObject(cardJson), getActivity());
                                CardView cardView = new CardView(getActivity());
                                cardView.setCard(card);
                                View realInnerView = ((ViewGroup) ((ViewGroup) ((ViewGroup) cardView.getChildAt(0)).getChildAt(0)).getChildAt(1)).getChildAt(0);
                                ((ViewGroup) ((ViewGroup) ((ViewGroup) cardView.getChildAt(0)).getChildAt(0)).getChildAt(1)).removeAllViews();
                                foregroundLinearLayout_top.addView(realInnerView);
                                foregroundLinearLayout_top.setVisibility(View.VISIBLE);
                            }
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                    // Runs after the bottom-bar branches, so the input row replaces whatever bar
                    // they drew.
                    if (additionalData.has("sendApi") && foregroundLinearLayout != null) {
                        foregroundLinearLayout.removeAllViews();
                        final String sendApi = additionalData.getString("sendApi");
                        View view = View.inflate(getActivity(), R.layout.input_layout, null);
                        final EditText editText = (EditText) view.findViewById(R.id.session_input);
                        // placeholder is read with getString, so a response with sendApi but no
                        // placeholder throws here, and headerData and the data array are then
                        // skipped.
                        editText.setHint(additionalData.getString("placeholder"));
                        view.findViewById(R.id.session_btn).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                String content = editText.getText().toString();
                                // Empty text only shows a toast. Otherwise the text is sent to
                                // sendApi, and on reply the keyboard is hidden and the list
                                // reloads. The handler then jumps to the last row if the new
                                // response still carries sendApi.
                                if (!TextUtils.isEmpty(content)) {
                                    doRequest(ActionApi.postContent(getActivity(), sendApi, null, content, new BaseApi.Listener() {
                                        @Override
                                        public void onResponse(JSONObject response) {
                                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                                            refreshCardList();
                                        }
                                    }));
                                } else {
                                    Toast.makeText(getActivity(), "内容不能为空", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        foregroundLinearLayout.addView(view);
                        foregroundLinearLayout.setVisibility(View.VISIBLE);
                    }
                    // Handled last among the bars, so it replaces any headerBar in the top layout.
                    // The card type is forced to OrderCard whatever the JSON said.
                    if (additionalData.has("headerData")) {
                        try {
                            foregroundLinearLayout_top.removeAllViews();
                            String cardJson = additionalData.getString("headerData");
                            JSONObject obj = new JSONObject(cardJson);
                            obj.put("type", "OrderCard");
                            Card card = getCard(obj, getActivity());
                            CardView cardView = new CardView(getActivity());
                            cardView.setCard(card);
                            View realInnerView = ((ViewGroup) ((ViewGroup) ((ViewGroup) cardView.getChildAt(0)).getChildAt(0)).getChildAt(1)).getChildAt(0);
                            ((ViewGroup) ((ViewGroup) ((ViewGroup) cardView.getChildAt(0)).getChildAt(0)).getChildAt(1)).removeAllViews();
                            foregroundLinearLayout_top.addView(realInnerView);
                            foregroundLinearLayout_top.setVisibility(View.VISIBLE);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            }
            if (response.has("data")) {
                final JSONArray data = response.getJSONArray("data");
                // For a UrlSessionFragment, the built cards are reversed before display; other
                // subclasses keep the order getCards returns.
                if (this instanceof UrlSessionFragment) {
                    if (data != null && data.length() > 0) {
                        // Cards are built on a worker thread and handed to mHandler with what 1,
                        // the rebuild case. The response string travels in the bundle so the
                        // handler can read additionalData again.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                List<Card> _cards = new ArrayList<>();
                                List<Card> newCards = getCards(data, getActivity());
                                _cards.addAll(newCards);
                                Collections.reverse(_cards);
                                Message msg = new Message();
                                msg.obj = _cards;
                                msg.what = 1;
                                Bundle bundle = new Bundle();
                                bundle.putString("response", response.toString());
                                msg.setData(bundle);
                                mHandler.sendMessage(msg);
                            }
                        }).start();
                    } else {
                        // An empty data array still clears the screen: both spinners stop and the
                        // list gets an empty adapter.
                        dismissProgress();
                        dismissRefreshProgress();
                        mListView.setAdapter(new CardArrayAdapter(getActivity(), new ArrayList<Card>()));
                    }
                } else {
                    if (data != null && data.length() > 0) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                List<Card> _cards = getCards(data, getActivity());
                                Message msg = new Message();
                                msg.obj = _cards;
                                msg.what = 1;
                                Bundle bundle = new Bundle();
                                bundle.putString("response", response.toString());
                                msg.setData(bundle);
                                mHandler.sendMessage(msg);
                            }
                        }).start();
                    } else {
                        dismissProgress();
                        dismissRefreshProgress();
                        mListView.setAdapter(new CardArrayAdapter(getActivity(), new ArrayList<Card>()));
                    }
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * The no-argument Handler runs messages on the thread that created the fragment, which keeps
     * adapter and list changes off the worker threads. what 0 appends a page, 2 shows a timeout
     * toast, and any other value (1 from doRefreshWithoutActionbar) rebuilds the list.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    try {
                        JSONObject response = new JSONObject(msg.getData().getString("response"));
                        // Appends to the existing adapter in place, then updates paging from the
                        // same response.
                        adapter.addAll((List<Card>) msg.obj);
                        // A page without pagination leaves hasMore false, since the scroll
                        // listener cleared it before the request, so paging stops there.
                        if (response.has("pagination")) {
                            JSONObject pagination = response.getJSONObject("pagination");
                            mNextUrl = null;
                            if (pagination != null && pagination.has("nextUrl")) {
                                mNextUrl = pagination.getString("nextUrl");
                            }
                            hasMore = !TextUtils.isEmpty(mNextUrl);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 2:
                    // Returns instead of breaking, so the progress bar is left as it is and
                    // super.handleMessage is skipped.
                    Toast.makeText(getActivity(), "网络连接超时,请检查设置", Toast.LENGTH_SHORT).show();
                    return;
                default:
                    // Rebuild order is clear, then insertedCards, then the new cards. The adapter
                    // is replaced only when the result is non-empty and the fragment is still
                    // attached to an activity.
                    cards.clear();
                    if (insertedCards != null && insertedCards.size() > 0) {
                        cards.addAll(insertedCards);
                    }
                    cards.addAll((List<Card>) msg.obj);
                    try {
                        JSONObject response = new JSONObject(msg.getData().getString("response"));
                        if (cards != null && cards.size() != 0 && getActivity() != null) {
                            adapter = new CardArrayAdapter(getActivity(), cards);
                            // Sets the inner view type count to the number of distinct card types;
                            // see getTypeCount.
                            adapter.setInnerViewTypeCount(CardListFragment.getTypeCount(cards));
                            mListView.setAdapter(adapter);
                            if (response.has("additionalData") && response.getJSONObject("additionalData").has("sendApi")) {
                                // Pages that carry a send input open scrolled to the last row.
                                mListView.setSelection(adapter.getCount() - 1);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
            // Runs for both the append and rebuild cases.
            dismissProgress();
            super.handleMessage(msg);
        }
    };

    public void onEventMainThread(PostedImageEvent event) {
        // EventBus delivers this method on the main thread. It acts only while the post button is
        // visible: it posts the image and, when the reply's data holds a non-empty mediaId,
        // requests that media's detail before the delayed reload.
        if (postBtn != null && postBtn.getVisibility() == View.VISIBLE) {
            doRequest(PostApi.doPost(getActivity(), event.getMediaID(), event.getParams(), new BaseApi.Listener() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response.has("data")) {
                        try {
                            JSONObject data = response.getJSONObject("data");
                            if (data.has("mediaId")) {
                                final String mediaId = data.getString("mediaId");
                                if (!TextUtils.isEmpty(mediaId)) {
                                    doRequest(ListApi.detail(getActivity(), mediaId, new BaseApi.Listener() {
                                        @Override
                                        public void onResponse(JSONObject response) {
                                            if (response != null) {
                                                // Reloads 2 seconds after the detail request answers,
                                                // leaving the main thread free meanwhile.
                                                mHandler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        refreshCardList();
                                                    }
                                                }, 2000);
                                            }
                                        }
                                    }));
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }));
        }
    }

    public void doLoadMore(final JSONObject response) {
        // Does nothing until a full reload has created an adapter. An empty or missing data array
        // posts no message, so hasMore stays false and no further page is requested.
        if (adapter != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (response.has("data")) {
                            final JSONArray data = response.getJSONArray("data");
                            if (data != null && data.length() > 0) {
                                // Cards are built on this worker thread and reach the adapter only
                                // through a what 0 message on mHandler.
                                List<Card> cards = getCards(data, getActivity());
                                Message msg = new Message();
                                msg.what = 0;
                                msg.obj = cards;
                                Bundle bundle = new Bundle();
                                bundle.putString("response", response.toString());
                                msg.setData(bundle);
                                mHandler.sendMessage(msg);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * Example: card types 0, 1 and 0 give 2.
     */
    public static int getTypeCount(List<Card> cards) {
        Set<Integer> typeSet = new HashSet<>();
        for (Card card : cards) {
            typeSet.add(card.getType());
        }
        return typeSet.size();
    }

    /**
     * Turns a data array into cards in array order, skipping null entries and any item getCard
     * cannot build. A JSON error outside a container item stops parsing and returns the cards
     * built so far.
     */
    public List<Card> getCards(JSONArray data, Context context) {
        List<Card> cards = new ArrayList<>();
        Set<String> typeSet = new HashSet<>();
        Gson gson = new Gson();
        try {
            if (data.length() > 0) {
                // A comment list whose first item has showMenu is reversed before parsing. With 3
                // items, item 0 moves to index 2, item 1 stays, and item 2 moves to 0. Only the
                // first item is checked.
                if (data.getJSONObject(0).getString("type").equals(CommentCard.class.getSimpleName()) && data.getJSONObject(0).has("showMenu")) {// 从后往前
                    JSONArray newData = new JSONArray();
                    for (int i = 0; i < data.length(); i++) {
                        newData.put(data.length() - i - 1, data.get(i));
                    }
                    data = newData;
                }
            }
            for (int i = 0; i < data.length(); i++) {
                JSONObject object = data.optJSONObject(i);
                if (object != null) {
                    // An item without a type counts as unknown and goes to getCard, which returns
                    // null for it, so it is dropped.
                    String type = "unknown";
                    if (object.has("type")) {
                        type = object.getString("type");
                    }
                    typeSet.add(type);
                    //如果是聚合卡片
                    if (type.equals(ContainerCard.class.getSimpleName())) {
                        try {
                            Card card;
                            // The container card itself is added first, then each of its subCards
                            // through getCard. An error in a sub card is caught here, so cards
                            // already added stay and the next array item is still parsed.
                            if (object.optString("paddingTop") != null) {
                                card = gson.fromJson(object.toString(), ContainerCard.class).create(context);
                                cards.add(card);
                            }
                            for (int j = 0; j < object.getJSONArray("subCards").length(); j++) {
                                JSONObject subObject = object.getJSONArray("subCards").getJSONObject(j);
                                card = getCard(subObject, context);
                                if (card != null) {
                                    cards.add(card);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Card card = getCard(object, context);
                        if (card != null) {
                            cards.add(card);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return cards;
    }

    /**
     * Chooses the card class whose simple name equals type, except web and msg, which both map to
     * SessionCard. Gson fills that class from the whole object and create builds the card. A
     * missing or unknown type returns null.
     */
    public Card getCard(JSONObject object, Context context) {
        BaseMatchaCard card = null;
        Gson gson = new Gson();
        try {
            if (object.has("type")) {
                String type = object.getString("type");
                if (UserCard.class.getSimpleName().equals(type)) {
                    card = gson.fromJson(object.toString(), UserCard.class).create(context);
                } else if (ImageCard.class.getSimpleName().equals(type)) {
                    card = gson.fromJson(object.toString(), ImageCard.class).create(context);
                } else if (ContentCard.class.getSimpleName().equals(type)) {
                    card = gson.fromJson(object.toString(), ContentCard.class).create(context);
                } else if (CommentCard.class.getSimpleName().equals(type)) {
                    card = gson.fromJson(object.toString(), CommentCard.class).create(context);
                } else if (LikeCard.class.getSimpleName().equals(type)) {
                    card = gson.fromJson(object.toString(), LikeCard.class).create(context);
                } else if (SeparatorCard.class.getSimpleName().equals(type)) {
                    card = gson.fromJson(object.toString(), SeparatorCard.class).create(context);
                } else if (TwoCard.class.getSimpleName().equals(type)) {
                    card = gson.fromJson(object.toString(), TwoCard.class).create(context);
                } else if (ProfileCard.class.getSimpleName().equals(type)) {
                    card = gson.fromJson(object.toString(), ProfileCard.class).create(context);
                } else if (TitleCard.class.getSimpleName().equals(type)) {
                    card = gson.fromJson(object.toString(), TitleCard.class).create(context);
                } else if (PicCard.class.getSimpleName().equals(type)) {
                    card = gson.fromJson(object.toString(), PicCard.class).create(context);
                } else if ("web".equals(type) || "msg".equals(type)) {
                    card = gson.fromJson(object.toString(), SessionCard.class).create(context);
                } else if (PicsCard.class.getSimpleName().equals(type)) {
                    card = gson.fromJson(object.toString(), PicsCard.class).create(context);
                } else if (TopicCard.class.getSimpleName().equals(type)) {
                    card = gson.fromJson(object.toString(), TopicCard.class).create(context);
                } else if (EventCard.class.getSimpleName().equals(type)) {
                    card = gson.fromJson(object.toString(), EventCard.class).create(context);
                } else if (SListEditCard.class.getSimpleName().equals(type)) {
                    card = gson.fromJson(object.toString(), SListEditCard.class).create(context);
                } else if (MediaActionCard.class.getSimpleName().equals(type)) {
                    card = gson.fromJson(object.toString(), MediaActionCard.class).create(context);
                } else if (MessageCard.class.getSimpleName().equals(type)) {
                    card = gson.fromJson(object.toString(), MessageCard.class).create(context);
                } else if (SmallSlideCard.class.getSimpleName().equals(type)) {
                    card = gson.fromJson(object.toString(), SmallSlideCard.class).create(context);
                } else if (SlideCard.class.getSimpleName().equals(type)) {
                    card = gson.fromJson(object.toString(), SlideCard.class).create(context);
                } else if (InputCard.class.getSimpleName().equals(type)) {
                    card = gson.fromJson(object.toString(), InputCard.class).create(context);
                } else if (TextCard.class.getSimpleName().equals(type)) {
                    card = gson.fromJson(object.toString(), TextCard.class).create(context);
                } else if (ContactsCard.class.getSimpleName().equals(type)) {
                    card = gson.fromJson(object.toString(), ContactsCard.class).create(context);
                } else if (OrderCard.class.getSimpleName().equals(type)) {
                    card = gson.fromJson(object.toString(), OrderCard.class).create(context);
                } else if (MapCard.class.getSimpleName().equals(type)) {
                    card = gson.fromJson(object.toString(), MapCard.class).create(context);
                } else if (PTBCard.class.getSimpleName().equals(type)) {
                    card = gson.fromJson(object.toString(), PTBCard.class).create(context);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return card;
    }

    /**
     * Reloads on any broadcast, whatever the intent holds; nothing in this class registers it.
     */
    class RefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshCardList();
        }
    }

    protected void showProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    protected void dismissProgress() {
        if (progressBar != null) {
            // INVISIBLE rather than GONE, so the bar keeps its space in the layout.
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    protected void showRefreshProgress() {
        if (mRefreshLayout != null) {
            mRefreshLayout.setRefreshing(true);
        }
    }

    protected void dismissRefreshProgress() {
        if (mRefreshLayout != null) {
            mRefreshLayout.setRefreshing(false);
        }
    }

    public boolean isLpwShown() {
        // Returns false when lpw was never set.
        return lpw != null ? lpw.isShowing() : false;
    }

    public void hideLpw() {
        if (lpw != null && lpw.isShowing()) {
            lpw.dismiss();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Constants.POST is static, so the pending post (target image URI, tags, event id) is
        // saved here and restored in onViewStateRestored. This lets it survive the activity being
        // recreated while the album or camera is open.
        outState.putParcelable("uri", Constants.POST.imageUri);
        outState.putStringArray("tag", Constants.POST.tags);
        outState.putString("eventId", Constants.POST.eventId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            Constants.POST.imageUri = savedInstanceState.getParcelable("uri");
            Constants.POST.tags = savedInstanceState.getStringArray("tag");
            Constants.POST.eventId = savedInstanceState.getString("eventId");
        }
    }

    private void showPostMenu() {
        // Opens the album picker with mode and request code ALBUM_PICTURE; its result comes back
        // through onActivityResult.
        Intent intent = new Intent(getActivity(), AlbumActivity.class);
        intent.putExtra("mode", Constants.ALBUM_PICTURE);
        startActivityForResult(intent, Constants.ALBUM_PICTURE);
        getActivity().overridePendingTransition(R.anim.in_from_bottom, R.anim.out_fade);
    }

    /**
     * Called when the EDIT_REQUEST screen answers RESULT_REFRESH; what it reloads is up to the
     * subclass.
     */
    public abstract void refresh();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A form opened from the bar's menu (新建食单, request 102) answers 1001 once it saved.
        if (resultCode == Constants.RESULT_REFRESH && requestCode == EditTextActivity.EDIT_REQUEST) {
            refresh();
        }
        // Only OK results with a non-zero request code go further. The editor is started with
        // request 0, so its own result stops here.
        if (Activity.RESULT_OK == resultCode && requestCode != 0) {
            if (requestCode == Constants.SELECT_PICTURE) {// 相册返回结果
                Uri uri = data.getData();
                if (uri != null) {
                    // Decodes a reduced copy only to check that the picked item is an image and
                    // whether it is square; null means it could not be decoded.
                    Bitmap bitmap = BitmapLoader.decodeSampledBitmapFromUri(getActivity().getContentResolver(), uri, 100, 100);
                    if (bitmap != null) {
                        // Non-square pictures go to the crop screen first. Square ones go straight
                        // to the editor, with the same URI as both path and origin.
                        if (bitmap.getHeight() != bitmap.getWidth()) {
                            Intent intent = new Intent(getActivity(), ResizePictureActivity.class);
                            intent.putExtra("mediaType", "shop");
                            intent.putExtra("eventId", Constants.POST.eventId);
                            intent.putExtra("IMAGE_PATH", uri);
                            startActivityForResult(intent, Constants.CROP_PICTURE);
                        } else {
                            Intent intent = new Intent(getActivity(), EditActivity.class);
                            intent.putExtra("IMAGE_PATH", uri);
                            intent.putExtra("mediaType", "shop");
                            intent.putExtra("eventId", Constants.POST.eventId);
                            intent.putExtra("origin", uri);
                            startActivityForResult(intent, 0);
                        }
                    } else {
                        Toast.makeText(getActivity(), "食色君不识字只认图片的喔", Toast.LENGTH_SHORT).show();
                    }
                }
            } else if (requestCode == Constants.TAKE_PICTURE) {
                // Camera shots always go through the crop screen, using the file URI, tags and
                // event id stored in Constants.POST when the post button was pressed.
                Intent intent = new Intent(getActivity(), ResizePictureActivity.class);
                intent.putExtra("IMAGE_PATH", Constants.POST.imageUri);
                intent.putExtra("mediaType", "shop");
                intent.putExtra("tag", Constants.POST.tags);
                intent.putExtra("eventId", Constants.POST.eventId);
                startActivityForResult(intent, Constants.CROP_PICTURE);

                // Cleared only after its values were put into the intent extras above, since they
                // are read from the same static object.
                Constants.POST.clear();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        // Resets the static select value shared by PicsCard.MatchaCard to -1, so a later screen
        // does not start with this one's selection.
        PicsCard.MatchaCard.select = -1;
        super.onDestroy();
    }
}
