package com.lanmetra.widgets.dotViewPager;

import android.support.v4.view.PagerAdapter;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

/**
 * Wraps an adapter so that its pages repeat without end: page n shows the wrapped page n modulo its count.
 * The pager may hold two positions of one wrapped page; that page is destroyed only when neither is held.
 */
public class InfinitePagerAdapter extends PagerAdapter {
    private final PagerAdapter adapter;
    private final SparseIntArray uses = new SparseIntArray();

    public InfinitePagerAdapter(PagerAdapter adapter) {
        this.adapter = adapter;
    }

    public int getRealCount() {
        return adapter.getCount();
    }

    @Override
    public int getCount() {
        return getRealCount() == 0 ? 0 : Integer.MAX_VALUE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        int page = position % getRealCount();
        uses.put(page, uses.get(page) + 1);
        return adapter.instantiateItem(container, page);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        int page = position % getRealCount();
        uses.put(page, uses.get(page) - 1);
        if (uses.get(page) == 0) {
            adapter.destroyItem(container, page, object);
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return adapter.isViewFromObject(view, object);
    }
}
