/*
 * Shows a horizontal strip of photo filter previews for the hosting EditActivity and reports which
 * one the user picks. Creating the view starts GetFilterTask, which shows a progress dialog,
 * builds the filter holders from the activity's source bitmap on a background thread, and then
 * fills the list through FilterAdapter. The adapter draws each holder's bitmap rotated by the
 * activity's rotation and highlights the selected position. A tap moves the highlight and passes
 * the position and the holder's filter to the host through OnFragmentInteractionListener. The host
 * must be an EditActivity that implements that listener, or attaching or creating the view throws
 * a ClassCastException.
 */
package com.rentalio.umasou.app.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentalio.umasou.app.R;
import com.rentalio.umasou.app.activity.EditActivity;
import com.rentalio.umasou.app.filter.GPUImageCustomFilterHolder;
import com.rentalio.umasou.app.widget.HorizontalListView;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link com.rentalio.umasou.app.fragment.FilterFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link FilterFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FilterFragment extends BaseFragment {

    /**
     * Set in onAttach and cleared in onDetach; the list's click handler calls it, so it is only
     * valid while the fragment is attached.
     */
    private OnFragmentInteractionListener mListener;
    private HorizontalListView mListView;
    /**
     * Stays null until GetFilterTask finishes, so the click handler and scroll call only run once
     * it exists.
     */
    private FilterAdapter mFilterAdapter;
    // GetFilterTask's dialog, closed in onDetach if the fragment leaves while it shows.
    private ProgressDialog progressDialog;


    /**
     * An empty Bundle is still set, so getArguments() returns non-null in onCreate.
     */
    public static FilterFragment newInstance() {
        FilterFragment fragment = new FilterFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }
    public FilterFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_filter, container, false);
        // Kept in a field because the adapter is set later, in GetFilterTask.onPostExecute, not
        // here.
        mListView = (HorizontalListView) v.findViewById(R.id.filter_list);

        // A new task runs each time the view is built, so the holders are rebuilt after every view
        // recreation; the cast throws ClassCastException if the host is not an EditActivity.
        GetFilterTask getFilterTask = new GetFilterTask();
        getFilterTask.execute((EditActivity) getActivity());
        return v;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A failed cast is rethrown with the activity's name in the message, so a wrong host
            // fails at attach time instead of on the first tap.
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
        if (progressDialog != null) progressDialog.dismiss();
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * position is the index into the holder array built by GetFilterTask, and filter is that
         * holder's getFilter().
         */
        public void onFilterSelected(int position, GPUImageFilter filter);
    }


    /**
     * An inner class rather than a static one, so it can reach progressDialog, mListView,
     * mFilterAdapter and getActivity() of the fragment that started it.
     */
    class GetFilterTask extends AsyncTask<EditActivity, Void, GPUImageCustomFilterHolder[]> {

        @Override
        protected void onPreExecute() {

            // Runs on the UI thread before doInBackground, and stores the dialog in the field so
            // onDetach can close it.
            progressDialog = ProgressDialog.show(getActivity(), null, "正在加载");

        }

        @Override
        protected GPUImageCustomFilterHolder[] doInBackground(EditActivity... params) {
            // Only the first argument is used; execute is always given exactly one activity here.
            EditActivity editActivity = params[0];
            // The order of these fifteen labels fixes the positions (0 to 14) that the adapter
            // highlights, that are compared with the activity's getFilterSelected(), and that are
            // passed to onFilterSelected; each holder is built from the same source bitmap.
            return new GPUImageCustomFilterHolder[]{
                    new GPUImageCustomFilterHolder(editActivity, editActivity.getSourceBitmap(), "原片"),
                    new GPUImageCustomFilterHolder(editActivity, editActivity.getSourceBitmap(), "清爽"),
                    new GPUImageCustomFilterHolder(editActivity, editActivity.getSourceBitmap(), "炙烤"),
                    new GPUImageCustomFilterHolder(editActivity, editActivity.getSourceBitmap(), "鲜甜"),
                    new GPUImageCustomFilterHolder(editActivity, editActivity.getSourceBitmap(), "香浓"),
                    new GPUImageCustomFilterHolder(editActivity, editActivity.getSourceBitmap(), "甘醇"),
                    new GPUImageCustomFilterHolder(editActivity, editActivity.getSourceBitmap(), "暗黑"),
                    new GPUImageCustomFilterHolder(editActivity, editActivity.getSourceBitmap(), "沁心"),
                    new GPUImageCustomFilterHolder(editActivity, editActivity.getSourceBitmap(), "西柚"),
                    new GPUImageCustomFilterHolder(editActivity, editActivity.getSourceBitmap(), "和风"),
                    new GPUImageCustomFilterHolder(editActivity, editActivity.getSourceBitmap(), "摩卡"),
                    new GPUImageCustomFilterHolder(editActivity, editActivity.getSourceBitmap(), "焦糖"),
                    new GPUImageCustomFilterHolder(editActivity, editActivity.getSourceBitmap(), "戚风"),
                    new GPUImageCustomFilterHolder(editActivity, editActivity.getSourceBitmap(), "香煎"),
                    new GPUImageCustomFilterHolder(editActivity, editActivity.getSourceBitmap(), "五香"),

            };

        }

        @Override
        protected void onPostExecute(GPUImageCustomFilterHolder[] holders) {
            // Closed before the activity check, so the dialog does not stay open when the list can
            // no longer be built.
            progressDialog.cancel();
            // After a detach (e.g. the screen turned) there is no activity to build the list in.
            if (holders != null && getActivity() != null) {
                mFilterAdapter = new FilterAdapter(getActivity(), holders);
                mListView.setAdapter(mFilterAdapter);
                mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The highlight is redrawn before the host is told, so the strip already
                        // shows the new choice when onFilterSelected runs.
                        mFilterAdapter.setSelected(position);
                        mListener.onFilterSelected(position, mFilterAdapter.getItem(position).getFilter());
                    }
                });
                // The offset is the selected index times 160; with entry 4 selected the list is
                // scrolled to 640.
                mListView.scrollTo(mFilterAdapter.getSelected() * 160);
            }
        }
    }


    /**
     * Binds the holder array to rows, reading the starting rotation and selection from the hosting
     * EditActivity, so a rebuilt strip restores the earlier choice.
     */
    class FilterAdapter extends ArrayAdapter<GPUImageCustomFilterHolder> {

        private LayoutInflater mLayoutInflater;
        private int mRotateDegrees;
        private int mSelected;

        FilterAdapter(Context context, GPUImageCustomFilterHolder[] values) {
            super(context, R.layout.listview_item_filter, values);
            mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mRotateDegrees = ((EditActivity) getActivity()).getRotateDegrees();
            mSelected = ((EditActivity) getActivity()).getFilterSelected();
        }

        /**
         * Changes the rotation used for every thumbnail and redraws all visible rows.
         */
        public void setRotateDegrees(int rotateDegrees) {
            mRotateDegrees = rotateDegrees;
            notifyDataSetChanged();
        }

        /**
         * Redraws all rows, so the old entry loses its highlight and the new one gains it.
         */
        public void setSelected(int index) {
            mSelected = index;
            notifyDataSetChanged();
        }

        public int getSelected() {
            return mSelected;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            // Rows are inflated only when no recycled view is offered; the Holder in the tag saves
            // the findViewById lookups for reused rows.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.listview_item_filter, parent, false);
                holder = new Holder();
                holder.selector = (FrameLayout) convertView.findViewById(R.id.filter_selector);
                holder.thumbnail = (ImageView) convertView.findViewById(R.id.filter_thumbnail);
                holder.label = (TextView) convertView.findViewById(R.id.filter_label);

                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            GPUImageCustomFilterHolder filterHolder = getItem(position);
            holder.thumbnail.setImageBitmap(filterHolder.getBitmap());
            // Rotation is set on every bind, because a recycled row keeps the rotation of the item
            // it last showed.
            holder.thumbnail.setRotation(mRotateDegrees);
            holder.label.setText(filterHolder.getLabel());
            // Both branches set the selector state and the text colour, so a recycled row that was
            // highlighted does not keep its highlight.
            if (position == mSelected) {
                holder.selector.setSelected(true);
                holder.label.setTextColor(getResources().getColor(R.color.shise_red));
            } else {
                holder.selector.setSelected(false);
                holder.label.setTextColor(Color.WHITE);

            }

            return convertView;
        }


    }

    /**
     * Per-row cache of the three child views, stored as the row's tag.
     */
    private static class Holder {

        public FrameLayout selector;
        public ImageView thumbnail;
        public TextView label;
    }

}
