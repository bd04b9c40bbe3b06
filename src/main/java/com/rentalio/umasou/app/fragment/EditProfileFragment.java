/*
 * Shows the user's editable profile as a card list that reloads on every resume, and lets the user
 * replace the avatar. Tapping the avatar opens an image picker. onActivityResult then chains three
 * requests: fetch an upload token and file name, post the picked image with that token to the
 * image upload site, then send the file name to the edit-avatar endpoint and reload the cards on
 * success. Card loading relies on CardListFragment's fields and helpers (mListView, hasMore,
 * mVisibleLastIdx, doRefresh, doRequest). Upload progress is posted on the default EventBus as
 * integer percentages in PostProgressEvent.
 */
package com.rentalio.umasou.app.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.rentalio.umasou.app.R;
import com.rentalio.umasou.app.activity.EditProfileActivity;
import com.rentalio.umasou.app.api.ActionApi;
import com.rentalio.umasou.app.api.BaseApi;
import com.rentalio.umasou.app.api.MyApi;
import com.rentalio.umasou.app.api.ProfileApi;
import com.rentalio.umasou.app.api.UriApi;
import com.rentalio.umasou.app.event.PostProgressEvent;
import com.rentalio.umasou.app.image.MatchaDisplayOptions;
import com.rentalio.umasou.app.image.MatchaLoader;
import com.rentalio.umasou.app.network.CustomRequest;
import com.rentalio.umasou.app.util.FileManager;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import de.greenrobot.event.EventBus;
import de.hdodenhof.circleimageview.CircleImageView;

import it.gmariotti.cardslib.library.view.CardListView;

import java.io.File;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class EditProfileFragment extends CardListFragment {

    private CircleImageView userAvatar;

    /**
     * Request code that onActivityResult matches to recognise the picker's result.
     */
    private static final int SELECT_AVATAR = 0x03;
    /**
     * Picked image URI, then the token and the server file name from the token response;
     * avatarFile is what the final edit request sends.
     */
    private Uri avatarPath;
    private String avatarToken;
    private String avatarFile;

    public EditProfileFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment EditProfileFragment.
     */
    public static EditProfileFragment newInstance() {
        EditProfileFragment fragment = new EditProfileFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_edit_profile, null);

        userAvatar = (CircleImageView) v.findViewById(R.id.profile_avatar_edit);
        userAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setData(Uri.parse("file://" +
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)));
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                // The picked result returns to this fragment's onActivityResult with
                // SELECT_AVATAR.
                startActivityForResult(Intent.createChooser(intent, "Select Avatar"), SELECT_AVATAR);
            }
        });

        mListView = (CardListView) v.findViewById(R.id.card_list);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Loads more once scrolling stops with the last visible index within three rows of
                // the end. For example, with 20 cards and the last visible index at 18, 20 < 21
                // holds. hasMore is cleared first so repeated idle events do not trigger repeated
                // loads.
                if (scrollState == SCROLL_STATE_IDLE &&
                        mListView.getAdapter().getCount() < mVisibleLastIdx+3 && hasMore) {
                    hasMore = false;
                    loadMoreCardList();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Index of the last visible row, read by the idle check above.
                mVisibleLastIdx = firstVisibleItem + visibleItemCount -1;
            }
        });
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, which includes returning from the image picker.
        refreshCardList();
    }

    @Override
    public void refresh() {
        showRefreshProgress();
        refreshCardList();
    }

    @Override
    protected void refreshCardList() {
        CustomRequest request = ProfileApi.getEditProfile(getActivity(), new BaseApi.Listener() {
            @Override
            public void onResponse(JSONObject response) {
                // The cards are rebuilt first. Then, only when hosted by EditProfileActivity and
                // the response has additionalData, that object goes to the activity and its avatar
                // URL is shown.
                doRefresh(response);

                if (getActivity() instanceof EditProfileActivity && response.has("additionalData")) {
                    try {
                        JSONObject additionalData = response.getJSONObject("additionalData");
                        ((EditProfileActivity) getActivity()).dealWith(additionalData);
                        MatchaLoader.displayImage(additionalData.getString("avatar"),
                                userAvatar, MatchaDisplayOptions.avatars());

                    } catch (JSONException e) {
                        // A missing or malformed field is only logged; the cards are already
                        // refreshed at this point.
                        e.printStackTrace();
                    }
                }
            }
        });
        doRequest(request);
    }

    @Override
    protected void loadMoreCardList() {
    }

    @Override // get an upload token first, then upload the picked image, last update the avatar with avatarFile
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // Cancelled picks and other request codes are ignored.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == SELECT_AVATAR) {
                avatarPath = data.getData();
                CustomRequest request = MyApi.getUploadToken(getActivity(), new BaseApi.Listener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Gson gson = new Gson();
                        // Gson maps the token response's fields onto UploadAvatar, supplying the
                        // token and the file name used below.
                        MyApi.UploadAvatar uploadInfo = gson.fromJson(response.toString(), MyApi.UploadAvatar.class);
                        avatarToken = uploadInfo.getToken();
                        avatarFile = uploadInfo.getFile();
                        try {
                            AsyncHttpClient client = new AsyncHttpClient();
                            RequestParams params = new RequestParams();
                            params.put("token", avatarToken);
                            // The content URI is resolved to a file path. If that path is null,
                            // new File throws, and the catch below logs it and tells the user.
                            params.put("file", new File(getImagePath(avatarPath)));
                            // A File in RequestParams makes this a multipart upload to the image
                            // site, with the token sent alongside.
                            client.post(UriApi.getImageUploadSite() , params, new JsonHttpResponseHandler() {
                                @Override
                                public void onProgress(int bytesWritten, int totalSize) {
                                    Log.e("qiniu", "process");
                                    // The guard skips an unknown or zero total size, which would
                                    // otherwise divide by zero. For example, 512 of 2048 bytes
                                    // posts 100 * 512 / 2048 = 25.
                                    if (totalSize > 0) {
                                        EventBus.getDefault().post(new PostProgressEvent(100 * bytesWritten / totalSize));
                                    }
                                }

                                @Override
                                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                    Log.e("qiniu", "success");
                                    super.onSuccess(statusCode, headers, response);
                                    // Only the server file name from the token step is sent here,
                                    // not the image bytes.
                                    CustomRequest request = ActionApi.postContent(getActivity(),
                                                       UriApi.getEditAvatarUri(), null, avatarFile, new BaseApi.Listener() {
                                        @Override
                                        public void onResponse(JSONObject response) {
                                            try {
                                                // Only succ == 1 shows the success toast and reloads;
                                                // any other value or none shows the failure.
                                                if (response.optInt("succ") == 1) {
                                                    Toast.makeText(getActivity(), "头像更改成功~", Toast.LENGTH_SHORT).show();
                                                    // Reloading picks up the new avatar URL through
                                                    // additionalData.
                                                    refreshCardList();
                                                } else {
                                                    Toast.makeText(getActivity(), "头像更改失败", Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                            catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                    doRequest(request);
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                    Log.e("qiniu", "fail");
                                    // Upload failures are only logged, with no message to the
                                    // user.
                                    super.onFailure(statusCode, headers, responseString, throwable);
                                }
                            });
                        }
                        catch (Exception e) {
                            // Catches errors raised while building or starting the upload; network
                            // failures arrive through onFailure instead.
                            Log.e("qiniu", "exception");
                            e.printStackTrace();
                            Toast.makeText(getActivity(), "头像更改失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                doRequest(request);
            }
        }
    }

    public String getImagePath(Uri uri){
        // FileManager turns the picker's URI into a filesystem path for the upload body.
        return FileManager.getFilePathFromUri(getActivity(), uri);
    }
}
