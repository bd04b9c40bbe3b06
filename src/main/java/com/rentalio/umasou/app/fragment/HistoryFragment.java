/*
 * Shows the saved history strings from shared preferences in a list, with a clean button and three
 * shortcut entries that open JumpActivity. Tapping a history row sends its string to the host
 * through ClickHistoryListener, but only if the host implements it. The list field is shared
 * between SimpleTextAdapter and the clean button, so clearing it empties the visible list at once.
 * When no history can be loaded, the parent ActionbarFragment's view is used instead and none of
 * these views are wired.
 */
package com.rentalio.umasou.app.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rentalio.umasou.app.R;
import com.rentalio.umasou.app.activity.JumpActivity;
import com.rentalio.umasou.app.util.SharePerferenceUtil;

import it.gmariotti.cardslib.library.internal.Card;

import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Activities that implement the
 * {@link com.rentalio.umasou.app.fragment.HistoryFragment.ClickHistoryListener} interface
 * are notified when a history entry is clicked.
 * Use the {@link HistoryFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class HistoryFragment extends ActionbarFragment {


    /**
     * Stays null when the host does not implement ClickHistoryListener, so row taps are then
     * ignored.
     */
    ClickHistoryListener mListener;
    /**
     * Holds the loaded history; SimpleTextAdapter reads it on every call and the clean button
     * clears it in place.
     */
    private List<String> list;

    public static HistoryFragment newInstance() {
        HistoryFragment fragment = new HistoryFragment();
        Bundle args = new Bundle();
        // The title is passed as an argument under the key "title" rather than set on a view here.
        args.putString("title", "历史记录");

        fragment.setArguments(args);
        return fragment;
    }


    public HistoryFragment() {
        // Required empty public constructor

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Unlike a strict listener contract, a host without the interface is allowed: the
            // exception is only printed and mListener keeps its previous value.
            mListener = (ClickHistoryListener) activity;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected List<Card> getCards() {
        // Returns null; the history screen is built from its own layout in onCreateView rather
        // than from cards.
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_history, null);
        final View clean = root.findViewById(R.id.clean_all_history);
        initMyActionBar(root);
        list = SharePerferenceUtil.getHistory(getActivity());

        // A null history switches to the parent's view, so the adapter, clean button and shortcuts
        // are only set up when a list exists.
        if (list != null) {

            final SimpleTextAdapter adapter = new SimpleTextAdapter();

            clean.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The stored history is removed first, then the in-memory list is cleared so
                    // getCount() returns 0, and notifyDataSetChanged makes the ListView drop its
                    // rows.
                    SharePerferenceUtil.cleanHistory(getActivity());
                    list.clear();
                    adapter.notifyDataSetChanged();
                }
            });

            ListView historyList = (ListView) root.findViewById(R.id.history_list);
            historyList.setAdapter(adapter);
            historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (mListener != null) {
                        // The cast is needed because getItem returns Object; the item is the
                        // history string at that position.
                        mListener.onClickHistory((String) adapter.getItem(position));
                    }
                }
            });

            initfixView(root);
        } else {
            root = super.onCreateView(inflater, container, savedInstanceState);
        }
        return root;
    }

    /**
     * Sets the current-city text and gives each of the three shortcut views a click handler that
     * opens JumpActivity with its own "title" extra.
     */
    public void initfixView(View root) {
        TextView tv = (TextView) root.findViewById(R.id.current_city);
        String city = SharePerferenceUtil.getCurrentCity(getActivity());
        // A missing city from preferences is joined as text after the label prefix.
        tv.setText("当前城市:" + city);
        View tc = root.findViewById(R.id.top_1);
        tc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getActivity(), "onClick", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(getActivity(), JumpActivity.class);
                intent.putExtra("title", "同城热门");
                getActivity().startActivity(intent);

            }
        });
        View fj = root.findViewById(R.id.top_2);
        fj.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getActivity(), "onClick", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(getActivity(), JumpActivity.class);
                intent.putExtra("title", "附近餐厅");

                getActivity().startActivity(intent);
            }
        });

        View zx = root.findViewById(R.id.top_3);
        zx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getActivity(), "onClick", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(getActivity(), JumpActivity.class);
                intent.putExtra("title", "最新分享");
                getActivity().startActivity(intent);

            }
        });

    }


    class SimpleTextAdapter extends BaseAdapter {


        @Override
        public int getCount() {
            // Reads the shared list each time, so it reports 0 right after the clean button clears
            // it.
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // All rows report the same id, 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A new row is inflated on every call; convertView is not reused.
            View root = LayoutInflater.from(getActivity()).inflate(R.layout.listview_item_text, null);
            TextView tx = (TextView) root.findViewById(R.id.text);
            tx.setText(list.get(position));
            return root;
        }
    }

    /**
     * Optional host callback that receives the clicked history string.
     */
    public interface ClickHistoryListener {
        public void onClickHistory(String s);
    }
}
