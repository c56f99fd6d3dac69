/*
 * Gives each RecyclerView item an equal horizontal inset on both sides and leaves the top and
 * bottom untouched.
 */
package com.melnetor.gallery.widget;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SingleDecoration extends RecyclerView.ItemDecoration {

    private int space;

    public SingleDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view,
                               RecyclerView parent, RecyclerView.State state) {
        // Neighbouring items end up twice space apart. For example, space 8 puts 16 between items
        // but only 8 at each outer edge.
        outRect.right = space;
        outRect.left = space;
    }
}
