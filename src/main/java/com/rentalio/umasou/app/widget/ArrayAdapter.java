/*
 * Adds no behaviour of its own: both constructors pass the row layout, the id of the text view
 * inside it, and the items (an array or a List) straight to android.widget.ArrayAdapter.
 */
package com.rentalio.umasou.app.widget;

import android.content.Context;

import java.util.List;

/**
 * The app's array adapter for the drop-down lists: one text view per row inside the row layout.
 */
public class ArrayAdapter<T> extends android.widget.ArrayAdapter<T> {

    public ArrayAdapter(Context context, int resource, int textViewResourceId, T[] objects) {
        super(context, resource, textViewResourceId, objects);
    }

    public ArrayAdapter(Context context, int resource, int textViewResourceId, List<T> objects) {
        super(context, resource, textViewResourceId, objects);
    }
}
