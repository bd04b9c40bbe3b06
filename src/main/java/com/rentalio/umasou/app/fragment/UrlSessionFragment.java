/*
 * Runs a chat-like message session. refreshCardList loads the newest page and reads the upload
 * token and the send address. Pull-down calls loadMoreCardList, and its doLoadMore inserts older
 * pages at the top. A picked picture comes back through onActivityResult, sometimes after
 * ResizePictureActivity, and postImg uploads it with the token; the upload result reaches
 * mHandler, which records it in info. The send button posts the input text, and it includes the
 * image only when info holds both the picture uri and the upload result. from, hasMore, token,
 * sendApi and info are the state shared between these steps.
 */
package com.rentalio.umasou.app.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.rentalio.umasou.app.R;
import com.rentalio.umasou.app.activity.AlbumActivity;
import com.rentalio.umasou.app.activity.ResizePictureActivity;
import com.rentalio.umasou.app.api.BaseApi;
import com.rentalio.umasou.app.api.ListApi;
import com.rentalio.umasou.app.api.PostApi;
import com.rentalio.umasou.app.api.UriApi;
import com.rentalio.umasou.app.card.MessageCard;
import com.rentalio.umasou.app.config.Constants;
import com.rentalio.umasou.app.util.BitmapLoader;
import com.rentalio.umasou.app.util.FileManager;
import com.rentalio.umasou.app.util.UploadUtil;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardArrayAdapter;
import it.gmariotti.cardslib.library.view.CardListView;
import it.gmariotti.cardslib.library.view.ForegroundLinearLayout;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Message session for one url. Messages load in pages of size, and pulling down inserts older
 * pages above the current ones. Text, or text with an uploaded image, is posted to sendApi.
 */
public class UrlSessionFragment extends CardListFragment{

    /**
     * Offset of the next older page to request; refresh resets it to 0, and each load advances it
     * by the number of messages returned.
     */
    private int from = 0;
    /**
     * Page size sent with every request, and the threshold for hasMore: a page shorter than this
     * ends paging.
     */
    private int size = 30;
    /**
     * token and sendApi stay empty until a refresh response carries additionalData.
     */
    private String token = "";
    /**
     * Message text box; it is disabled while a send is in flight.
     */
    private EditText input;
    private String sendApi = "";
    private ImageView sendImg;
    /**
     * Picture chosen for the next message together with its upload result; created in the
     * constructor and cleared after a successful image send.
     */
    private UploadImageInfo info = null;
    private Button send;
    /**
     * Static, so the value is shared by every instance; it is set to "shop" when the camera icon
     * is tapped, sent as the post "type" and passed on to ResizePictureActivity.
     */
    private static String mediaType = "";


    /**
     * Stores url and title as arguments, which onCreate and onCreateView read back.
     */
    public static UrlSessionFragment newInstance(String url, String title) {
        UrlSessionFragment urlSessionFragment = new UrlSessionFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putString("title", title);
        urlSessionFragment.setArguments(args);
        return urlSessionFragment;
    }

    public UrlSessionFragment() {

        info = new UploadImageInfo();
    }

    /**
     * hasMore starts true so a pull-down made before the first page answers still tries to load.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        url = getArguments().getString("url");
        hasMore = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_session, null);
        initMyActionBar(view);
        foregroundLinearLayout_top = (ForegroundLinearLayout) view.findViewById(R.id.top_layout);
        // The top layout is not used in a session and is hidden.
        foregroundLinearLayout_top.setVisibility(View.GONE);
        setTitle(getArguments().getString("title") + "");
        progressBar = view.findViewById(R.id.progress_bar);
        mRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        // Pull-down here loads older messages rather than reloading; once hasMore is false it only
        // stops the spinner and shows a notice.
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
        mRefreshLayout.setColorScheme(R.color.progress1, R.color.progress2, R.color.progress3, R.color.progress4);
        // Reflection writes a private SwipeRefreshLayout field to raise the pull distance that
        // triggers the listener to 400; if the field is absent or inaccessible, the exception is
        // printed and the default distance stays.
        try {
            Field field = SwipeRefreshLayout.class
                    .getDeclaredField("mDistanceToTriggerSync");
            field.setAccessible(true);
            field.setFloat(mRefreshLayout, 400); // 触发刷新的距离
        } catch (Exception e) {
            e.printStackTrace();
        }
        mListView = (CardListView) view.findViewById(R.id.card_list);
        addHeaderView(inflater);
        addFooterView(inflater);
        input = (EditText) view.findViewById(R.id.session_input);
        // Text left in the "repostWords" preferences under "words" prefills the input once;
        // clearing it afterwards keeps it from appearing again in a later session.
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("repostWords",Context.MODE_PRIVATE);
        String title = sharedPreferences.getString("words","");
        if(!title.equals("")){
            input.setText(title);
            sharedPreferences.edit().clear().commit();           //读取后清除
        }
        sendImg = (ImageView) view.findViewById(R.id.camera_session);
        sendImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // mediaType is set before the album opens because onActivityResult passes it on to
                // ResizePictureActivity.
                mediaType = "shop";
                showPostMenu();

            }
        });
        send = (Button) view.findViewById(R.id.session_btn);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Only an empty string is refused; text made only of spaces is still sent.
                if(input.getText().toString().isEmpty()) {
                    Toast.makeText(getActivity(),"发送内容不能为空",Toast.LENGTH_SHORT).show();
                }else {
                    ((Button)view).setText("发送中");
                    ((Button)view).setTextColor(getResources().getColor(R.color.common_content_black));
                    view.setBackgroundResource(R.drawable.bg_button);
                    // Disabling the button and the input blocks a second send and any edits while
                    // the request runs; every success and error path enables both again.
                    view.setEnabled(false);
                    input.setEnabled(false);
                    // A failed send gives the button and the input back, keeping the text and any
                    // uploaded image for another try.
                    Response.ErrorListener failed = new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            Toast.makeText(getActivity(), "网络连接失败,请检查网络状态", Toast.LENGTH_LONG).show();
                            ((Button)view).setText("发送");
                            ((Button)view).setTextColor(getResources().getColor(R.color.shise_red));
                            view.setBackgroundResource(R.drawable.follow_normal_bg);
                            view.setEnabled(true);
                            input.setEnabled(true);
                        }
                    };
                    // The image branch needs both a local uri and an upload result; a picture
                    // still uploading, or one never uploaded, leads to a text-only post.
                    if(info.isAvailInfo() ){
                        Map<String,String> params = new HashMap<String, String>();
                        params.put("type",mediaType);
                        params.put("img",info.getImg());
                        params.put("content",input.getText().toString());

                        doRequest(PostApi.doSendPost(getActivity(), params, sendApi, new BaseApi.Listener() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // Clearing info and restoring the camera icon stops the next
                                // message from carrying the same image again.
                                info.restoreInfo();
                                sendImg.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.camera_logo));
                                ((Button)view).setText("发送");
                                ((Button)view).setTextColor(getResources().getColor(R.color.shise_red));
                                view.setBackgroundResource(R.drawable.follow_normal_bg);
                                view.setEnabled(true);
                                input.setEnabled(true);
                                input.setText("");
                                // When the response contains "msg", it is added as a card and the
                                // list scrolls to the last row so the new message is visible.
                                if(response.has("msg")) {
                                    Card card = getCard(response.optJSONObject("msg"), getActivity());
                                    appendCard(card);
                                    int srollSelection = adapter.getCount() - 1;
                                    mListView.setSelection(srollSelection);
                                }
                            }
                        }, failed));
                    }else {
                        Map<String,String> params = new HashMap<String, String>();
                        params.put("content",input.getText().toString());
                        doRequest(PostApi.doSendPost(getActivity(), params, sendApi, new BaseApi.Listener() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // Exceptions while updating the views are printed instead of being
                                // thrown out of the Volley callback.
                                try {
                                    ((Button)view).setText("发送");
                                    ((Button)view).setTextColor(getResources().getColor(R.color.shise_red));
                                    view.setBackgroundResource(R.drawable.follow_normal_bg);
                                    view.setEnabled(true);
                                    input.setEnabled(true);
                                    input.setText("");
                                    if(response.has("msg")) {
                                        Card card = getCard(response.optJSONObject("msg"), getActivity());
                                        appendCard(card);
                                        int srollSelection = adapter.getCount() - 1;
                                        mListView.setSelection(srollSelection);
                                    }
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        }, failed));

                    }
                }
            }
        });

        refreshCardList();
        return view;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("DemoLog", "requestCode : " + requestCode + "   resultCode : " + resultCode);
        // Any exception while handling the result, such as a null data intent, is caught and
        // printed, leaving the screen unchanged; results other than RESULT_OK are ignored.
        try {
            // 回调成功
            if (Activity.RESULT_OK == resultCode) {
                if (requestCode == Constants.SELECT_PICTURE) {
                    // 获取返回数据
                    Uri uri = data.getData();
                    if (uri != null) {
                        // The 100 by 100 sampled decode only tests the picture: null means the uri
                        // is not a readable image.
                        Bitmap bMap = BitmapLoader.decodeSampledBitmapFromUri(getActivity().getContentResolver(), uri, 100, 100);
                        if (bMap != null) {
                            // Square pictures upload directly; any others, for example a 100 by 75
                            // decode, go to ResizePictureActivity with CROP_PICTURE.
                            if(bMap.getHeight() != bMap.getWidth()) {
                                Intent intent = new Intent(getActivity(), ResizePictureActivity.class);
                                intent.putExtra("mediaType",mediaType);
                                intent.putExtra("IMAGE_PATH", uri);
                                intent.putExtra("intentType", 1);
                                startActivityForResult(intent, Constants.CROP_PICTURE);
                            } else {
                                postImg(uri);
                            }
                        } else {
                            Toast.makeText(getActivity(), "食色君不识字只认图片的喔", Toast.LENGTH_SHORT).show();
                        }
                    }
                } else if (requestCode == Constants.TAKE_PICTURE) {
                    // A camera shot always goes through ResizePictureActivity; the pending fields
                    // in Constants.POST are copied into the intent and cleared after the activity
                    // is started.
                    Intent intent = new Intent(getActivity(), ResizePictureActivity.class);
                    intent.putExtra("IMAGE_PATH", Constants.POST.imageUri);
                    intent.putExtra("mediaType", mediaType);
                    intent.putExtra("tag", Constants.POST.tags);
                    intent.putExtra("eventId", Constants.POST.eventId);
                    intent.putExtra("intentType", 1);
                    startActivityForResult(intent, Constants.CROP_PICTURE);
                    Constants.POST.clear();
                } else if(requestCode == Constants.SESSION_PICTURE) {
                    // The resized picture returned under "reSized" is uploaded as it is.
                    Uri uri = data.getParcelableExtra("reSized");
                    Log.i("DemoLog", "uri : " + uri.toString());
                    postImg(uri);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showPostMenu() {
        // The album opens in SESSION_PICTURE mode with the same request code, so its result
        // arrives in the SESSION_PICTURE branch of onActivityResult.
        Intent intent = new Intent(getActivity(), AlbumActivity.class);
        intent.putExtra("mode", Constants.SESSION_PICTURE);
        startActivityForResult(intent, Constants.SESSION_PICTURE);
        getActivity().overridePendingTransition(R.anim.in_from_bottom, R.anim.out_fade);
    }


    /**
     * A full reload: from is reset before the request, so the page requested is always the newest
     * one.
     */
    @Override
    protected void refreshCardList() {
        showProgress();
        from = 0;
        doRequest(
                ListApi.urlSession(getActivity(), url, String.valueOf(from), String.valueOf(size), new BaseApi.Listener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        doRefresh(response);
                        // The next older page starts after this one; a short first page has no older one.
                        JSONArray data = response.optJSONArray("data");
                        // Example: a page of 30 messages gives from 30 and hasMore true; 12
                        // messages give from 12 and hasMore false, so a pull-down only shows the
                        // notice.
                        from = data == null ? 0 : data.length();
                        hasMore = from >= size;
                        // token and sendApi are updated only when additionalData is present;
                        // otherwise earlier values stay.
                        if(response.has("additionalData")) {
                            JSONObject obj = response.optJSONObject("additionalData");
                            // optString returns an empty string for a missing key, so an
                            // additionalData without uploadToken empties the token.
                            token = obj.optString("uploadToken");
                            sendApi = obj.optString("sendApi");
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // A failed reload keeps from, hasMore and the shown cards as they were.
                        Toast.makeText(getActivity(), "网络连接失败,请检查网络状态", Toast.LENGTH_LONG).show();
                        dismissProgress();
                        dismissRefreshProgress();
                    }
                })
        );
    }

    /**
     * Requests the page that starts at from; only doLoadMore advances from and hasMore, so a
     * failed request is retried from the same offset.
     */
    @Override
    protected void loadMoreCardList() {
        showProgress();
        doRequest(
                ListApi.urlSession(getActivity(), url, String.valueOf(from), String.valueOf(size), new BaseApi.Listener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        doLoadMore(response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Toast.makeText(getActivity(), "网络连接失败,请检查网络状态", Toast.LENGTH_LONG).show();
                        dismissProgress();
                        dismissRefreshProgress();
                    }
                })
        );
    }

    @Override
    public void refresh() {
        // The external entry point, which shows the refresh spinner first; pull-down does not come
        // through here.
        showRefreshProgress();
        refreshCardList();
    }

    /**
     * Inserts an older page above the list. Without an adapter nothing is inserted, and a response
     * without "data" changes nothing, but the progress view is hidden in every case.
     */
    @Override
    public void doLoadMore(JSONObject response) {
        dismissRefreshProgress();
        if(adapter != null) {
            try {
                if(response.has("data")) {
                    JSONArray data = response.getJSONArray("data");
                    if(data != null && data.length() > 0) {
                        List<Card> cards = getCards(data,getActivity());
                        // Pages come newest first; reversed so the block reads oldest first like the first page.
                        Collections.reverse(cards);
                        // Inserting card i at position i keeps the block in order and pushes the
                        // existing messages down by the block size.
                        for(int i = 0;i < cards.size();i++) {
                            adapter.insert(cards.get(i),i);
                        }
                        from += cards.size();
                        // Example: with from at 30, a full page of 30 moves from to 60 and keeps
                        // hasMore; a page of 8 moves it to 38 and ends paging.
                        if(cards.size() < size) {
                            hasMore = false;
                        }
                        // Selecting the last inserted row keeps the view at the seam between the
                        // new older block and the messages already shown; 30 inserted cards select
                        // row 29.
                        int srollSelection = cards.size() - 1;
                        mListView.setSelection(srollSelection);
                    } else {
                        // An empty data array also ends paging.
                        hasMore = false;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        dismissProgress();
    }

    /**
     * Appends a sent message. An empty session has no adapter yet, so the first card creates it.
     */
    private void appendCard(Card card) {
        // cards and the view type count are set before setAdapter because the list reads the
        // adapter's view type count when the adapter is attached.
        if (adapter == null) {
            cards.clear();
            cards.add(card);
            adapter = new CardArrayAdapter(getActivity(), cards);
            adapter.setInnerViewTypeCount(getTypeCount(cards));
            mListView.setAdapter(adapter);
        } else {
            adapter.add(card);
        }
    }

    private File uri2File(Uri uri) {
        // Resolves the Uri to a file path through FileManager so the upload can read the file
        // directly.
        return new File(FileManager.getFilePathFromUri(getActivity(),uri));
    }


    public void postImg(Uri uri) {
        // The uri is recorded at once, but info is not sendable until mHandler stores the upload
        // result, so a send made before the upload finishes posts text only.
        final File file = uri2File(uri);
        info.setUri(uri);
        url = new BaseApi(getActivity()).requestUrl(Request.Method.GET, url);
        UploadUtil utils = UploadUtil.getInstance();
        Map<String,String> map = new HashMap<String, String>();
        // The token from the last refresh goes with the file under the field "file"; until a
        // refresh has supplied additionalData, the token is empty.
        map.put("token",token);
        utils.uploadFile(file,"file", UriApi.getImageUploadSite(),map,new UploadUtil.OnUploadProcessListener() {

            @Override
            public void initUpload(int fileSize) {

            }

            @Override
            public void onUploadProcess(int uploadSize) {

            }

            @Override
            public void beforeload() {
                Toast.makeText(getActivity(),"正在上传",Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onUploadDone(final int responseCode, final String message) {
                // Only response code 1 is passed on; other codes produce no message, so info keeps
                // the uri without an image and no error is shown.
                if(responseCode == 1) {
                    // The result goes through mHandler so the view updates run on the thread that
                    // created the fragment.
                    Message msg = Message.obtain();
                    msg.what = 1;
                    Bundle bundle = new Bundle();
                    bundle.putString("msg",message);
                    msg.setData(bundle);
                    mHandler.sendMessage(msg);
                }
            }
        });
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Stores the upload result, which makes info sendable, and shows a 40 dp thumbnail
                // of the picture on the camera icon; a null uri, as after restoreInfo, shows an
                // upload failure instead.
                case 1 :
                    String _msg = msg.getData().getString("msg");
                    info.setImg(_msg);
                    if(info.getUri() != null) {
                        Bitmap bitmap = BitmapLoader.decodeSampledBitmapFromUri(getActivity().getContentResolver(), info.getUri(), MessageCard.MatchaCard.dip2px(getActivity(), 40), MessageCard.MatchaCard.dip2px(getActivity(), 40));
                        sendImg.setImageBitmap(bitmap);
                    } else {
                        Toast.makeText(getActivity(), "上传失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    };

    /**
     * Pending picture for the next message: uri is set when the upload starts, img when it
     * succeeds, and restoreInfo clears both after a successful send.
     */
    class UploadImageInfo {

        private Uri uri;
        private String img;

        public Uri getUri() {
            return uri;
        }

        public void setUri(Uri uri) {
            this.uri = uri;
        }

        public String getImg() {
            return img;
        }

        public void setImg(String img) {
            this.img = img;
        }

        public void restoreInfo() {
            this.uri = null;
            this.img = null;
        }

        /**
         * True only when both the picture uri and the upload result are present.
         */
        public boolean isAvailInfo() {
            if (this.uri == null || this.img == null) {
                return false;
            } else {
                return true;
            }
        }
    }

}
