/*
 * Lets the user pick a place for a post from server-suggested points of interest grouped into
 * sections, or type in a new one. onCreateView sends the location given in newInstance to the
 * server and gets back post data: a media id, an upload token and the sections, which initList
 * shows in a pinned-header list. Typing in the search view runs the adapter's filter, which
 * rebuilds the shown sections from the full list and puts a "create this place" entry first.
 * Tapping an item hands it, with the media id and token, to the host activity through
 * OnFragmentInteractionListener. An item with no id first gets one from a shop/home dialog.
 */
package com.rentalio.umasou.app.fragment;

import android.support.v7.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rentalio.umasou.app.R;
import com.rentalio.umasou.app.api.BaseApi;
import com.rentalio.umasou.app.api.PostApi;
import com.rentalio.umasou.app.pojo.Poi;
import com.rentalio.umasou.app.pojo.PostData;
import com.rentalio.umasou.app.widget.PinnedHeaderListView;
import com.rentalio.umasou.app.widget.SectionedBaseAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class LocationFragment extends BaseFragment {

    private static final String ARG_TITLE = "title";
    private static final String ARG_LOCATION = "location";
    private static final String MEDIA_ID = "mediaID";
    private static final String UPLOAD_TOKEN = "uploadToken";
    private static final String POI_LIST = "poiList";

    private String mTitle;
    /**
     * The media id and upload token come from the server reply and survive recreation through
     * onSaveInstanceState. Both are passed unchanged to the listener with every picked place.
     */
    private String mMediaID;
    private String mUploadToken;

    private Location mLocation;

    private OnFragmentInteractionListener mListener;

    private SearchView mSearchView;

    private View mProgress;

    /**
     * Sections used each time the list is built. Starts null, and is set to a single placeholder
     * section while the request is pending or when the server returns none.
     */
    private List<Poi> mPoiList;

    /**
     * Cached child views of one item row, stored as the row's tag so that recycled rows skip
     * findViewById.
     */
    class ViewHolder {
        TextView poiName;
        TextView poiDesc;
    }

    class HeaderViewHolder {
        TextView text;
    }

    /**
     * The title goes to the action bar in onResume, and the location is sent with the post-data
     * request. Both are kept in the arguments bundle, so they come back when the fragment is
     * recreated.
     */
    public static LocationFragment newInstance(String title, Location location) {
        LocationFragment fragment = new LocationFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putParcelable(ARG_LOCATION, location);
        fragment.setArguments(args);
        return fragment;
    }

    public LocationFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mTitle = getArguments().getString(ARG_TITLE);
            mLocation = getArguments().getParcelable(ARG_LOCATION);
        }
        // Restored here, before onCreateView decides whether to ask the server again.
        if (savedInstanceState != null) {
            mMediaID = savedInstanceState.getString(MEDIA_ID);
            mUploadToken = savedInstanceState.getString(UPLOAD_TOKEN);
            // A Bundle cannot hold the list directly, so it is stored as Gson JSON, and the
            // TypeToken keeps the element type Poi on the way back. A list saved as null comes
            // back null, which makes onCreateView ask the server again.
            mPoiList = new Gson().fromJson(savedInstanceState.getString(POI_LIST), new TypeToken<List<Poi>>(){}.getType());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(MEDIA_ID, mMediaID);
        outState.putString(UPLOAD_TOKEN, mUploadToken);
        outState.putString(POI_LIST, new Gson().toJson(mPoiList));
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search, container, false);
        mSearchView = (SearchView) view.findViewById(R.id.search_content);
        customSearchViewStyle(mSearchView);
        mProgress = view.findViewById(R.id.progress_bar);

        final PinnedHeaderListView listView = (PinnedHeaderListView) view.findViewById(R.id.search_suggestions);

        // All three values are needed together: a restored instance that has every one of them
        // skips the network and reuses the saved sections. Otherwise the placeholder list is shown
        // at once, and the progress bar stays until the reply arrives.
        if (mMediaID == null || mUploadToken == null || mPoiList == null) {
            mPoiList = getEmptyPoiList();
            initList(listView);

            mProgress.setVisibility(View.VISIBLE);
            // The true flag and mLocation go to PostApi.getPostData. The listener runs only on a
            // successful reply.
            doRequest(PostApi.getPostData(getActivity(), true, mLocation, new BaseApi.Listener() {
                @Override
                public void onResponse(JSONObject response) {
                    PostData postData = new Gson().fromJson(response.toString(), PostData.class);
                    mProgress.setVisibility(View.GONE);

                    mMediaID = postData.getData().getId();
                    mUploadToken = postData.getData().getUploadToken();
                    mPoiList = postData.getData().getPoi();
                    // Rebuilding the list here replaces the placeholder adapter. An empty or
                    // missing poi array makes initList show the placeholder again and open the
                    // keyboard.
                    initList(listView);
                }
            }));
        } else {
            initList(listView);
        }

        return view;
    }

    /**
     * Builds one section with an empty label, so no header text is drawn, holding one item with a
     * fixed name and no id or distance. Because it has no id, tapping it opens the create dialog
     * like any other id-less item.
     */
    private List<Poi> getEmptyPoiList() {
        List<Poi> poiList = new ArrayList<>();
        Poi nearPoi = new Poi();
        nearPoi.setLabel("");
        nearPoi.setData(new ArrayList<Poi.PoiData>());
        Poi.PoiData nearPoiData = new Poi.PoiData();
        nearPoiData.setName("暂无附近信息");
        nearPoi.getData().add(nearPoiData);
        poiList.add(nearPoi);
        return poiList;
    }

    /**
     * Called once with the placeholder and again after the reply. Each call makes a new adapter
     * and binds the click and query listeners to it. Does nothing when the fragment has no
     * activity, as when a reply arrives after detach.
     */
    private void initList(final PinnedHeaderListView listView) {
        if(getActivity()!=null){
            // An empty list leaves nothing to choose from, so the search view gets focus and the
            // keyboard opens for typing a new place. A filled list hides the keyboard instead.
            if (mPoiList == null || mPoiList.size() == 0) {
                mSearchView.requestFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mSearchView, InputMethodManager.SHOW_IMPLICIT);

                mPoiList = getEmptyPoiList();
            } else {
                mSearchView.clearFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }

            final LocationAdapter locationAdapter = new LocationAdapter(getActivity(), mPoiList);
            listView.setAdapter(locationAdapter);
            listView.setOnItemClickListener(new PinnedHeaderListView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int section, int position, long id) {
                    // section and position index the adapter's current, possibly filtered,
                    // sections, so the item comes from what is on screen, not from the full list.
                    final Poi.PoiData poi = (Poi.PoiData) locationAdapter.getItem(section, position);
                    // An item with no id, such as the typed-in create entry or the placeholder, is
                    // a new place. The user classifies it, and the chosen key ("shop" for the
                    // first choice, "home" for the second) becomes its id before it is passed on.
                    if (TextUtils.isEmpty(poi.getId())) {
                        String[] items = {"这是一家店", "这是自己家"};
                        final String[] poiIds = {"shop", "home"};
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("新建地点\"" + poi.getName() +  "\"")
                            .setItems(items, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // which is the index of the tapped dialog entry, so items and
                                    // poiIds must keep the same length and order.
                                    poi.setId(poiIds[which]);
                                    mListener.onFragmentInteraction(poi, mMediaID, mUploadToken);
                                }
                            })
                            .create()
                            .show();
                    } else {
                        mListener.onFragmentInteraction(poi, mMediaID, mUploadToken);
                    }
                }

                @Override
                public void onSectionClick(AdapterView<?> adapterView, View view, int i, long l) {

                }
            });
            listView.setTextFilterEnabled(true);
            mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Returning false from both callbacks keeps the search view's default
                    // handling. Every change, including clearing the text, runs the filter again.
                    locationAdapter.getFilter().filter(newText);
                    return false;
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cast requires the host to be an AppCompatActivity. The home/up button is turned off
        // on this screen.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(mTitle);
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must implement the listener. The rethrown exception's message names the
            // activity and the interface it lacks.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to the detached activity.
        mListener = null;
    }

    /**
     * Holds two references: mPoiList is what the list draws and mOriginalValues is the full list
     * from the fragment. Both start as the same list object. Filtering only reassigns mPoiList,
     * while mOriginalValues is read and never reassigned.
     */
    class LocationAdapter extends SectionedBaseAdapter implements Filterable {
        private LayoutInflater mLayoutInflater;
        private ListFilter mFilter;

        private List<Poi> mPoiList;
        private List<Poi> mOriginalValues;

        LocationAdapter(Context context, List<Poi> poiList) {
            mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mPoiList = poiList;
            mOriginalValues = poiList;
        }

        @Override
        public Object getItem(int section, int position) {
            return mPoiList.get(section).getData().get(position);
        }

        @Override
        public long getItemId(int section, int position) {
            // Every item reports id 0, so ids cannot tell rows apart.
            return 0;
        }

        @Override
        public int getSectionCount() {
            return mPoiList.size();
        }

        @Override
        public int getCountForSection(int section) {
            return mPoiList.get(section).getData().size();
        }

        @Override
        public View getItemView(int section, int position, View view, ViewGroup parent) {
            ViewHolder holder;

            if (view == null) {
                view = mLayoutInflater.inflate(R.layout.listview_item_poi, parent, false);
                holder = new ViewHolder();
                holder.poiName = (TextView) view.findViewById(R.id.item_poi_name);
                holder.poiDesc = (TextView) view.findViewById(R.id.item_poi_desc);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // The name is trimmed only for display; the stored name is unchanged.
            holder.poiName.setText(mPoiList.get(section).getData().get(position).getName().trim());
            String distance = mPoiList.get(section).getData().get(position).getD();
            if (!TextUtils.isEmpty(distance)) {
                holder.poiDesc.setVisibility(View.VISIBLE);
                // The create marker set by the filter is shown as it is. Any other value is a
                // distance and gets the distance prefix, so " 120m " is shown as "距离 120m".
                holder.poiDesc.setText(("创建新地点".equals(distance.trim()) ? "" : "距离 ") + distance.trim());
            } else {
                holder.poiDesc.setVisibility(View.GONE);
            }

            return view;
        }

        @Override
        public View getSectionHeaderView(int section, View view, ViewGroup parent) {

            HeaderViewHolder headerViewHolder;
            if (view == null) {
                view = mLayoutInflater.inflate(R.layout.listview_header_poi, parent, false);
                headerViewHolder = new HeaderViewHolder();
                headerViewHolder.text = (TextView) view.findViewById(R.id.item_poi_header);
                view.setTag(headerViewHolder);
            } else {
                headerViewHolder = (HeaderViewHolder) view.getTag();
            }

            String label = mPoiList.get(section).getLabel();

            // Sections with an empty label, such as the placeholder and the create entry, hide the
            // header text, but the header view itself is still returned.
            if (TextUtils.isEmpty(label)) {
                headerViewHolder.text.setVisibility(View.GONE);
            } else {
                headerViewHolder.text.setVisibility(View.VISIBLE);
                headerViewHolder.text.setText(label);
            }

            return view;
        }

        @Override
        public Filter getFilter() {
            // Created once per adapter on first use and reused for every query.
            if (mFilter == null) {
                mFilter = new ListFilter();
            }
            return mFilter;
        }

        private class ListFilter extends Filter {
            /**
             * The lock only guards copying mOriginalValues: performFiltering runs on Filter's
             * worker thread, while publishResults runs on the UI thread.
             */
            private final Object mLock = new Object();
            @Override
            protected FilterResults performFiltering(CharSequence prefix) {
                FilterResults results = new FilterResults();

                // A null or empty query restores a copy of every original section.
                if (prefix == null || prefix.length() == 0) {
                    List<Poi> list;
                    synchronized (mLock) {
                        list = new ArrayList<>(mOriginalValues);
                    }
                    results.values = list;
                    results.count = list.size();
                } else {
                    String prefixString = prefix.toString();
                    final List<Poi> values;
                    synchronized (mLock) {
                        values = new ArrayList<>(mOriginalValues);
                    }

                    final List<Poi> newValues = new ArrayList<>();

                    // The typed text always becomes the first section: an unlabelled entry whose
                    // name is the query and whose d holds the create marker. So even with no
                    // matches there is one result, and the user can add the place.
                    Poi createPoi = new Poi();
                    createPoi.setLabel("");
                    createPoi.setData(new ArrayList<Poi.PoiData>());
                    Poi.PoiData poiData = new Poi.PoiData();
                    poiData.setName(prefixString);
                    poiData.setD("创建新地点");
                    createPoi.getData().add(poiData);
                    newValues.add(createPoi);

                    for (int i = 0; i < values.size(); i++) {
                        Poi nearPoi = new Poi(values.get(i));

                        List<Poi.PoiData> poiList = values.get(i).getData();
                        for (int j = 0; j < poiList.size(); j++) {
                            // Case-insensitive substring match on the name. Example: the query
                            // "ca" against items "Cafe" and "Park" appends only Cafe to that
                            // section's copy.
                            if (poiList.get(j).getName().toLowerCase().contains(prefixString.toLowerCase())) {
                                nearPoi.getData().add(poiList.get(j));
                            }
                        }

                        // A section copy is kept only if its data list is non-empty after the
                        // loop.
                        if (nearPoi.getData().size() > 0) {
                            newValues.add(nearPoi);
                        }
                    }

                    results.values = newValues;
                    results.count = newValues.size();
                }

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Swaps in the shown sections. count is the number of sections, which is at least
                // one for any non-empty query because of the create entry. Invalidation happens
                // only for an empty query over an empty original list.
                mPoiList = (List<Poi>) results.values;
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        }
    }

    /**
     * Restyles the framework SearchView by looking up its internal child views by resource name.
     * The magnifier icon loses its image and collapses to zero width, the plate background turns
     * transparent, and the edit frame fills the view with -10 px margins on both sides.
     */
    public static void customSearchViewStyle(SearchView searchView) {
        int searchImgId = searchView.getContext().getResources().getIdentifier("android:id/search_mag_icon", null, null);
        ImageView searchIcon = (ImageView) searchView.findViewById(searchImgId);
        searchIcon.setImageBitmap(null);
        searchIcon.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT));
        int searchPlateId = searchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
        LinearLayout searchPlate = (LinearLayout) searchView.findViewById(searchPlateId);
        searchPlate.setBackgroundColor(Color.TRANSPARENT);
        int searchBarId = searchView.getContext().getResources().getIdentifier("android:id/search_edit_frame", null, null);
        LinearLayout searchBar = (LinearLayout) searchView.findViewById(searchBarId);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        params.rightMargin = -10;
        params.leftMargin=-10;
        searchBar.setLayoutParams(params);
    }

    /**
     * Host callback for the picked place. mediaId and uploadToken are the values from the
     * post-data reply, and they are still null if it has not arrived.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Poi.PoiData mPoi, String mediaId, String uploadToken);
    }
}
