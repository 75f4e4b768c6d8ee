/*
 * Shows a table as a list of the handler's table rows, topped by an optional header chosen by the
 * handler's header style: a banner image, a swipeable pager of featured items, or nothing.
 * populate sets the order: list setup, header title, header, row adapter, refresh. The featured
 * pager is padded by a margin so neighbouring pages show at the sides, and it animates pages with
 * a parallax-and-fade transformer. It wraps its pages in an infinite adapter when there are four
 * or more, and it keeps its current page across recreation through the saved-state bundle. Row
 * taps are throttled, then shifted past the header rows to find the table row to navigate to.
 */
package com.lanmetra.thechurchapp.handlers.table;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.lanmetra.thechurchapp.dataObjects.HeaderItem;
import com.lanmetra.thechurchapp.handlers.common.BaseListFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.s_6G7TV3.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.DeviceUtil;
import com.lanmetra.util.LogoLoader;
import com.lanmetra.util.StringUtil;
import com.lanmetra.util.ViewUtil;
import com.lanmetra.util.image.GlideApp;
import com.lanmetra.widgets.DotIndicator;
import com.lanmetra.widgets.dotViewPager.DotViewPagerAdapter;
import com.lanmetra.widgets.dotViewPager.InfinitePagerAdapter;

import java.net.URL;
import java.util.ArrayList;

public class TableFeaturedFragment extends BaseListFragment
{
    /**
     * Time in milliseconds of the last accepted row click, shared by all rows. Starting at 0 lets
     * the first click pass, because any current time is more than 1500 past it.
     */
    protected long lastClickTime = 0;

    /**
     * Assigned only by createFeaturedHeader. It stays null for banner and default headers, so
     * onSaveInstanceState then saves no page index.
     */
    private ViewPager featuredPager;

    /**
     * Reused between builds. buildFeaturedViews empties it first, so rebuilding never duplicates
     * pages.
     */
    private ArrayList<View> featuredViews;

    /**
     * Pager page restored from saved state. A value of 0 means no restore, and setCurrentItem is
     * skipped.
     */
    private int featuredIndex;

    /**
     * Banner height as a fraction of the featured width. For a width of 984 px, 984 × 0.353125 =
     * 347.475, which truncates to 347 px.
     */
    protected static double BANNER_HEIGHT_RATIO = 0.353125;

    /**
     * A 16:9 aspect ratio. The 9d forces floating division, since integer 9 / 16 would be 0. A
     * width of 984 px gives a height of 553 px (553.5 truncated).
     */
    protected static double FEATURED_HEIGHT_RATIO = 9d / 16;

    /**
     * Used as the parent argument when inflating the banner and featured header layouts.
     */
    protected ViewGroup headerContainer;

    /**
     * Creates a new fragment instance.
     */
    public TableFeaturedFragment()
    {
    }

    /**
     * The lint check is silenced for this non-empty constructor. An instance the system recreates
     * goes through the empty constructor instead.
     */
    @SuppressLint("ValidFragment")
    public TableFeaturedFragment(NavigationHandler navigationHandler)
    {
        super(navigationHandler);
    }

    /**
     * Configures a page transformer for the featured items viewpager.
     */
    private void configurePageTransformer()
    {
        // The false argument keeps the normal drawing order of pages. The transformer runs for
        // every page on every scroll frame.
        featuredPager.setPageTransformer(false, new ViewPager.PageTransformer()
        {

            // Evaluated once, when the transformer is created. Only a tablet that is wider than
            // tall counts, so phones in landscape keep the image parallax.
            final boolean isLandscape = DeviceUtil.isTablet() && DeviceUtil.getDisplayMetrics().widthPixels > DeviceUtil.getDisplayMetrics().heightPixels;

            // Fades to 1 at the centre and 0 at one page away, raised to a power so it drops
            // quickly. For example, offset = 0.1 and exponent = 10 gives 0.9^10 ≈ 0.35.
            public float pageAlpha(float offset, int exponent)
            {
                // Both branches measure closeness to the centre: offset -0.2 and offset 0.2 both
                // give a base of 0.8.
                float base = offset <= 0.0f ? 1.0f + offset : 1.0f - offset;
                return (float) Math.pow(base, exponent);
            }

            @Override
            public void transformPage(View view, float position)
            {
                // The pager is padded by the featured margin on each side, so a settled page's
                // position is off by margin/pageWidth. Subtracting that makes offset 0 for the
                // centred page; for example, a margin of 40 and a page width of 800 turn position
                // 0.05 into offset 0.
                int pageWidth = view.getWidth();

                //calculate margin when position == -1 or 1
                float offset = position - ((float) getResources().getDimensionPixelOffset(R.dimen.featured_viewpager_margin) / pageWidth);

                // Each page comes from featured_item, which must contain these three ids, because
                // they are used below without null checks.
                View title = view.findViewById(R.id.title);
                View subtitle = view.findViewById(R.id.subtitle);
                ImageView image = (ImageView) view.findViewById(R.id.featured_image);

                // Text is hidden outside (-1, 1]. The negated form also hides it when offset is
                // NaN, such as a zero margin over a zero page width. Translations are left as they
                // were.
                if (offset <= -1.0f || !(offset <= 1.0f))
                {
                    // Hidden text becomes fully transparent instead of fading.
                    title.setAlpha(0.0f);
                    subtitle.setAlpha(0.0f);
                }
                else
                {
                    // parallax effect

                    // title
                    title.setTranslationX((title.getWidth() + pageWidth) * (offset / 2.0f));

                    // subtitle
                    subtitle.setTranslationX((title.getWidth() + pageWidth) * (offset / 3.0f));

                    // image
                    if (!isLandscape)
                    {
                        // The image moves opposite to the title by the same amount. For offset 0.5
                        // and a title width plus page width of 1000 px, the title shifts +250, the
                        // subtitle about +166.7 and the image -250.
                        image.setTranslationX(((title.getWidth() + pageWidth) * (offset / 2.0f)) * -1);
                    }
                    else
                    {
                        // The translation is reset to 0 so that a value from an earlier frame
                        // doesn't stay on a landscape tablet.
                        image.setTranslationX(0.0f);
                    }

                    // alpha
                    title.setAlpha(pageAlpha(offset, 10));
                    // The subtitle uses a higher exponent and fades sooner: at offset 0.1 it gets
                    // 0.9^14 ≈ 0.23, while the title gets about 0.35.
                    subtitle.setAlpha(pageAlpha(offset, 14));


                }
            }
        });
    }

    /**
     * Builds all the views to be loaded into the featured items viewpager.
     */
    private void buildFeaturedViews()
    {
        LayoutInflater inflater;
        View featuredView;
        ImageView featuredImage;

        // The list is created once and cleared on later calls, so it holds only the pages from
        // this build.
        if (featuredViews == null)
        {
            featuredViews = new ArrayList<View>();
        }
        else
        {
            featuredViews.clear();
        }

        // Assumes the handler is a TableHandler. Any other handler type would fail this cast.
        TableHandler table = (TableHandler) handler;

        // Null header items are skipped, so the page count can be lower than the item count, and a
        // page index need not equal its item index.
        for (int i = 0; i < table.header.items.size(); i++)
        {
            final HeaderItem headerItem = table.getHeaderItem(i);

            if (headerItem != null)
            {
                inflater = getActivity().getLayoutInflater();
                // Inflated without a parent. The pager adapter attaches the view later.
                featuredView = inflater.inflate(R.layout.featured_item, null);
                featuredView.setBackgroundColor(ColorUtils.parseColor(getBlockColor()));

                int width = getFeaturedWidth();
                // The page placeholder uses the same 16:9 height that createFeaturedHeader gives
                // the pager, so it fills the page.
                int height = (int) (getFeaturedWidth() * FEATURED_HEIGHT_RATIO);
                LogoLoader.load(GlideApp.with(this), featuredView, width, height, ColorUtils.parseColor(getBlockAccentColor()), 0.55f);

                // The activity is captured now and used when a page is later tapped.
                final Context context = getActivity();
                featuredView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // A page whose item has no navigation handler ignores taps.
                        NavigationHandler navigationHandler = headerItem.getNavigationHandler();
                        if (navigationHandler != null)
                        {
                            navigationHandler.navigate(context);
                        }
                    }
                });

                // setLetterSpacing exists only from API 21, so older devices keep the default
                // spacing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    ((TextView) featuredView.findViewById(R.id.subtitle)).setLetterSpacing(0.05f);
                }

                ViewUtil.setText(featuredView, R.id.title, headerItem.getName(), true);
                ViewUtil.setText(featuredView, R.id.subtitle, headerItem.subtitle, true);

                // Only when both a name and a subtitle are present are the top and title gradients
                // swapped for the no-title bottom gradient. Otherwise the freshly inflated layout
                // keeps its own gradient visibility.
                if (!StringUtil.isEmpty(headerItem.getName()) && !StringUtil.isEmpty(headerItem.subtitle))
                {
                    featuredView.findViewById(R.id.gradient_top).setVisibility(View.GONE);
                    featuredView.findViewById(R.id.gradient_bottom_title).setVisibility(View.GONE);
                    featuredView.findViewById(R.id.gradient_bottom_no_title).setVisibility(View.VISIBLE);
                }

                // The URL is requested for the featured width. When it is null, no load starts and
                // the page keeps its block colour and placeholder.
                URL imageUrl = headerItem.getImageUrl(getFeaturedWidth());
                if (imageUrl != null)
                {
                    featuredImage = (ImageView) featuredView.findViewById(R.id.featured_image);
                    GlideApp.with(this).load(imageUrl.toString()).centerCrop().transition(DrawableTransitionOptions.withCrossFade(400)).into(featuredImage);
                }

                // Pages are added in header-item order, minus any skipped null items.
                featuredViews.add(featuredView);
            }
        }
    }

    /**
     * Tints the header background with the theme's block color.
     */
    private void tintHeaderBackground(View headerView)
    {
        // Null-tolerant: a missing header view or a missing background view leaves the header
        // untouched.
        if (headerView != null)
        {
            View background = headerView.findViewById(R.id.table_header_background);
            if (background != null)
            {
                background.setBackgroundColor(ColorUtils.parseColor(getBlockColor()));
            }
        }
    }

    /**
     * Adds at most one header. A header style that produces no view leaves the count at 0, so a
     * later call tries again.
     */
    protected void addHeader()
    {
        if (getListView() != null)
        {
            // we've already run this method
            if (getListView().getHeaderViewsCount() > 0)
            {
                // A second populate must not stack a second header. The guard also keeps
                // featuredPager tied to the header that is already shown.
                return;
            }

            if (handler == null)
            {
                return;
            }

            View headerView;
            switch (handler.getHeaderStyle())
            {
                case BANNER:
                    headerView = createBannerHeader();
                    break;
                case FEATURED:
                    headerView = createFeaturedHeader();
                    break;
                default:
                    headerView = createDefaultHeader();
                    break;
            }

            // The default style, and a banner with no URL, both yield null and add no header.
            if (headerView != null)
            {
                // The header is added as not selectable, so it isn't clickable as a list item.
                // List positions still count it, which toDataPosition subtracts.
                getListView().addHeaderView(headerView, null, false);
            }
        }
    }

    protected int getScreenWidth()
    {
        // Full display width in pixels, not the width of this fragment's own view.
        return DeviceUtil.getDisplayMetrics().widthPixels;
    }

    protected int getFeaturedWidth()
    {
        // The margin comes off both sides: a 1080 px screen with a 48 px margin gives 984 px.
        int margin = getResources().getDimensionPixelOffset(R.dimen.featured_viewpager_margin);
        return this.getScreenWidth() - (margin * 2);
    }

    @Override
    public int getLayoutResId()
    {
        return R.layout.table_plain;
    }

    /**
     * Returns whether the user should be allowed to click.
     */
    public boolean isClickAllowed(View view)
    {
        // Only views carrying a tag pass, and TableRowAdapter.bindRow sets each bound row's item
        // as its tag.
        if (view.getTag() != null)
        {
            // allow at most one click every 1.5 seconds
            if (System.currentTimeMillis() > lastClickTime + 1500)
            {
                // The time is updated only for accepted clicks. With clicks at t, t+1000 and
                // t+1600, the second is rejected and the third accepted.
                lastClickTime = System.currentTimeMillis();

                return true;
            }
        }

        return false;
    }

    @Override
    public int getRowLayoutResId()
    {
        return R.layout.table_row_plain;
    }

    @Override
    public void populate()
    {
        if (handler != null)
        {
            TableHandler table = (TableHandler) handler;

            // On older platform levels, ListView requires addHeader to run before setRowAdapter,
            // because headers must be added before the adapter is set.
            prepareListView();
            setHeaderTitle(table.getHeaderTitle());
            addHeader();
            setRowAdapter();
            refreshListView();
            onContentLoaded();
        }
    }

    public String getBlockColor()
    {
        // The colour is returned as a palette string, which callers pass through
        // ColorUtils.parseColor.
        return ApplicationInstance.getThemePalette().block;
    }

    @Override
    protected int toDataPosition(int position)
    {
        // Converts a list position to a row index. With one header, list position 2 is table row
        // 1.
        return position - getListView().getHeaderViewsCount();
    }

    public String getBlockAccentColor()
    {
        return ApplicationInstance.getThemePalette().blockAccent;
    }

    protected void setRowAdapter()
    {
        TableHandler table = (TableHandler) handler;

        // When the table has no rows list, no adapter is set here.
        if (table.tableRows != null)
        {
            setAdapter(new TableRowAdapter<TableRow>(getActivity(), GlideApp.with(this), getRowLayoutResId(), table.tableRows));
        }
    }

    protected View createBannerHeader()
    {
        TableHandler table = (TableHandler) handler;

        // A missing banner URL means no banner header at all, not an empty image.
        URL url = table.getBannerUrl();
        if (url == null)
        {
            return null;
        }
        else
        {
            View headerView = ViewUtil.inflate(R.layout.table_header, headerContainer, getActivity());

            int width = getFeaturedWidth();
            // For a featured width of 984 px, the banner height is 347 px.
            int height = (int) (width * BANNER_HEIGHT_RATIO);
            tintHeaderBackground(headerView);
            LogoLoader.load(GlideApp.with(this), headerView, width, height, ColorUtils.parseColor(getBlockAccentColor()));

            ImageView image = (ImageView) headerView.findViewById(R.id.table_banner);
            // The banner gets its final size before the image arrives, so the list doesn't jump
            // when loading ends.
            ViewGroup.LayoutParams params = image.getLayoutParams();
            params.width = width;
            params.height = height;
            image.setLayoutParams(params);

            // centerCrop fills the fixed banner box, trimming whichever dimension overflows. The
            // 400 ms cross-fade replaces the placeholder.
            GlideApp.with(this).load(url.toString()).centerCrop().transition(DrawableTransitionOptions.withCrossFade(400)).into(image);

            return headerView;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The index is read before calling super, so it is set before any later
        // createFeaturedHeader call uses it.
        if (savedInstanceState != null)
        {
            featuredIndex = savedInstanceState.getInt("featuredIndex");
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id)
    {
        if (isClickAllowed(v))
        {
            // The position passed in includes header rows and must be shifted before indexing
            // tableRows.
            int dataPosition = toDataPosition(position);

            // Assumes the handler is a TableHandler with a rows list that covers this index.
            TableRow row = (((TableHandler) handler).tableRows.get(dataPosition));
            NavigationHandler.navigate(row, getActivity());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        if (featuredPager != null)
        {
            // Saves the pager's own item index. For an infinite adapter, this is a position in
            // that adapter's range, which createFeaturedHeader later feeds back to setCurrentItem.
            outState.putInt("featuredIndex", featuredPager.getCurrentItem());
        }
        // The index is stored before calling super.
        super.onSaveInstanceState(outState);
    }

    @Override
    public int getBackgroundColorResId()
    {
        return R.color.plain_background;
    }

    protected View createFeaturedHeader()
    {
        View headerView = ViewUtil.inflate(R.layout.featured_view, headerContainer, getActivity());

        featuredPager = (ViewPager) headerView.findViewById(R.id.featured_pager);

        // Each touch asks the parent list not to intercept, so vertical list scrolling doesn't
        // steal horizontal swipes. Returning false still lets the pager handle the event.
        featuredPager.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        featuredPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
                // The request is repeated while a page is moving, so the parent keeps leaving the
                // gesture to the pager.
                featuredPager.getParent().requestDisallowInterceptTouchEvent(true);
            }
        });

        // The pager spans the full screen width. Its height is 16:9 of the featured width,
        // matching the page views.
        ViewGroup.LayoutParams vpParams = featuredPager.getLayoutParams();
        vpParams.width = getScreenWidth();
        vpParams.height = (int) (getFeaturedWidth() * FEATURED_HEIGHT_RATIO);

        int margin = getResources().getDimensionPixelOffset(R.dimen.featured_viewpager_margin);

        // Padding by the margin without clipping makes each page the featured width and leaves
        // neighbouring pages visible in the margins. On a 1080 px screen with a 48 px margin,
        // pages are 984 px wide with 48 px of each neighbour showing.
        featuredPager.setClipToPadding(false);
        featuredPager.setPadding(margin, 0, margin, 0);
        featuredPager.setPageMargin(0);

        // setup adapter
        DotViewPagerAdapter adapter = new DotViewPagerAdapter();
        // Rebuilds the page views, so each featured header gets a fresh set.
        buildFeaturedViews();
        for (int i = 0; i < featuredViews.size(); i++)
        {
            // Each page's index in the adapter equals its index in featuredViews.
            adapter.addView(featuredViews.get(i), i);
        }

        configurePageTransformer();

        // non-infinite scrolling
        if (adapter.getCount() < 4)
        {
            // With fewer than 4 pages the pager scrolls normally. With 4 or more it is wrapped so
            // swiping loops.
            featuredPager.setAdapter(adapter);
        }
        // infinite scrolling
        else
        {
            featuredPager.setAdapter(new InfinitePagerAdapter(adapter));
        }

        DotIndicator indicator = (DotIndicator) headerView.findViewById(R.id.indicator);
        // A dot indicator is shown only when there is more than one page. INVISIBLE rather than
        // GONE keeps the space it takes in the layout.
        if (featuredPager.getAdapter().getCount() > 1)
        {
            indicator.setViewPager(featuredPager);
        }
        else
        {
            indicator.setVisibility(View.INVISIBLE);
        }

        if (featuredIndex != 0)
        {
            // Restores the saved page. Index 0 is already the pager's starting page.
            featuredPager.setCurrentItem(featuredIndex);
        }

        return headerView;
    }

    protected View createDefaultHeader()
    {
        // No default header. A subclass can return a view here to have it added by addHeader.
        return null;
    }
}
