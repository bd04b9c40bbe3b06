/*
 * Slider panel that reports each effect change to its host activity and records it in a shared
 * map. newInstance stores the map in the arguments, onCreate takes it back out or starts empty,
 * and onCreateView binds each slider to its effect index with a default. The host must implement
 * OnFragmentInteractionListener and is reached only between attach and detach.
 */
package com.rentalio.umasou.app.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.rentalio.umasou.app.R;

import java.util.Hashtable;

/**
 * The editor's effect panel: brightness (0), colour temperature (1) and vignette (2) sliders,
 * 0..100 each. The map holds the slider values (effect -> progress) and is kept up to date, so the
 * host passes the same map again to reopen the panel where it was left.
 */
public class EffectFragment extends BaseFragment {

    private static final String ARG_MAP = "map";

    private OnFragmentInteractionListener mListener;
    private Hashtable<Integer, Integer> mMap;

    /**
     * The map travels as a Serializable in the arguments, so it is also restored with the
     * fragment.
     */
    public static EffectFragment newInstance(Hashtable<Integer, Integer> map) {
        EffectFragment fragment = new EffectFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_MAP, map);
        fragment.setArguments(args);
        return fragment;
    }

    public EffectFragment() {
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mMap = (Hashtable<Integer, Integer>) getArguments().getSerializable(ARG_MAP);
        }
        // No arguments or no map gives an empty map, so every slider starts at its default.
        if (mMap == null) {
            mMap = new Hashtable<Integer, Integer>();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_effect, container, false);
        // Defaults: brightness and temperature start mid-scale at 50, vignette at 0.
        bind((SeekBar) view.findViewById(R.id.effect_brightness), 0, 50);
        bind((SeekBar) view.findViewById(R.id.effect_temperature), 1, 50);
        bind((SeekBar) view.findViewById(R.id.effect_vignette), 2, 0);
        return view;
    }

    private void bind(SeekBar seekBar, final int effect, int defaultValue) {
        // A stored value wins over the default; a map of {2: 30} opens vignette at 30 and the
        // others at 50.
        Integer value = mMap.get(effect);
        seekBar.setMax(100);
        seekBar.setProgress(value != null ? value : defaultValue);
        // set after the initial progress, so only changes reach the listener
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every change, from the user or from code, is stored before the host hears of it,
                // so the map matches what was reported.
                mMap.put(effect, progress);
                if (mListener != null) {
                    mListener.onEffectSelected(progress, effect);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            // A host without the listener fails at attach with this message rather than later on
            // the first slider move.
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Changes after detach are still stored in the map but reported to no one.
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        public void onEffectSelected(int progress, int effect);
    }
}
