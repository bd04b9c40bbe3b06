/*
 * Loads the watermark sets found in external storage on a background thread and shows them in two
 * horizontal lists: set titles above, and the watermarks of the chosen set below. The thread
 * builds a map from set title to thumbnail list and posts it to a main-thread Handler, which fills
 * the set list and clicks the set that EditActivity remembers. Clicking a set rebuilds the
 * watermark list and clicks its remembered item. Clicking a watermark either opens the store or
 * reports the choice to the host. A "newWatermark" broadcast repeats the whole load.
 */
package com.rentalio.umasou.app.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.rentalio.umasou.app.R;
import com.rentalio.umasou.app.activity.EditActivity;
import com.rentalio.umasou.app.activity.WaterMarkStoreActivity;
import com.rentalio.umasou.app.api.WaterMarkApi;
import com.rentalio.umasou.app.config.WaterMark;
import com.rentalio.umasou.app.widget.HorizontalListView;
import com.rentalio.umasou.app.widget.TagAdapter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The host must be an EditActivity that implements OnFragmentInteractionListener; onCreateView
 * finds both lists before the load starts, so the Handler always has views to fill.
 */
public class WatermarkFragment extends BaseFragment {
    private OnFragmentInteractionListener mListener;

    /**
     * Keys are set titles, with "热门" for the hot set, and each value keeps its config order; only
     * a non-empty load replaces the map.
     */
    private Map<String, List<WatermarkThumbnail>> watermarkSets;
    private HorizontalListView mListView;
    private HorizontalListView mSetListView;
    private WatermarkAdapter mWatermarkAdapter;
    private TagAdapter mSetAdapter;
    private ProgressDialog progressDialog;
    private NewWaterMarkReceiver receiver;
    /**
     * Built without a Looper, so it runs on the thread that created the fragment and receives the
     * map from the loading thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The only sender is startLoadTask, which always puts this map type in obj.
            Map<String, List<WatermarkThumbnail>> watermarkSet =  (Map<String, List<WatermarkThumbnail>>)msg.obj;
            // A fragment that left (its dialog closed in onDetach) has nothing to show it in.
            if (getActivity() == null) return;
            progressDialog.cancel();

            // An empty result hides both lists and keeps the previous watermarkSets.
            if (watermarkSet==null || watermarkSet.size()==0) {
                mSetListView.setVisibility(View.GONE);
                mListView.setVisibility(View.GONE);
            } else {
                watermarkSets = watermarkSet;
                ArrayList<String> watermarkNameList = new ArrayList<String>(watermarkSets.keySet());
                // Titles come in reverse load order and reorder then moves "热门" to the front:
                // loaded [A, 热门, B] reverses to [B, 热门, A] and becomes [热门, B, A].
                Collections.reverse(watermarkNameList);
                mSetAdapter = new TagAdapter(getActivity(), reorder(watermarkNameList));
                mSetListView.setAdapter(mSetAdapter);
                mSetListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, final View view, final int position, final long id) {
                // The selection is set first because the item listener below reads
                // mSetAdapter.getSelected() to detect the store entry.
                mSetAdapter.setSelected(position);
                        mWatermarkAdapter = new WatermarkAdapter(getActivity(), watermarkSets.get(mSetAdapter.getItem(position)));
                        mListView.setAdapter(mWatermarkAdapter);
                        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // The first item of the first set opens the watermark store
                                if (mSetAdapter.getSelected() ==0 && position==0) {
                                    WaterMark.noNew(getActivity());
                                    startActivity(new Intent(getActivity(), WaterMarkStoreActivity.class));
                                } else {
                                    mWatermarkAdapter.setSelected(position);
                                    // Reports the set index, the position in that set and the
                                    // item's id, html and layout; html is null for V2 sets.
                                    mListener.onWatermarkSelected(
                                            mSetAdapter.getSelected(),
                                            position,
                                            mWatermarkAdapter.getItem(position).getId(),
                                            mWatermarkAdapter.getItem(position).getHtml(),
                                            mWatermarkAdapter.getItem(position).getLayout());
                                }
                            }
                        });
                        // The remembered item only applies when the clicked set is the remembered
                        // set, so any other set starts from item 0.
                        int selectItem = ((EditActivity)getActivity()).getWatermarkItemSelected();
                        if (position != ((EditActivity) getActivity()).getWatermarkSetSelected())
                            selectItem = 0;
                        // Scroll offset grows by 160 per item, e.g. item 3 scrolls to 480.
                        mListView.scrollTo(selectItem * 160);
                        // Item 0 of set 0 is the store entry, so the automatic click moves to item
                        // 1 to avoid opening the store; a set without that item gets no click.
                        if (selectItem==0 && position==0)
                            selectItem = 1;
                        // The count check keeps the click inside the list, e.g. a hot set holding
                        // only its store entry has count 1, so selectItem 1 gets no click.
                        if (selectItem < mWatermarkAdapter.getCount())
                            mListView.performItemClick(mListView, selectItem, mWatermarkAdapter.getItemId(selectItem));
                    }
                });
                // The programmatic click runs the listener above, which fills the watermark list
                // for the remembered set; the set list scrolls by 120 per set, e.g. set 2 goes to
                // 240.
                int selectedSet = ((EditActivity)getActivity()).getWatermarkSetSelected();
                mSetListView.scrollTo(selectedSet * 120);
                mSetListView.performItemClick(mSetListView, selectedSet, mSetAdapter.getItemId(selectedSet));
            }

        }
    };

    public static WatermarkFragment newInstance() {
        // The arguments bundle stays empty; nothing is read from it.
        WatermarkFragment fragment = new WatermarkFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public WatermarkFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
        // Each broadcast with this action triggers a new load; the receiver stays registered on
        // the activity until onDestroy.
        IntentFilter filter = new IntentFilter("newWatermark");
        receiver = new NewWaterMarkReceiver();
        getActivity().registerReceiver(receiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_watermark, container, false);

        mListView = (HorizontalListView) view.findViewById(R.id.watermark_list);
        mSetListView = (HorizontalListView) view.findViewById(R.id.list_watermark_set);
        startLoadTask();
        return view;
    }

    public void startLoadTask() {
        // Each call shows a new dialog and stores it in the field, which the Handler cancels when
        // the result arrives.
        progressDialog = ProgressDialog.show(getActivity(), null, "正在加载");
        // The thread may outlive the fragment's attachment, so it keeps the application context.
        final Context context = getActivity().getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // LinkedHashMap keeps the directory listing order, which the Handler later
                // reverses.
                Map<String, List<WatermarkThumbnail>> watermarkSet = new LinkedHashMap<String, List<WatermarkThumbnail>>();
                File wmdir = new File(WaterMark.getExternalConfigPath(context));
                String[] subDirs = wmdir.list();
                // File.list returns null when the path is not a readable directory, which then
                // gives an empty map.
                if (subDirs == null) subDirs = new String[0];
                for (String subDir:subDirs) {
                    // Takes the name up to the first dot, e.g. "a.b.c" gives "a". An entry with no
                    // dot is no config and is skipped.
                    if (subDir.indexOf(".") < 0) continue;
                    String waterMark = subDir.substring(0, subDir.indexOf("."));

                    // An entry whose config cannot be read is skipped.
                    WaterMarkApi.WaterMarkConfig config = WaterMark.getConfig(context,waterMark, WaterMark.getExternalConfigPath(context));
                    if (config == null) continue;
                    boolean hasV2 = config.getInfo().getV2();
                    File resourceDir = new File(WaterMark.getExternalResourcePath(context, waterMark));
                    String dirPath = resourceDir.getAbsolutePath() + "/"+ waterMark + "/";
                    // Sets without V2 reread their config from this fixed path, while icons still
                    // come from dirPath; one missing there is skipped too.
                    if (!hasV2) config = WaterMark.getConfig(context, waterMark, "mnt/sdcard/shise/.nomedia/wm/config");
                    if (config == null) continue;
                    WaterMarkApi.WaterMarkConfig.WaterMarkItem[] data = config.getData();
                    List<WatermarkThumbnail> watermarkList = new ArrayList<WatermarkThumbnail>();
                    WatermarkThumbnail thumbnail;
                    int dataLength = data.length;
                    // Only the set whose config id is "hot" gets this leading store entry. Its
                    // empty icon uri makes getView draw the shop icon, and since reorder puts this
                    // set first, the entry sits at set 0, item 0.
                    if (config.getId().equals("hot")) {
                        watermarkList.add(new WatermarkThumbnail(new IdInfo("watermarkStore", "hot"), "", "", ""));
                    }
                    for (int i = 0; i < dataLength; i++) {
                        WaterMarkApi.WaterMarkConfig.WaterMarkItem item = data[i];
                        thumbnail = new WatermarkThumbnail(new IdInfo(item.getId(), waterMark)
                                ,"file://" +dirPath + item.getIcon(),
                                hasV2 ? null: "file://" + dirPath  + item.getHtml(), item.getLayout());
                        watermarkList.add(thumbnail);
                    }
                    // The hot set goes under "热门", the title reorder puts first, whatever its title.
                    watermarkSet.put(config.getId().equals("hot") ? "热门" : config.getInfo().getTitle(), watermarkList);
                }
                Message msg = new Message();
                msg.obj = watermarkSet;
                // Sends the map to the main-thread Handler, which shows it or hides the lists when
                // it is empty.
                mHandler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * Always returns "热门" first, then the other titles in their given order with any "热门" copies
     * removed.
     */
    private List<String> reorder(List<String> origin) {
        List<String> result = new ArrayList<String>();
        result.add("热门");
        for (String s : origin) {
            if (!s.equals("热门"))
                result.add(s);
        }
        return result;
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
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
        // Dismissing here keeps the dialog from outliving the activity; the Handler then returns
        // early once getActivity() is null.
        if (progressDialog != null) progressDialog.dismiss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, on the same activity.
        getActivity().unregisterReceiver(receiver);
    }

    public interface OnFragmentInteractionListener {
        /**
         * setIndex refers to the reordered title list, with "热门" at 0.
         */
        public void onWatermarkSelected(int setIndex, int position, IdInfo id, String html, String layout);
    }


    /**
     * watermark holds the icon uri, which is empty for the store entry; html is null for V2 sets.
     */
    public static class WatermarkThumbnail {
        private IdInfo id;
        private String watermark;
        private String html;
        private String layout;


        public WatermarkThumbnail(IdInfo id, String watermark, String html, String layout) {
            this.id = id;
            this.watermark = watermark;
            this.html = html;
            this.layout = layout;
        }

        public IdInfo getId() {
            return id;
        }

        public String getWatermark() {
            return watermark;
        }

        public String getHtml() {
            return html;
        }

        public String getLayout() {
            return layout;
        }
    }

    /**
     * For thumbnails built from configs, parentId is the config file name up to its first dot; for
     * the store entry both fields are fixed strings.
     */
    public static class IdInfo {
        //水印ID
        public String id;
        //所在水印集ID
        public String parentId;

        public IdInfo(String id, String parentId) {
            this.id = id;
            this.parentId = parentId;
        }
    }

    /**
     * Every row shows the same source bitmap from EditActivity under its own watermark icon, and
     * only the row at mSelected is marked selected.
     */
    class WatermarkAdapter extends ArrayAdapter<WatermarkThumbnail> {
        private static final int layout = R.layout.listview_item_watermark;
        private LayoutInflater mLayoutInflater;
        private Bitmap mBitmap;
        private int mSelected;
        private int mRotateDegrees;

        WatermarkAdapter(Context context, List<WatermarkThumbnail> objects) {
            super(context, layout, objects);
            mLayoutInflater = LayoutInflater.from(context);
            mBitmap = ((EditActivity)getActivity()).getSourceBitmap();
            // The initial selection is EditActivity's remembered item, whichever set this adapter
            // shows.
            mSelected = ((EditActivity)getActivity()).getWatermarkItemSelected();
            mRotateDegrees =((EditActivity)getActivity()).getRotateDegrees();

        }

        /**
         * Rotates every row's thumbnail by redrawing the whole list.
         */
        public void setRotateDegrees(int degrees) {
            mRotateDegrees = degrees;
            notifyDataSetChanged();
        }

        public void setSelected(int i) {
            mSelected = i;
            notifyDataSetChanged();
        }

        public int getSelected() {
            return mSelected;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            // Rows are inflated only when none is recycled, and the Holder on the tag avoids
            // repeated findViewById.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(layout, parent, false);
                holder = new Holder();
                holder.thumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
                holder.watermark = (ImageView) convertView.findViewById(R.id.watermark);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            if (mBitmap!=null) {

                holder.thumbnail.setImageBitmap(mBitmap);
                // Only the thumbnail view rotates; the watermark overlay stays upright.
                holder.thumbnail.setRotation(mRotateDegrees);
            }
            String watermarkuri = getItem(position).getWatermark();
            // A non-empty uri is loaded asynchronously by ImageLoader; an empty one marks the
            // store entry, which shows the shop icon or its "new" variant.
            if (!TextUtils.isEmpty(watermarkuri)) {
                ImageLoader.getInstance().displayImage(watermarkuri, holder.watermark, DisplayImageOptions.createSimple());
            } else {
                holder.watermark.setImageResource(WaterMark.hasNew(getContext()) ? R.drawable.ic_watermark_shop_new : R.drawable.ic_watermark_shop);
            }

            // Recycled rows get their selected state reset here, so a reused view never carries an
            // old selection.
            if (position == mSelected) {
                convertView.setSelected(true);
            } else {
                convertView.setSelected(false);
            }
            return convertView;
        }
    }
    /**
     * Caches the thumbnail and overlay views of one row.
     */
    private static class Holder {
        public ImageView thumbnail;
        public ImageView watermark;
    }

    class NewWaterMarkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reloads everything, showing a new dialog and replacing both adapters once the result
            // arrives.
            startLoadTask();
        }
    }
}
