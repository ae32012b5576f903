/*
 * Builds a horizontal row of equal-width buttons inside the scroll view's first child and keeps at
 * most one of them selected. setSomeParam rebuilds the buttons and selects the given index, and
 * each tap selects its own button before calling back with its index.
 */
package com.dorlalia.boiler.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.dorlalia.boiler.R;

/**
 * A row of device buttons, screenNumber of them across the screen. Tapping one selects it and
 * tells the callback its index.
 */
public class SyncHorizontalScrollView extends HorizontalScrollView {
    /**
     * Empty until setSomeParam runs, so select does nothing before then.
     */
    private Button[] buttons = new Button[0];

    public SyncHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Fills the first child (a horizontal LinearLayout) with one button per name. The pager and
     * the two side views may be null; the buttons do not need them.
     */
    public void setSomeParam(ViewPager pager, View leftView, View rightView, String[] names,
            int screenNumber, Activity activity, final OnCallbackInterface callback, int index) {
        LinearLayout row = (LinearLayout) getChildAt(0);
        // Clears the old buttons, so repeated calls do not add buttons twice.
        row.removeAllViews();
        // Each button takes a fixed share of the screen width; for example, 1080 pixels over 3
        // gives 360 each, so more buttons than screenNumber scroll.
        int width = activity.getResources().getDisplayMetrics().widthPixels / screenNumber;
        buttons = new Button[names.length];
        for (int i = 0; i < names.length; i++) {
            final int position = i;
            Button button = new Button(activity);
            button.setText(names[i]);
            button.setTextColor(Color.WHITE);
            button.setBackgroundResource(R.drawable.button_square);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    select(position);
                    callback.callRefresh(position);
                }
            });
            row.addView(button, new LinearLayout.LayoutParams(width,
                    LinearLayout.LayoutParams.MATCH_PARENT));
            buttons[i] = button;
        }
        select(index);
    }

    private void select(int index) {
        for (int i = 0; i < buttons.length; i++) {
            // An index outside the array leaves every button unselected.
            buttons[i].setSelected(i == index);
        }
    }
}
