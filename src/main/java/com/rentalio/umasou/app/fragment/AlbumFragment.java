/*
 * Shows the phone's photos as a grid whose first cell opens the camera and whose other cells send
 * a chosen photo on to cropping, editing or back to the host activity. The constructor loads the
 * non-empty buckets and one flat list of all photos, with the Camera bucket first. AlbumAdapter
 * draws whatever list `items` holds. The album button opens an AlbumPopuwindow whose
 * BucketsAdapter lists an all-photos row and then each bucket. Picking a row replaces `items` and
 * refreshes the grid. Both adapters read the outer `buckets`, `items` and `currentBucket`, so
 * changing any of them needs a `notifyDataSetChanged` on the matching adapter.
 */
package com.rentalio.umasou.app.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.rentalio.umasou.app.R;
import com.rentalio.umasou.app.activity.EditActivity;
import com.rentalio.umasou.app.activity.ResizePictureActivity;
import com.rentalio.umasou.app.card.BaseMatchaCard;
import com.rentalio.umasou.app.config.Constants;
import com.rentalio.umasou.app.image.MatchaDisplayOptions;
import com.rentalio.umasou.app.image.MatchaLoader;
import com.rentalio.umasou.app.pojo.PhotoBucket;
import com.rentalio.umasou.app.pojo.PhotoItem;
import com.rentalio.umasou.app.util.AlbumHelper;
import com.rentalio.umasou.app.util.BitmapLoader;
import com.rentalio.umasou.app.util.Quicksort;

import it.gmariotti.cardslib.library.internal.Card;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class AlbumFragment extends ActionbarFragment {

    /**
     * Same as newInstance(int) with Constants.ALBUM_PICTURE as the mode.
     */
    public static AlbumFragment newInstance() {
        AlbumFragment inst = new AlbumFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", "选择相册");
        bundle.putInt("mode", Constants.ALBUM_PICTURE);
        inst.setArguments(bundle);
        return inst;
    }

    /**
     * The mode only matters when a photo is tapped. Constants.SESSION_PICTURE sends results
     * through the host activity; any other mode starts the crop or edit screens from this
     * fragment.
     */
    public static AlbumFragment newInstance(int mode) {
        AlbumFragment inst = new AlbumFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", "选择相册");
        bundle.putInt("mode", mode);
        inst.setArguments(bundle);
        return inst;
    }

    private GridView gridView;

    private int mode;

    private BaseAdapter adapter;

    private AlbumPopuwindow window;

    private Button button;

    private View view;

    /**
     * Passed as the `mediaType` extra to both the crop screen and the edit screen.
     */
    private final
    String mediaType = "shop";

    /**
     * Holds only buckets with a positive count. Popup row n maps to buckets.get(n - 1), because
     * row 0 is the all-photos entry.
     */
    private List<PhotoBucket> buckets;

    /**
     * The grid's current contents. Grid position p shows items.get(p - 1), since position 0 is the
     * camera cell.
     */
    private List<PhotoItem> items;

    /**
     * The all-photos list as built in the constructor. It keeps that object even after `items` is
     * reassigned, so the popup's first row always takes its cover and count from here.
     */
    private final List<PhotoItem> allItems;

    /**
     * Maps an image id to a thumbnail path. AlbumAdapter falls back to the full image when an id
     * has no entry or its file is missing.
     */
    private Map<String, String> thumbnail;

    /**
     * The selected popup row: 0 means all photos and n means buckets.get(n - 1). BucketsAdapter
     * uses it to place the check mark.
     */
    private int currentBucket = 0;

    public AlbumFragment() {
        super();
        // Filtering has to run before restorePhotoList so the flat list holds only photos from
        // buckets the popup can show.
        AlbumHelper helper = AlbumHelper.getInstance(getActivity());
        this.buckets = helper.buildBucketList(helper.buildBucketSet());
        this.buckets = filterNullBucket(buckets);
        this.thumbnail = helper.getThumbnail();
        this.items = restorePhotoList(buckets);
        this.allItems = items;
    }

    @Override
    protected List<Card> getCards() {
        // This fragment draws a grid instead of cards, so it supplies none.
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read here rather than in the constructor, because newInstance attaches the arguments
        // only after constructing the fragment.
        this.mode = getArguments().getInt("mode");
        view = inflater.inflate(R.layout.fragment_album, null);
        initMyActionBar(view);

        gridView = (GridView) view.findViewById(R.id.album_grid);
        adapter = new AlbumAdapter();
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Position 0 is the camera cell. The output file is named from the current time in
                // yyyyMMdd-HHmmss form plus ".jpg" and placed under Constants.IMAGE_SAVE. Its Uri
                // is kept in the shared Constants.POST.imageUri and passed as EXTRA_OUTPUT, and
                // the host activity receives the Constants.TAKE_PICTURE result.
                if (position == 0) {
                    Intent intent = new Intent(
                            MediaStore.ACTION_IMAGE_CAPTURE);
                    SimpleDateFormat sdf = new SimpleDateFormat(
                            "yyyyMMdd-HHmmss");
                    String fileName = sdf.format(new Date()) + ".jpg";
                    Constants.POST.imageUri = Uri.fromFile(new File(
                            Constants.IMAGE_SAVE, fileName));
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Constants.POST.imageUri);

                    AlbumFragment.this.getActivity().startActivityForResult(
                            intent, Constants.TAKE_PICTURE);
                } else {
                    PhotoItem photoItem = (PhotoItem) adapter.getItem(position);
                    Uri uri = Uri.parse("file://" + photoItem.getImagePath());

                    if (uri != null) {
                        // The small sampled decode serves two purposes: a null result means the
                        // file is not a readable image, which shows the toast, and otherwise its
                        // width and height choose between cropping and going on directly.
                        Bitmap bitmap = BitmapLoader.decodeSampledBitmapFromUri(
                                AlbumFragment.this.getActivity().getContentResolver(),
                                uri, 100, 100);

                        if (bitmap != null) {
                            // A photo that is not square goes to ResizePictureActivity for
                            // cropping; a square one skips that step.
                            if (bitmap.getHeight() != bitmap.getWidth()) {

                                Intent intent = new Intent(
                                        AlbumFragment.this.getActivity(),
                                        ResizePictureActivity.class);

                                intent.putExtra("mediaType", mediaType);
                                intent.putExtra("tag", Constants.POST.tags);
                                intent.putExtra("eventId", Constants.POST.eventId);
                                intent.putExtra("IMAGE_PATH", uri);
                                // In session mode the activity starts the crop screen, so the
                                // activity's own result handler receives Constants.CROP_PICTURE.
                                // Otherwise the fragment starts it and receives the result itself.
                                if (mode == Constants.SESSION_PICTURE) {
                                    intent.putExtra("intentType", 1);
                                    AlbumFragment.this.getActivity()
                                            .startActivityForResult(
                                                    intent,
                                                    Constants.CROP_PICTURE);
                                } else {
                                    startActivityForResult(
                                            intent,
                                            Constants.CROP_PICTURE);
                                }

                            } else {
                                // A square photo in session mode ends the picker at once: the Uri
                                // goes back under "reSized" with RESULT_OK and the host activity
                                // finishes.
                                if (mode == Constants.SESSION_PICTURE) {
                                    Intent data = new Intent();
                                    data.putExtra("reSized", uri);
                                    AlbumFragment.this.getActivity().setResult(
                                            Activity.RESULT_OK, data);
                                    AlbumFragment.this.getActivity().finish();
                                } else {
                                    Log.i("DemoLog", "------a");
                                    // In every other mode a square photo opens EditActivity, with
                                    // the same Uri as both IMAGE_PATH and origin and request code
                                    // 0.
                                    Intent intent = new Intent(
                                            AlbumFragment.this.getActivity(),
                                            EditActivity.class);
                                    intent.putExtra("IMAGE_PATH", uri);
                                    intent.putExtra("mediaType", mediaType);
                                    intent.putExtra("tag",
                                            Constants.POST.tags);
                                    intent.putExtra("eventId", Constants.POST.eventId);
                                    intent.putExtra("origin", uri);
                                    startActivityForResult(intent, 0);
                                }
                            }
                        } else {
                            Toast.makeText(AlbumFragment.this.getActivity(), "食色君不识字只认图片的喔", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });
        button = (Button) view.findViewById(R.id.select_album);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A new popup and bucket adapter are built on each tap. The window is kept in a
                // field so onKeyDown can close it.
                window = new AlbumPopuwindow(view);
                window.showWindow();
            }
        });
        return view;
    }


    /**
     * Puts the photos of any bucket named exactly "Camera" first, each bucket sorted with
     * PhotoDateComparetor, then the other buckets in list order, also sorted. For example,
     * [Screenshots(2), Camera(3)] gives the 3 camera photos followed by the 2 screenshots. Buckets
     * with a null name go in the second pass.
     */
    public List<PhotoItem> restorePhotoList(List<PhotoBucket> buckets) {
        List<PhotoItem> restore = new ArrayList<PhotoItem>();
        // Camera photos first, then the remaining buckets
        for (PhotoBucket bucket : buckets) {
            if (bucket.getBucketName() != null
                    && bucket.getBucketName().equals("Camera")) {
                for (PhotoItem item : Quicksort.sort(bucket.getImageList(), new PhotoItem.PhotoDateComparetor())) {
                    restore.add(item);
                }
            }
        }
        for (PhotoBucket bucket : buckets) {
            if (bucket.getBucketName() != null
                    && bucket.getBucketName().equals("Camera")) {
                continue;
            }
            for (PhotoItem item : Quicksort.sort(bucket.getImageList(), new PhotoItem.PhotoDateComparetor())) {
                restore.add(item);
            }
        }

        return restore;
    }

    /**
     * Returns a new list holding only buckets whose count is above zero; the input list is left as
     * it was. For example, counts [0, 4, 0] give a one-bucket list.
     */
    public List<PhotoBucket> filterNullBucket(List<PhotoBucket> buckets) {
        List<PhotoBucket> newlist = new ArrayList<PhotoBucket>();
        for (PhotoBucket bucket : buckets) {
            if (bucket.count > 0)
                newlist.add(bucket);
        }
        return newlist;
    }

    /**
     * Back closes the album popup while it shows. Otherwise it finishes the activity with a
     * custom transition.
     */
    public void onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // The null checks cover a back press before the album button has ever been tapped.
                if (window != null && window.getPopup() != null && window.getPopup().isShowing()) {
                    window.dismiss();
                } else {
                    getActivity().finish();
                    getActivity().overridePendingTransition(R.anim.in_fade,
                            R.anim.out_from_top);
                }
                break;
        }
    }

    /**
     * Builds and shows the bucket picker as a popup over the bottom part of the screen and reports
     * back through the outer fragment's fields.
     */
    class AlbumPopuwindow {
        protected PopupWindow popup;
        protected LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        protected View parent;

        public AlbumPopuwindow(View parent) {
            super();
            // The view is used only as the anchor for showAtLocation. The position on screen comes
            // from the gravity used there.
            this.parent = parent.findViewById(R.id.top_my_bar);
        }

        public PopupWindow getPopup() {
            return popup;
        }

        public PopupWindow showWindow() {
            View view = layoutInflater.inflate(R.layout.popuwindow_album, null);
            ListView listView = (ListView) view.findViewById(R.id.album_listview);
            BucketsAdapter bucketsAdapter = new BucketsAdapter();
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // Row 0 rebuilds the full list with restorePhotoList instead of reusing
                    // allItems. Other rows show the bucket's own image list, which is not sorted
                    // here.
                    currentBucket = position;
                    if (position == 0) {
                        items = restorePhotoList(buckets);
                        adapter.notifyDataSetChanged();
                        button.setText("所有照片");
                    } else {
                        PhotoBucket bucket = buckets.get(position - 1);
                        items = bucket.getImageList();
                        adapter.notifyDataSetChanged();
                        button.setText(buckets.get(position - 1)
                                .getBucketName());
                    }
                    dismiss();
                }
            });
            listView.setAdapter(bucketsAdapter);

            // The popup is two thirds of the device height, with the division done first. For
            // example, 1920 / 3 = 640, times 2 = 1280 px. Passing true makes it focusable, so it
            // takes the back key while open.
            popup = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
                    (BaseMatchaCard.getDeviceHeight(getActivity()) / 3) * 2, true);
            // PopupWindow on older Android versions closes on a touch outside it only when it has
            // a background, so an empty drawable is set.
            popup.setBackgroundDrawable(new BitmapDrawable());
            popup.setAnimationStyle(R.style.AnimationPopup);
            popup.showAtLocation(this.parent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

            return popup;

        }

        public void dismiss() {
            if (popup != null)
                popup.dismiss();
        }

        class BucketsAdapter extends BaseAdapter {

            private String[] array;

            public BucketsAdapter() {
                // One slot more than the bucket count, for the all-photos row at index 0. Only the
                // length is used, to size the list.
                array = new String[buckets.size() + 1];
                array[0] = "所有照片";
                for (int i = 0; i < buckets.size(); i++) {
                    String name = buckets.get(i).getBucketName();
                    array[i + 1] = name;
                }
            }

            @Override
            public int getCount() {
                return array.length;
            }

            @Override
            public Object getItem(int position) {
                // The click handler works from the position alone, so no item object is needed.
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder holder;
                if (convertView == null) {
                    holder = new ViewHolder();
                    convertView = layoutInflater.inflate(
                            R.layout.item_album, null);
                    holder.bucketimg = (ImageView) convertView.findViewById(R.id.bucket_img);
                    holder.bucketName = (TextView) convertView.findViewById(R.id.bucket_name);
                    holder.counts = (TextView) convertView.findViewById(R.id.bucket_count);
                    holder.selected = (ImageView) convertView.findViewById(R.id.bucket_select);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                // Row 0 takes its cover and count from allItems. Bucket rows use the first image
                // of the bucket and the bucket's `count` field.
                if (position == 0) {
                    if (allItems.size() > 0)
                        MatchaLoader.displayImage("file://"
                                        + allItems.get(0).getImagePath(),
                                holder.bucketimg, MatchaDisplayOptions.ablums());
                    holder.bucketName.setText("全部照片");
                    holder.counts.setText(allItems.size() + "张");
                } else {
                    PhotoBucket bucket = buckets.get(position - 1);
                    if (bucket.getImageList().size() > 0)
                        MatchaLoader.displayImage("file://"
                                        + bucket.getImageList().get(0).getImagePath(),
                                holder.bucketimg, MatchaDisplayOptions.ablums());
                    holder.bucketName.setText("" + bucket.getBucketName());
                    holder.counts.setText(bucket.count + "张");
                }

                // INVISIBLE rather than GONE keeps the space of the mark, so all rows line up.
                if (AlbumFragment.this.currentBucket == position) {
                    holder.selected.setVisibility(View.VISIBLE);
                } else {
                    holder.selected.setVisibility(View.INVISIBLE);
                }


                return convertView;
            }

            class ViewHolder {
                public ImageView bucketimg;
                public TextView bucketName;
                public TextView counts;
                public ImageView selected;
            }

        }
    }

    class AlbumAdapter extends BaseAdapter {

        /**
         * With an empty `items` list the grid still shows one cell, the camera button.
         */
        @Override
        public int getCount() {
            // first cell is the take-photo button
            return items.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            // Position 0 would index -1. The grid's click handler never asks for it.
            return items.get(position - 1);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each call makes a new square cell one third of the device width wide, so 1080 px
            // gives 360 × 360. Position 0 returns this fresh view with the camera icon. Other
            // positions load the photo into convertView when one is recycled, and otherwise into
            // this new view.
            ImageView view = new ImageView(getActivity());
            View result = view;
            AbsListView.LayoutParams param = new AbsListView.LayoutParams(
                    BaseMatchaCard.getDeviceWidth(getActivity()) / 3,
                    BaseMatchaCard.getDeviceWidth(getActivity()) / 3);
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            view.setLayoutParams(param);
            if (position == 0) {
                view.setImageDrawable(getActivity().getResources().getDrawable(
                        R.drawable.btn_takephoto));
            } else {
                if (convertView == null) {
                    convertView = view;
                }

                // Uses the thumbnail path when one is mapped for the image id, and otherwise the
                // full image path.
                String thumbnailuri = thumbnail.get(items.get(position - 1)
                        .getImageId());
                if (thumbnailuri == null) {
                    thumbnailuri = items.get(position - 1).getImagePath();
                }

                File thumf = new File(thumbnailuri);
                // Also falls back to the full image when the thumbnail path is not an existing
                // regular file.
                if (!(thumf.exists() && thumf.isFile())) {
                    thumbnailuri = items.get(position - 1).getImagePath();
                }
                MatchaLoader.displayImage("file://" + thumbnailuri,
                        (ImageView) convertView,
                        MatchaDisplayOptions.ablums());
                result = convertView;
            }

            return result;
        }

    }

}
