package com.lanmetra.widgets.showcase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.widget.TextView;

import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.TestLauncher;
import com.lanmetra.thechurchapp.handlers.common.BaseFragment;
import com.lanmetra.thechurchapp.handlers.common.ContentHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.s_6G7TV3.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ShowcaseTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private BackendServer backend;

    @After
    public void stopBackend() {
        TestLauncher.stopBackend(backend);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static ShowcaseDialogFragment dialog(final FragmentHostActivity activity) {
        TestLauncher.await("the showcase", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                Fragment shown = activity.getSupportFragmentManager().findFragmentByTag("ShowcaseDialog");
                return shown != null && shown.getView() != null;
            }
        });
        return (ShowcaseDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ShowcaseDialog");
    }

    /** Loads a showcase given inline, as a trigger would, and shows it over a plain screen. */
    private static View show(String json) {
        ShowcaseContentHandler handler = (ShowcaseContentHandler) new NavigationHandler().createGsonBuilder().create()
                .fromJson("{\"handlerName\":\"showcase\"," + json + "}", NavigationHandler.class);
        final boolean[] loaded = {false};
        handler.loadListener = new ContentHandler.LoadListener() {
            @Override
            public void onLoadFinished(ContentHandler h, boolean success) {
                loaded[0] = success;
            }
        };
        assertTrue(handler.loadData());
        assertSame(handler, ApplicationInstance.getRootInstance().activeShowcaseHandler);
        TestLauncher.await("the showcase content", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return loaded[0];
            }
        });
        FragmentHostActivity.launch(new Fragment(), RuntimeEnvironment.getApplication(), FragmentHostActivity.class);
        FragmentHostActivity activity = TestLauncher.openStarted();
        new ShowcaseDialogFragment(activity, handler).show();
        return dialog(activity).getView();
    }

    @Test
    public void launchShowsThePromptOnceAndItsPrimaryButtonOpensTheFirstItem() throws Exception {
        backend = TestLauncher.startBackend(TestLauncher.FEEDS);
        FragmentHostActivity activity = TestLauncher.launch();
        ShowcaseDialogFragment showcase = dialog(activity);
        View view = showcase.getView();
        assertEquals("Welcome", text(view, R.id.title));
        assertEquals("Show me", text(view, R.id.button_primary));
        assertEquals("Later", text(view, R.id.button_secondary));
        assertEquals(View.VISIBLE, view.findViewById(R.id.image_container).getVisibility());
        assertNotNull(((ShowcaseHaloView) view.findViewById(R.id.halo)).targetRect);

        view.findViewById(R.id.button_primary).performClick();
        FragmentHostActivity opened = TestLauncher.openStarted();
        assertEquals("This week", ((ContentHandler) ((BaseFragment) opened.getFragment()).getNavigationHandler()).title);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("ShowcaseDialog"));
        assertNull(ApplicationInstance.getRootInstance().activeShowcaseHandler);

        FragmentHostActivity again = TestLauncher.launch();
        TestLauncher.rows(again);
        TestLauncher.await("layout", () -> true);
        assertNull(again.getSupportFragmentManager().findFragmentByTag("ShowcaseDialog"));
    }

    @Test
    public void inlineShowcaseOfOneItemShowsThePlainLayoutWithoutAFeed() throws Exception {
        backend = TestLauncher.startBackend(folder.getRoot());
        View view = show("\"title\":\"Hi\",\"body\":\"Inline\",\"items\":[{\"name\":\"OK\"}]");
        assertEquals("Inline", text(view, R.id.body));
        assertNull(view.findViewById(R.id.button_primary));
    }

    @Test
    public void failedImageStillShowsTheShowcaseWithoutIt() throws Exception {
        backend = TestLauncher.startBackend(folder.getRoot());
        View view = show("\"title\":\"Hi\",\"images\":{\"items\":[{\"url\":\"media/missing.png\"}]}");
        assertEquals("Hi", text(view, R.id.title));
        assertEquals(View.GONE, view.findViewById(R.id.image_container).getVisibility());
    }

    @Test
    public void primaryColourFallsBackToDarkWhenTheBrandColourIsMissingOrLight() throws Exception {
        backend = TestLauncher.startBackend(folder.getRoot());
        String items = "\"items\":[{\"name\":\"A\"},{\"name\":\"B\"}]";
        String[] brands = {"#2E6B8F", "#FFFF00", null};
        String[] expected = {"#2E6B8F", "#323233", "#323233"};
        for (int i = 0; i < brands.length; i++) {
            ApplicationInstance.getRootInstance().activeShowcaseHandler = null;
            String options = brands[i] == null ? "" : ",\"displayOptions\":{\"palettes\":{\"brand\":{\"primary\":\"" + brands[i] + "\"}}}";
            View button = show("\"title\":\"T\"," + items + options).findViewById(R.id.button_primary);
            assertEquals(String.valueOf(brands[i]), ColorUtils.parseColor(expected[i]), ViewCompat.getBackgroundTintList(button).getDefaultColor());
        }
    }
}
