/*
 * Hosts one fragment in the fragment_container beside the AppMenu side menu, choosing it in
 * onCreate from the intent. launch parks a fragment in a static map under a fresh integer key and
 * puts only the key in the intent, and onCreate takes the fragment out and shows it. With no key,
 * a subclass's createStartFragment is shown, or else the root feed is requested: FeedLoaded turns
 * its JSON into the root NavigationHandler and ApplicationInstance, and FeedLoadError puts the
 * error layout in the container. Back, home and user interaction go to the menu first, then to the
 * shown BaseFragment.
 */
package com.lanmetra.thechurchapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.gson.Gson;
import com.lanmetra.thechurchapp.api.FeedListener;
import com.lanmetra.thechurchapp.api.FeedManager;
import com.lanmetra.thechurchapp.handlers.common.BaseFragment;
import com.lanmetra.thechurchapp.handlers.common.ContentHandler;
import com.lanmetra.thechurchapp.handlers.common.DownloadStateHolder;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.s_6G7TV3.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.widgets.appMenu.AppMenu;

import java.util.Map;

/**
 * Activity hosting one fragment, with the side menu. Started without a fragment (the launcher) it
 * loads the root feed and shows the root handler's screen.
 */
public class FragmentHostActivity extends AppCompatActivity implements FeedListener {
    private static final String ROOT_FEED = "root";
    private static final String EXTRA_FRAGMENT = "fragmentKey";
    /**
     * Fragments waiting between launch and onCreate, since a fragment object cannot travel in an
     * intent; each entry is removed once read, and all access synchronizes on this map.
     */
    private static final SparseArray<Fragment> pendingFragments = new SparseArray<>();
    /**
     * Starts at 1 because getIntExtra returns the default 0 when there is no key, and 0 means a
     * start without a fragment.
     */
    private static int nextKey = 1;

    protected AppMenu appMenu;

    /**
     * Starts the activity class (FragmentHostActivity or a subclass) showing the fragment.
     */
    public static void launch(Fragment fragment, Context context, Class<?> activityClass) {
        int key;
        synchronized (pendingFragments) {
            // Taken and incremented under the lock, so launches from different threads get
            // different keys.
            key = nextKey++;
            pendingFragments.put(key, fragment);
        }
        Intent intent = new Intent(context, activityClass).putExtra(EXTRA_FRAGMENT, key);
        // Starting an activity from a context that is not an activity, such as the application,
        // needs FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_host);
        appMenu = new AppMenu(this, (DrawerLayout) findViewById(R.id.host_drawer), (ListView) findViewById(R.id.app_menu_list));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        int key = getIntent().getIntExtra(EXTRA_FRAGMENT, 0);
        Fragment start = key == 0 ? createStartFragment() : null;
        if (start != null) {
            // On recreation the fragment manager restores the fragment already shown, so it is
            // only added on a first create.
            if (savedInstanceState == null) {
                showFragment(start, null);
            }
        } else if (key == 0) {
            // Runs on every create with no key and no start fragment, recreation included.
            FeedManager.getInstance().requestFeed(ROOT_FEED, "table", this);
        } else if (savedInstanceState == null) {
            Fragment fragment;
            synchronized (pendingFragments) {
                fragment = pendingFragments.get(key);
                pendingFragments.remove(key);
            }
            // The entry is null if the key was already taken or the process was restarted, which
            // empties the static map; the container then stays empty.
            if (fragment != null) {
                showFragment(fragment, fragment instanceof BaseFragment ? ((BaseFragment) fragment).getNavigationHandler() : null);
            }
        }
    }

    /**
     * The screen of this activity when it is started without a fragment; null loads the root feed.
     */
    protected Fragment createStartFragment() {
        return null;
    }

    private void showFragment(Fragment fragment, NavigationHandler handler) {
        // commitAllowingStateLoss lets the commit go through even after the state was saved, which
        // can happen because FeedLoaded arrives later from the feed request.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commitAllowingStateLoss();
        appMenu.refresh(handler);
        if (handler instanceof ContentHandler && ((ContentHandler) handler).title != null) {
            setTitle(((ContentHandler) handler).title);
        }
    }

    public Fragment getFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    public AppMenu getAppMenu() {
        return appMenu;
    }

    @Override
    public void FeedLoaded(String json, int statusCode, Map<String, String> headers) {
        // The feed answer comes later on the main thread; a finishing activity shows nothing.
        if (isFinishing()) {
            return;
        }
        NavigationHandler root;
        ApplicationInstance instance;
        try {
            // One Gson reads the same JSON twice, as the handler tree and as the application
            // instance; a parse error is a RuntimeException and shows the error view.
            Gson gson = new NavigationHandler().createGsonBuilder().create();
            root = gson.fromJson(json, NavigationHandler.class);
            instance = gson.fromJson(json, ApplicationInstance.class);
        } catch (RuntimeException e) {
            FeedLoadError(e);
            return;
        }
        // root is null when the body is empty, which Gson reads as no object.
        Fragment fragment = root != null ? root.createFragment() : null;
        if (fragment == null) {
            FeedLoadError(new Exception("The root feed has no screen"));
            return;
        }
        if (root instanceof ContentHandler) {
            ContentHandler content = (ContentHandler) root;
            // This JSON is the handler's own feed, so it is marked downloaded, and without a
            // feedUri it gets the root feed's name.
            content.dataState = DownloadStateHolder.DataState.DOWNLOAD_COMPLETE;
            if (content.feedUri == null) {
                content.feedUri = ROOT_FEED;
            }
        }
        ApplicationInstance.setRootInstance(instance);
        showFragment(fragment, root);
        instance.getTriggerManager().showTriggers(this);
    }

    @Override
    public void FeedLoadError(Exception e) {
        if (isFinishing()) {
            return;
        }
        ViewGroup container = (ViewGroup) findViewById(R.id.fragment_container);
        // Inflated without attaching so that addView adds it once, after the old views are
        // removed.
        View errorView = getLayoutInflater().inflate(R.layout.error, container, false);
        container.removeAllViews();
        container.addView(errorView);
        // Icon 0 makes ErrorViews hide the image.
        ErrorViews.show(errorView, 0, R.string.error_default_title, R.string.error_default_text);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Triggers are shown again each time the activity comes to the front.
        ApplicationInstance.getCurrentInstance().getTriggerManager().showTriggers(this);
    }

    public void setActionBarVisible(boolean visible) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (visible) {
                actionBar.show();
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button opens or closes the side menu instead of navigating up.
        if (item.getItemId() == android.R.id.home) {
            appMenu.toggle();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getFragment();
        // An open menu takes the back press first; then a BaseFragment may consume it, and only
        // when it returns false, or the fragment is of another type, does the default back run.
        if (appMenu.isOpen()) {
            appMenu.close();
        } else if (!(fragment instanceof BaseFragment) || !((BaseFragment) fragment).onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        Fragment fragment = getFragment();
        if (fragment instanceof BaseFragment) {
            ((BaseFragment) fragment).onUserInteraction();
        }
    }
}
