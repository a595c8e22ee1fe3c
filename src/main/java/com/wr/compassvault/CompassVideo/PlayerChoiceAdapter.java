package com.wr.compassvault.CompassVideo;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.wr.compassvault.R;

/**
 * Player choice rows with an icon. Row 0 is the built-in player, matching the index check in
 * PlayerChoiceListener.
 */
class PlayerChoiceAdapter extends ArrayAdapter<String> {

    final VideoClickListener clickListener;

    PlayerChoiceAdapter(VideoClickListener videoClickListener, Context context, int n, int n2, String[] stringArray) {
        super(context, n, n2, stringArray);
        this.clickListener = videoClickListener;
    }

    @Override
    public View getView(int n, View view, ViewGroup viewGroup) {
        View view2 = super.getView(n, view, viewGroup);
        TextView textView = view2.findViewById(android.R.id.text1);
        textView.setTextColor(Color.WHITE);

        if (n == 0) {
            textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_app_logoe, 0, 0, 0);
        } else {
            textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_videoch_icon, 0, 0, 0);
        }

        // 10 dp converted to pixels and rounded; density 3.0 gives 30.5, cast to 30 px.
        int n2 = (int) (clickListener.adapter.activity.getResources().getDisplayMetrics().density * 10.0f + 0.5f);
        textView.setCompoundDrawablePadding(n2);
        return view2;
    }

}
