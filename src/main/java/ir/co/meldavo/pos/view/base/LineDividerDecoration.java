/*
 * Draws the line_divider drawable as a horizontal line under every visible RecyclerView row,
 * spanning the list's width inside its left and right padding.
 */
package ir.co.meldavo.pos.view.base;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import ir.co.meldavo.pos.d300.R;

public class LineDividerDecoration extends RecyclerView.ItemDecoration {

    private Drawable divider;

    public LineDividerDecoration(Context context) {
        // The drawable is loaded once here and reused for every row in each draw pass.
        divider = context.getResources().getDrawable(R.drawable.line_divider);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // Example: a child whose bottom is at 120, with a 4px bottom margin and a 2px-high
            // drawable, gets a line from y 124 to 126. The last visible row gets one too.
            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + divider.getIntrinsicHeight();

            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }
}
