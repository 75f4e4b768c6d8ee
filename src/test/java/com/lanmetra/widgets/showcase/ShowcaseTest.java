/*
 * Robolectric tests of showcase dialogs. They cover the launch prompt from FEEDS, showcases given
 * inline through triggers, fallbacks when a feed or image fails, the halo view and the primary
 * button's colour. show launches a plain FragmentHostActivity and parses an ApplicationInstance
 * whose triggers target fragment_container. It sets that instance as root, asks its trigger
 * manager to show the triggers, and returns the dialog view once dialog sees it. Most tests serve
 * an empty temporary folder, and stopBackend skips tests that started no backend.
 */
package com.lanmetra.widgets.showcase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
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
    /**
     * The folder stays empty, so every feed or image address a test requests from it names a file
     * that does not exist.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private BackendServer backend;

    @After
    public void stopBackend() {
        if (backend != null) {
            TestLauncher.stopBackend(backend);
        }
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Waits until the fragment tagged ShowcaseDialog exists and has a view, then looks it up again
     * by that tag to return it.
     */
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

    /** Shows the last of the showcases given through triggers, in order, on a plain screen's fragment container. */
    private static View show(String... showcases) {
        FragmentHostActivity.launch(new Fragment(), RuntimeEnvironment.getApplication(), FragmentHostActivity.class);
        FragmentHostActivity activity = TestLauncher.openStarted();
        // Each trigger is prefixed with a comma, and substring(1) drops the first one to form a
        // valid JSON array; with no showcases given, substring(1) would throw.
        String triggers = "";
        for (String json : showcases) {
            triggers += ",{\"targetView\":\"fragment_container\",\"handler\":{\"handlerName\":\"showcase\"," + json + "}}";
        }
        ApplicationInstance instance = new NavigationHandler().createGsonBuilder().create().fromJson("{\"triggers\":["
                + triggers.substring(1) + "]}", ApplicationInstance.class);
        ApplicationInstance.setRootInstance(instance);
        instance.getTriggerManager().showTriggers(activity);
        View view = dialog(activity).getView();
        // The active handler must be the last trigger's, so the returned view belongs to the last
        // showcase given.
        assertSame(instance.triggers.get(showcases.length - 1).getHandler(), instance.activeShowcaseHandler);
        return view;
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
        // The launch prompt's halo has a target rectangle, unlike a showcase shown without a
        // trigger.
        assertNotNull(((ShowcaseHaloView) view.findViewById(R.id.halo)).targetRect);

        view.findViewById(R.id.button_primary).performClick();
        final ViewGroup content = view.findViewById(R.id.showcase_content);
        // The exit animation has begun once the content's layout animation listener is set.
        TestLauncher.await("the exit animation", () -> content.getLayoutAnimationListener() != null);
        // Robolectric draws no frames, so the exit animation never ends; end it as its listener does
        showcase.dismiss();
        // Idling after the dismiss lets the primary button's navigation start the next screen.
        shadowOf(Looper.getMainLooper()).idle();
        // The primary button opens the first item, whose content handler is titled "This week".
        FragmentHostActivity opened = TestLauncher.openStarted();
        assertEquals("This week", ((ContentHandler) ((BaseFragment) opened.getFragment()).getNavigationHandler()).title);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("ShowcaseDialog"));
        assertNull(ApplicationInstance.getRootInstance().activeShowcaseHandler);

        // the target is still on screen: a trigger still held would start loading its showcase at once
        ApplicationInstance.getCurrentInstance().getTriggerManager().showTriggers(activity);
        // Asking for the triggers again leaves no active showcase, which shows that the launch
        // prompt is offered only once.
        assertNull(ApplicationInstance.getRootInstance().activeShowcaseHandler);
    }

    @Test
    public void inlineShowcaseOfOneItemShowsThePlainLayoutWithoutAFeed() throws Exception {
        backend = TestLauncher.startBackend(folder.getRoot());
        // A single item gives the plain layout. The body text shows, and the item's name becomes
        // the primary button.
        View view = show("\"title\":\"Hi\",\"body\":\"Inline\",\"items\":[{\"name\":\"OK\"}]");
        assertEquals("Inline", text(view, R.id.body));
        assertEquals("OK", text(view, R.id.button_primary));
    }

    @Test
    public void triggerWhoseFeedFailsDoesNotBlockTheNext() throws Exception {
        backend = TestLauncher.startBackend(folder.getRoot());
        // The first trigger's feed cannot be found, yet the second trigger's showcase is still the
        // one shown.
        View view = show("\"feedUri\":\"missing\"", "\"title\":\"Next\"");
        assertEquals("Next", text(view, R.id.title));
    }

    @Test
    public void failedOrMissingImageStillShowsTheShowcaseWithoutIt() throws Exception {
        backend = TestLauncher.startBackend(folder.getRoot());
        View view = show("\"title\":\"Hi\",\"images\":{\"items\":[{\"url\":\"media/missing.png\"}]}");
        assertEquals("Hi", text(view, R.id.title));
        // An image address that fails to load hides the image container but keeps the rest of the
        // showcase.
        assertEquals(View.GONE, view.findViewById(R.id.image_container).getVisibility());
        // an image with neither a cache key nor an address
        view = show("\"title\":\"Bare\",\"images\":{\"items\":[{\"width\":100}]}");
        assertEquals("Bare", text(view, R.id.title));
        assertEquals(View.GONE, view.findViewById(R.id.image_container).getVisibility());
    }

    @Test
    public void showcaseWithoutTriggerShowsItsHaloAroundNothing() throws Exception {
        FragmentHostActivity.launch(new Fragment(), RuntimeEnvironment.getApplication(), FragmentHostActivity.class);
        FragmentHostActivity activity = TestLauncher.openStarted();
        ShowcaseContentHandler handler = new ShowcaseContentHandler();
        handler.title = "Direct";
        // The dialog is shown directly, with no trigger.
        new ShowcaseDialogFragment(activity, handler).show();
        final View view = dialog(activity).getView();
        // Visibility turning VISIBLE marks the start of the enter animation.
        TestLauncher.await("the enter animation", () -> view.getVisibility() == View.VISIBLE);
        assertEquals("Direct", text(view, R.id.title));
        // With no trigger there is no target view, so the halo has no target rectangle.
        assertNull(((ShowcaseHaloView) view.findViewById(R.id.halo)).targetRect);
    }

    @Test
    public void haloLaidOutWithoutASizeMakesNoBuffer() {
        ShowcaseHaloView empty = new ShowcaseHaloView(RuntimeEnvironment.getApplication());
        // unspecified specs, as an unsized container gives, measure it as 0 by 0
        empty.measure(0, 0);
        // Measuring with spec 0 means UNSPECIFIED with size 0, which gives a 0 by 0 view; the test
        // passes if layout throws nothing.
        empty.layout(0, 0, 0, 0);
    }

    @Test
    public void primaryColourFallsBackToDarkWhenTheBrandColourIsMissingOrLight() throws Exception {
        backend = TestLauncher.startBackend(folder.getRoot());
        String items = "\"items\":[{\"name\":\"A\"},{\"name\":\"B\"}]";
        // A brand colour of #2E6B8F is kept. A light #FFFF00 and a missing brand both fall back to
        // #323233.
        String[] brands = {"#2E6B8F", "#FFFF00", null};
        String[] expected = {"#2E6B8F", "#323233", "#323233"};
        for (int i = 0; i < brands.length; i++) {
            // A null brand leaves displayOptions out of the JSON entirely.
            String options = brands[i] == null ? "" : ",\"displayOptions\":{\"palettes\":{\"brand\":{\"primary\":\"" + brands[i] + "\"}}}";
            View button = show("\"title\":\"T\"," + items + options).findViewById(R.id.button_primary);
            // String.valueOf turns the null brand into "null", so each case has a readable
            // assertion message.
            assertEquals(String.valueOf(brands[i]), ColorUtils.parseColor(expected[i]), ViewCompat.getBackgroundTintList(button).getDefaultColor());
        }
    }
}
