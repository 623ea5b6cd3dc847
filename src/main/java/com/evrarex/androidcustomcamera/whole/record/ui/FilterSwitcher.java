package com.evrarex.androidcustomcamera.whole.record.ui;

import android.view.MotionEvent;

import filter.FilterType;

/**
 * Moves through the FilterTypes on a horizontal swipe: to the next one leftwards, to the previous one
 * rightwards.
 */
public class FilterSwitcher {

    public interface OnFilterChangeListener {
        void onFilterChanged(FilterType filterType);
    }

    /** How far a finger must move sideways, in px, for a swipe. */
    private static final float MIN_SWIPE = 100;

    private OnFilterChangeListener listener;
    private FilterType filterType = FilterType.NONE;
    private float downX;
    private float downY;

    public void setOnFilterChangeListener(OnFilterChangeListener listener) {
        this.listener = listener;
    }

    public FilterType getFilterType() {
        return filterType;
    }

    public void handleTouch(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            float dx = event.getX() - downX;
            if (Math.abs(dx) < MIN_SWIPE || Math.abs(dx) < Math.abs(event.getY() - downY)) {
                return;
            }
            FilterType[] types = FilterType.values();
            int step = dx < 0 ? 1 : types.length - 1;
            filterType = types[(filterType.ordinal() + step) % types.length];
            if (listener != null) {
                listener.onFilterChanged(filterType);
            }
        }
    }
}
