// Stand-in for Plumillon's ChipView library (com.github.Plumillon:ChipView, JitPack), which no registry serves here:
// the adapter of a ChipView. It keeps the chips and their look and builds one view per chip; unlike the published
// version, notifyUpdate() is public, as the app calls it.
package com.plumillonforge.android.chipview;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ChipViewAdapter {
    private final ChipView mChipView;
    private final List<Chip> mChipList = new ArrayList<>();
    private int mChipLayoutRes;
    private int mBackgroundColor = 0xFFE0E0E0;
    private int mBackgroundColorSelected = 0xFF9E9E9E;

    ChipViewAdapter(ChipView chipView) {
        mChipView = chipView;
    }

    /** Rebuilds the chip views from the chips and the current layout, colours and selection. */
    public void notifyUpdate() {
        mChipView.refresh();
    }

    void setChipList(List<Chip> chipList) {
        mChipList.clear();
        mChipList.addAll(chipList);
    }

    List<Chip> getChipList() {
        return mChipList;
    }

    /** 0 gives the built-in chip; a layout must hold a TextView with the id android.R.id.text1. */
    void setChipLayoutRes(int layoutRes) {
        mChipLayoutRes = layoutRes;
    }

    void setBackgroundColorSelected(int color) {
        mBackgroundColorSelected = color;
    }

    View getView(ViewGroup parent, Chip chip, boolean selected) {
        Context context = parent.getContext();
        View view;
        TextView text;
        if (mChipLayoutRes != 0) {
            view = LayoutInflater.from(context).inflate(mChipLayoutRes, parent, false);
            text = view.findViewById(android.R.id.text1);
        } else {
            text = new TextView(context);
            text.setId(android.R.id.text1);
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            text.setTextColor(0xDE000000);
            text.setGravity(Gravity.CENTER);
            text.setSingleLine(true);
            text.setPadding(dp(context, 12), dp(context, 6), dp(context, 12), dp(context, 6));
            view = text;
        }
        text.setText(chip.getText());

        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(dp(context, 16));
        background.setColor(selected ? mBackgroundColorSelected : mBackgroundColor);
        view.setBackground(background);
        return view;
    }

    static int dp(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
