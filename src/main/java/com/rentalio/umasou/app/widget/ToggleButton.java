/*
 * A compound row inflated from the togglebutton layout, with an icon, a text, a title and an
 * on/off status. Status changes in two separate ways: create() installs a click handler that flips
 * status and calls the on or off listener. toggleStatus instead sets status from code and reports
 * it to the ToggleStatusCallback. Neither path calls the other's listeners.
 */
package com.rentalio.umasou.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentalio.umasou.app.R;

public class ToggleButton extends LinearLayout {
    private Context context;
    private TextView text;
    private ImageView icon;
    private TextView title;
    /**
     * Starts OFF, so the first click after create() turns it on and calls the on listener.
     */
    private boolean status = OFF;
    private View.OnClickListener offListener;
    private View.OnClickListener onListener;
    private ToggleStatusCallback callback;

    public static final boolean OFF = false;
    public static final boolean ON = true;


    public ToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        LayoutInflater.from(context).inflate(R.layout.togglebutton, this, true);

        icon = (ImageView) this.findViewById(R.id.toggle_icon);
        text = (TextView) this.findViewById(R.id.toggle_text);
        title = (TextView) this.findViewById(R.id.toggle_title);


    }

    /**
     * Forces the icon visible; setText does the same for the text, undoing an earlier
     * setTextVisiable(View.GONE).
     */
    public void setIcon(int iconResouce) {
        this.icon.setVisibility(View.VISIBLE);
        this.icon.setImageResource(iconResouce);
    }

    public void setText(String text) {
        this.text.setVisibility(View.VISIBLE);
        this.text.setText(text);
    }

    public void setTextVisiable(int visiable) {
        this.text.setVisibility(visiable);
    }

    public void setTitle(String text) {
        this.title.setText(text);
    }

    public void setTextColor(int color) {
        this.text.setTextColor(color);
    }

    public void setTitleColor(int color) {
        this.title.setTextColor(color);
    }

    public void setTitlePaddingLeft(int padding) {
        this.title.setPadding(padding, 0, 0, 0);
    }

    /** =================================Listener=============================================================*************/
    public void setOnListener(View.OnClickListener onListener) {
        this.onListener = onListener;
    }

    public void setOffListener(View.OnClickListener offListener) {
        this.offListener = offListener;
    }

    /**
     * setStatusCallback must be called first, since the callback is invoked without a check; the
     * status field already holds the new value when it runs.
     */
    public void toggleStatus(boolean on) {
        status = on;

        if (on) {
            callback.onOnStatus(this);
        } else {
            callback.onOffStatus(this);
        }
    }

    public void setStatusCallback(ToggleStatusCallback callback) {
        this.callback = callback;
    }

    /**
     * Call only after both setOnListener and setOffListener: if either is null at this point no
     * click handler is installed. The handler reads the listener fields on each click, so
     * replacing one afterwards still takes effect.
     */
    public void create() {
        if (this.onListener != null && this.offListener != null) {
            this.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Status flips before dispatch: a click while ON sets OFF and calls
                    // offListener.
                    status = !status;
                    if (status) {
                        onListener.onClick(v);
                    } else {
                        offListener.onClick(v);
                    }
                }
            });
        }
    }

    public static interface ToggleStatusCallback {
        public void onOnStatus(ToggleButton toggle);

        public void onOffStatus(ToggleButton toggle);
    }
}
