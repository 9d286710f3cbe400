// Stand-in for com.meetme.android.horizontallistview.HListView, a horizontal list the app uses
// beside HorizontalListView; it is that same list.
package com.meetme.android.horizontallistview;

import android.content.Context;
import android.util.AttributeSet;

public class HListView extends HorizontalListView {
    public HListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
