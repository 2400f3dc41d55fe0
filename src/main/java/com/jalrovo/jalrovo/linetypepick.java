/*
 * Handles a tap on a line-type entry in a popup list: it plays a short fade on the entry, closes
 * the Trolling screen's popup, shows the chosen text and stores the entry's numeric tag before
 * calling resetwheels with "LT".
 */
package com.jalrovo.jalrovo;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.TextView;

class linetypepick implements AdapterView.OnItemClickListener {

    @Override
    public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
        Trolling trolling = (Trolling) item.getContext();
        Animation animation = AnimationUtils.loadAnimation(item.getContext(),
                android.R.anim.fade_in);
        animation.setDuration(10);
        item.startAnimation(animation);
        trolling.popupWindowPTD.dismiss();

        String selectvalue = ((TextView) item).getText().toString();
        trolling.dislinetype.setText(selectvalue);

        // The entry's tag must hold an integer string, or parseInt throws.
        trolling.lineselected = Integer.parseInt(item.getTag().toString());
        trolling.resetwheels("LT");
    }
}
