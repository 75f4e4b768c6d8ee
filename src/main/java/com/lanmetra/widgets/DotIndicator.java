/*
 * Draws one dot per real page of the bound pager and redraws when the pager selects a page. Until
 * setViewPager runs, the count is 0 and nothing is drawn.
 */
package com.lanmetra.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.lanmetra.widgets.dotViewPager.InfinitePagerAdapter;

/** A row of dots under a pager, one per page, the current page's dot filled. */
public class DotIndicator extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager viewPager;
    private int current;

    public DotIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        // Starts from the pager's current item so the right dot is filled before the first page
        // change.
        current = pager.getCurrentItem();
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                current = position;
                invalidate();
            }
        });
        invalidate();
    }

    /** The number of real pages (an endless pager counts the pages it repeats). */
    private int getDotCount() {
        PagerAdapter adapter = viewPager != null ? viewPager.getAdapter() : null;
        if (adapter instanceof InfinitePagerAdapter) {
            return ((InfinitePagerAdapter) adapter).getRealCount();
        }
        return adapter != null ? adapter.getCount() : 0;
    }

    private int getSelectedDot() {
        int count = getDotCount();
        // Wraps the position of an endless pager onto the real pages: position 7 with 3 real pages
        // selects dot 1.
        return count > 0 ? current % count : 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = getDotCount();
        if (count == 0) {
            return;
        }
        // Dot size comes from the view height: the radius is a quarter of it, so dots span half
        // the height, and centres sit three radii apart.
        float radius = getHeight() / 4f;
        float gap = radius * 3;
        // Centres the row horizontally: height 40 gives radius 10 and gap 30, so 3 dots on a
        // 200-wide view start at x 70.
        float x = (getWidth() - gap * (count - 1)) / 2f;
        for (int i = 0; i < count; i++) {
            paint.setColor(i == getSelectedDot() ? Color.DKGRAY : Color.LTGRAY);
            canvas.drawCircle(x + i * gap, getHeight() / 2f, radius, paint);
        }
    }
}
