/*
 * Shows a POI's dishes as a searchable, sectioned list and reports the dish name the user picks to
 * the hosting activity. newInstance packs the title and POI into the arguments bundle, and
 * onCreate reads them back. onCreateView connects the search text to the adapter's filter and list
 * clicks to the listener, and onResume puts the title on the action bar. The adapter keeps an
 * unchanged copy of the sections and a displayed list that each filter pass replaces. While a
 * query is non-empty, a first section holds the typed text itself, so it can be picked as a new
 * dish name.
 */
package com.rentalio.umasou.app.fragment;

import android.support.v7.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.SearchView;
import android.widget.TextView;

import com.rentalio.umasou.app.R;
import com.rentalio.umasou.app.pojo.Poi;
import com.rentalio.umasou.app.widget.PinnedHeaderListView;
import com.rentalio.umasou.app.widget.SectionedBaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment for searching and picking a dish of a POI.
 * Activities that contain this fragment must implement the
 * {@link com.rentalio.umasou.app.fragment.DishFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link com.rentalio.umasou.app.fragment.DishFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class DishFragment extends BaseFragment {
    // the fragment initialization parameters
    private static final String ARG_TITLE = "title";
    /**
     * Bundle keys written by newInstance and read back in onCreate.
     */
    private static final String ARG_POI = "poi";

    /**
     * Set in onAttach and cleared in onDetach; the item-click handler reports the picked name
     * through it.
     */
    private OnFragmentInteractionListener mListener;
    private String mTitle;
    /**
     * Stays null when no arguments were given; onCreateView then wires no adapter, so the list
     * stays empty.
     */
    private Poi.PoiData mPoi;
    private SearchView mSearchView;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param title action bar title.
     * @param poi POI whose dishes are listed.
     * @return A new instance of fragment DishFragment.
     */
    public static DishFragment newInstance(String title, Poi.PoiData poi) {
        // Values travel in the arguments bundle rather than in constructor parameters, because the
        // framework recreates fragments through the empty constructor and restores the arguments.
        DishFragment fragment = new DishFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        // putSerializable takes a Serializable, so PoiData must implement it for this call to
        // compile.
        args.putSerializable(ARG_POI, poi);
        fragment.setArguments(args);
        return fragment;
    }

    public DishFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, mTitle and mPoi stay null, and onResume then sets a null title.
        if (getArguments() != null) {
            mTitle = getArguments().getString(ARG_TITLE);
            mPoi = (Poi.PoiData) getArguments().getSerializable(ARG_POI);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_search, container, false);

        mSearchView = (SearchView) v.findViewById(R.id.search_content);
        mSearchView.setQueryHint("输入这道菜的名字");
        LocationFragment.customSearchViewStyle(mSearchView);

        PinnedHeaderListView lvDish = (PinnedHeaderListView) v.findViewById(R.id.search_suggestions);

        // A POI with at least one dish section puts the list first, so the keyboard is hidden. A
        // null POI or a null or empty dish list gives the search field focus and forces the
        // keyboard up for typing a new name.
        if (mPoi != null && mPoi.getDish() != null && mPoi.getDish().size() != 0) {
            mSearchView.clearFocus();
            InputMethodManager imm = (InputMethodManager)getActivity().
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            // The new view is not attached yet, so the window's token is used.
            imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        } else {
            mSearchView.setFocusable(true);
            mSearchView.setFocusableInTouchMode(true);
            mSearchView.requestFocus();
            InputMethodManager imm = (InputMethodManager)getActivity().
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mSearchView,
                    InputMethodManager.SHOW_FORCED);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                    InputMethodManager.HIDE_IMPLICIT_ONLY);
        }

        // Adapter, click handling and filtering exist only with a POI; with a null POI, typing
        // changes nothing in the list.
        if (mPoi != null) {
            final DishAdapter dishAdapter = new DishAdapter(getActivity(), mPoi);
            lvDish.setAdapter(dishAdapter);
            lvDish.setOnItemClickListener(new PinnedHeaderListView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int section, int position, long id) {
                    // Section and position are relative to the currently filtered list. During a
                    // query, section 0 is the typed-text entry, so tapping it reports the query
                    // itself as the dish name.
                    String dish = (String) dishAdapter.getItem(section, position);
                    mListener.onFragmentInteraction(dish);

                    // The keyboard is dismissed after a pick, using the search view's own token
                    // now that it is attached.
                    mSearchView.clearFocus();
                    InputMethodManager imm = (InputMethodManager)getActivity().
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mSearchView.getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }

                @Override
                public void onSectionClick(AdapterView<?> adapterView, View view, int i, long l) {

                }
            });
            lvDish.setTextFilterEnabled(true);
            mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Returning false leaves submit handling to SearchView; only text changes
                    // drive the list.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Each keystroke reruns the filter. Filter computes results off the UI thread
                    // and publishes them on it, and empty text restores every section.
                    dishAdapter.getFilter().filter(newText);
                    return false;
                }
            });
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cast requires the host to be an AppCompatActivity.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(mTitle);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host without the listener fails here at attach time, rather than later on the
            // first click.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to receive the selected dish name.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(String dishName);
    }

    /**
     * Each Poi.Dish is one section: its label is the header and its data strings are the rows.
     */
    class DishAdapter extends SectionedBaseAdapter implements Filterable {
        private LayoutInflater mLayoutInflater;
        private List<Poi.Dish> mDishList;
        private List<Poi.Dish> mOriginalValues;
        private DishAdapter.ListFilter mFilter;

        DishAdapter(Context context, Poi.PoiData poiData) {
            mLayoutInflater = (LayoutInflater) context.
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A null dish list is replaced on the passed POI object itself, so the copies below
            // and later readers see an empty list.
            if (poiData.getDish() == null) {
                poiData.setDish(new ArrayList<Poi.Dish>());
            }
            // Two separate lists hold the same Dish references: mDishList is swapped out by filter
            // results, while mOriginalValues is the source of every filter pass.
            mDishList = new ArrayList<>(poiData.getDish());
            mOriginalValues = new ArrayList<>(poiData.getDish());
        }

        @Override
        public Object getItem(int section, int position) {
            return mDishList.get(section).getData().get(position);
        }

        @Override
        public long getItemId(int section, int position) {
            // Every row reports id 0, so click ids carry no meaning; callers use section and
            // position instead.
            return 0;
        }

        @Override
        public int getSectionCount() {
            return mDishList.size();
        }

        @Override
        public int getCountForSection(int section) {
            return mDishList.get(section).getData().size();
        }

        @Override
        public View getItemView(int section, int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.listview_item_poi,
                        parent, false);
                viewHolder = new ViewHolder();
                viewHolder.poiName = (TextView) convertView.
                        findViewById(R.id.item_poi_name);
                viewHolder.poiDesc = (TextView) convertView.
                        findViewById(R.id.item_poi_desc);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.poiName.setText(mDishList.get(section).getData().get(position));
            // Rows in the create section show the label text as a second line; all other rows hide
            // that line.
            if ("创建并使用该菜名".equals(mDishList.get(section).getLabel())) {
                viewHolder.poiDesc.setVisibility(View.VISIBLE);
                viewHolder.poiDesc.setText("创建并使用该菜名");
            } else {
                viewHolder.poiDesc.setVisibility(View.GONE);
            }
            return convertView;
        }

        @Override
        public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
            HeaderViewHolder headerViewHolder;
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.listview_header_poi,
                        parent, false);
                headerViewHolder = new HeaderViewHolder();
                headerViewHolder.text = (TextView) convertView.
                        findViewById(R.id.item_poi_header);
                convertView.setTag(headerViewHolder);
            } else {
                headerViewHolder = (HeaderViewHolder) convertView.getTag();
            }
            // The create section's header is hidden, so its single row appears without a heading.
            String label = mDishList.get(section).getLabel();
            if ("创建并使用该菜名".equals(label)) {
                headerViewHolder.text.setVisibility(View.GONE);
            } else {
                headerViewHolder.text.setVisibility(View.VISIBLE);
                headerViewHolder.text.setText(label);
            }
            return convertView;
        }

        /* HeaderViewHolder wrap header view */
        class HeaderViewHolder {
            TextView text;
        }

        class ViewHolder {
            TextView poiName;
            TextView poiDesc;
        }

        @Override
        public Filter getFilter() {
            // One filter is created lazily and reused, so consecutive queries share its lock.
            if (mFilter == null) {
                mFilter = new DishAdapter.ListFilter();
            }
            return mFilter;
        }

        private class ListFilter extends Filter {
            /**
             * Guards copying mOriginalValues, so each pass works on its own snapshot list.
             */
            private final Object mLock = new Object();

            @Override
            protected FilterResults performFiltering(CharSequence prefix) {
                FilterResults results = new FilterResults();
                // A null or empty query returns a copy of all original sections unchanged.
                if (null == prefix || prefix.length() == 0) {
                    List<Poi.Dish> holder;
                    synchronized (mLock) {
                        holder = new ArrayList<>(mOriginalValues);
                    }
                    results.values = holder;
                    results.count = holder.size();
                } else {
                    List<Poi.Dish> list;
                    String prefixString = prefix.toString();
                    synchronized (mLock) {
                        list = new ArrayList<>(mOriginalValues);
                    }

                    // first section offers creating a dish with the typed name
                    List<Poi.Dish> dishList = new ArrayList<>();
                    // Built for every non-empty query, so this branch always yields at least one
                    // section, even when nothing matches.
                    Poi.Dish firstDish = new Poi.Dish();
                    firstDish.setLabel("创建并使用该菜名");
                    firstDish.setData(new ArrayList<String>());
                    firstDish.getData().add(prefixString);
                    dishList.add(firstDish);

                    for (int i = 0; i < list.size(); i++) {
                        // Matching names are appended to newDish's data, and the section is kept
                        // only if that list then has entries.
                        Poi.Dish newDish = new Poi.Dish(list.get(i));
                        List<String> dishes = list.get(i).getData();
                        for (int j = 0; j < dishes.size(); j++) {
                            String value = dishes.get(j);
                            // Case-insensitive substring match using the default locale. For
                            // example, the query "TON" lowercases to "ton" and matches "Tonkotsu"
                            // through "tonkotsu".
                            if (value.toLowerCase().contains(prefixString.toLowerCase())) {
                                newDish.getData().add(value);
                            }
                        }
                        if (newDish.getData().size() > 0) {
                            dishList.add(newDish);
                        }
                    }
                    results.values = dishList;
                    results.count = dishList.size();
                }
                return results;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // A count of 0 happens only for an empty query over an empty original list; that
                // case invalidates the list instead of refreshing it.
                mDishList = (List<Poi.Dish>) results.values;
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        }
    }
}
