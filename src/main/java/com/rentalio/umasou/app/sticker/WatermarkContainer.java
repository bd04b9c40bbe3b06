/*
 * Builds a watermark overlay from a JSON list of stickers. setItems parses the list into typed
 * sticker objects, and create builds a RelativeLayout holding each sticker's view, raises text
 * views above the others and reports touches and label clicks through StickerCallback. The layout
 * fills its parent when a background sticker exists. Otherwise it first fills the parent with
 * r_position's margins and rules, then after the first layout shrinks to a box computed from each
 * child's Point tag plus its measured size. setItems and setR_position must come before create,
 * and r_position is needed only when there is no background.
 */
package com.rentalio.umasou.app.sticker;

import android.content.Context;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.rentalio.umasou.app.pojo.Position;
import com.rentalio.umasou.app.widget.VerticalTextLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WatermarkContainer {

    /**
     * onStickerCreated fires for each label before it is added, onStickerSelected on a label click
     * with the sticker type, and onStickerTouch on each ACTION_DOWN the container sees.
     */
    public interface StickerCallback {
        void onStickerCreated(View parent, String category);
        void onStickerSelected(View parent, String category);
        void onStickerTouch(MotionEvent event);
    }
    /**
     * Starts as an empty array so create works even if setItems was never called.
     */
    private BaseSticker[] items = new BaseSticker[0];
    private String name;
    private Position r_position;
    private String id;
    private RelativeLayout container;
    /**
     * Set to true by setItems when any entry is an img/bg sticker, and never set back to false.
     */
    private boolean ifBg = false;

    public boolean getIfBg() {
        return ifBg;
    }

    public WatermarkContainer(String id) {
        this.id = id;
    }

    /**
     * ifResize lets the layout listener resize only once; maxWidth and maxHeight hold the running
     * largest right and bottom edges, in px.
     */
    private boolean ifResize = false;
    private int maxWidth = 0;
    private int maxHeight = 0;
    int w = View.MeasureSpec.makeMeasureSpec(0,
            View.MeasureSpec.UNSPECIFIED);
    int h = View.MeasureSpec.makeMeasureSpec(0,
            View.MeasureSpec.UNSPECIFIED);

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public BaseSticker[] getItems() {
        return items;
    }

    /**
     * The array keeps one slot per JSON entry. An entry with an unrecognised category or type
     * stays null, and create skips it. A parse error leaves the slots filled so far (none when
     * the text is no array).
     */
    public void setItems(String items) {
        try {
            JSONArray array = new JSONArray(items);
            this.items = new BaseSticker[array.length()];
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                // For img entries the type picks ImageSticker or BgSticker; a label entry becomes
                // a LabelSticker whatever its type. A missing "category" or "type" key throws
                // JSONException and ends the loop.
                if (object.getString("category").equals("img")) {
                    if (object.getString("type").equals("sticker"))
                        this.items[i] = new Gson().fromJson(object.toString(), ImageSticker.class);
                    else if (object.getString("type").equals("bg")){
                        this.items[i] = new Gson().fromJson(object.toString(), BgSticker.class);
                        ifBg = true;
                    }
                } else if (object.getString("category").equals("label")) {
                    this.items[i] = new Gson().fromJson(object.toString(), LabelSticker.class);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public Position getR_position() {
        return r_position;
    }

    public void setR_position(Position r_position) {
        this.r_position = r_position;
    }

    public RelativeLayout create(final Context context, final StickerCallback callback) {
        // The container lets children such as labels get taps, but takes the gesture once the
        // finger moves far enough so that it can be dragged as a whole.
        container = new RelativeLayout(context) {
            private float mInitialMotionX;
            private float mInitialMotionY;
            private float mLastMotionX;
            private float mLastMotionY;

            boolean isBeingDragged = false;

            @Override
            public boolean onInterceptTouchEvent(MotionEvent ev) {
                /*
                 * This method JUST determines whether we want to intercept the motion.
                 * If we return true, onMotionEvent will be called and we do the actual
                 * scrolling there.
                 */
                final int action = ev.getAction();

                /*
                 * Shortcut the most recurring case: the user is in the dragging
                 * state and he is moving his finger.  We want to intercept this
                 * motion.
                 */
                if ((action == MotionEvent.ACTION_MOVE) && (isBeingDragged)) {
                    return true;
                }

                switch (action) {
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        /* Release the drag */
                        isBeingDragged = false;
                        return false;
                    case MotionEvent.ACTION_MOVE:
                        final float x = ev.getX();
                        final float y = ev.getY();
                        final float dx = x - mLastMotionX;
                        final float dy = y - mLastMotionY;
                        final float xDiff = Math.abs(dx);
                        final float yDiff = Math.abs(dy);

                        // The last position is updated only on ACTION_DOWN, so distance is
                        // measured from the down point in raw pixels. A down at (100,100) then a
                        // move to (103,105) gives yDiff 5, which starts the drag.
                        if (xDiff > 4 || yDiff > 4) {
                            isBeingDragged = true;

                        }
                        break;
                    case MotionEvent.ACTION_DOWN:
                        /* Remember location of down touch */
                        mLastMotionX = mInitialMotionX = ev.getX();
                        mLastMotionY = mInitialMotionY = ev.getY();
                        isBeingDragged = false;
                        // Runs on every down before any child sees it, so callback must be
                        // non-null.
                        callback.onStickerTouch(ev);
                        break;
                }

                /*
                 * The only time we want to intercept motion events is if we are in the
                 * drag mode.
                 */
                return isBeingDragged;
            }
        };
        for (final BaseSticker sticker : getItems()) {
            if (sticker == null) continue;
            if (sticker.getCategory().equals("img")) {
                if (sticker.getType().equals("bg")) {
                    View view = ((BgSticker) sticker).create(context, id);
                    view.bringToFront();
                    // Children draw in the order they are added, so later stickers cover earlier
                    // ones until the pass below.
                    container.addView(view);
                } else if (sticker.getType().equals("sticker")) {
                    container.addView(((ImageSticker) sticker).create(context, id));
                }
            } else if (sticker.getCategory().equals("label")) {
                // onStickerCreated runs before addView, so the label has no parent yet when the
                // callback gets it.
                View label = ((LabelSticker) sticker).create(context, id);
                label.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callback.onStickerSelected(v, sticker.getType());
                    }
                });
                callback.onStickerCreated(label, sticker.getType());
                container.addView(label);
            }
        }

        // 位置相关的View，放最前置
        for (int i = 0; i < container.getChildCount(); i++) {
            // bringToFront moves the child to the end and shifts later children down one slot, so
            // the child that slides into index i is not checked on this pass.
            View view = container.getChildAt(i);
            if (view instanceof TextView ||
                    view instanceof VerticalTextLayout) {
                view.bringToFront();
            }
        }

        RelativeLayout.LayoutParams params;
        // With a background the container just fills its parent, with no margins, rules or resize
        // listener.
        if (ifBg) {
            params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            // Without a background r_position must be set. The container fills its parent with
            // these margins and rules until the first layout pass swaps in a fixed size.
            params =
                    new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.setMargins(getR_position().getLeft(context), getR_position().getTop(context),
                    getR_position().getRight(context), getR_position().getBottom(context));
            if (getR_position().getCenter())
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            for (int rule : getR_position().addRules(context)) {
                params.addRule(rule);
            }
            ViewTreeObserver vto = container.getViewTreeObserver();
            // ifResize belongs to this object, so the body runs once, and a second create on the
            // same object gets no resize.
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (!ifResize) {
                        ifResize = true;
                        for (int i = 0; i < container.getChildCount(); i++) {
                            View view = container.getChildAt(i);
                            // Every child's tag must be a Point. Adding the measured size turns it
                            // into the child's far corner: a tag of (30,40) with a 100x20 view
                            // becomes (130,60), so the box is at least 130 by 60. The Point is
                            // changed in place.
                            Point point = (Point) view.getTag();
                            point.x += view.getMeasuredWidth();
                            point.y += view.getMeasuredHeight();
                            if (point.x > maxWidth)
                                maxWidth = point.x;
                            if (point.y > maxHeight)
                                maxHeight = point.y;
                        }
                        // With more than two children the width is scaled by 2.3, and the compound
                        // assignment truncates the product to an int.
                        if (container.getChildCount() > 2)
                            maxWidth *= 2.3;
                        // The new params use the computed width and height and repeat the margins
                        // and rules set earlier, since a new LayoutParams starts without them.
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(maxWidth, maxHeight);
                        params.setMargins(getR_position().getLeft(context), getR_position().getTop(context),
                                getR_position().getRight(context), getR_position().getBottom(context));
                        if (getR_position().getCenter())
                            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        for (int rule : getR_position().addRules(context)) {
                            params.addRule(rule);
                        }
                        container.setLayoutParams(params);
                        container.postInvalidate();
                    }
                }
            });
        }
        // In the no-background case these params last only until the first layout callback
        // replaces them.
        container.setLayoutParams(params);
        return container;
    }

}
