/*
 * Renders the rows of the "Play using" dialog that VideoClickListener builds as white text with a
 * leading icon set 10 dp from it, giving the first row one icon and every other row another.
 */
package com.wr.compassvault.CompassVideo;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.wr.compassvault.R;

class PlayerChoiceAdapter extends ArrayAdapter<String> {

    final VideoClickListener clickListener;

    PlayerChoiceAdapter(VideoClickListener videoClickListener, Context context, int resource, int textViewResourceId, String[] objects) {
        super(context, resource, textViewResourceId, objects);
        this.clickListener = videoClickListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // super.getView inflates or reuses the row and fills text1, so colour and icon are set
        // again on every call to restyle recycled rows.
        View view = super.getView(position, convertView, parent);
        TextView textView = view.findViewById(android.R.id.text1);
        textView.setTextColor(Color.WHITE);

        if (position == 0) {
            textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_app_logoe, 0, 0, 0);
        } else {
            textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_videoch_icon, 0, 0, 0);
        }

        // Converts 10 dp to whole pixels, rounding to nearest: at density 2.75 this is 27.5 + 0.5
        // = 28.0, cast to 28 px.
        int paddingPx = (int) (clickListener.adapter.activity.getResources().getDisplayMetrics().density * 10.0f + 0.5f);
        textView.setCompoundDrawablePadding(paddingPx);
        return view;
    }

}
