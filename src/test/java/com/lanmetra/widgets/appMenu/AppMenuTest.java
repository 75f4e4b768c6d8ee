/*
 * Robolectric tests of ShareableRowAdapter, the side menu's adapter. They cover which rows it
 * lists for the connected network type, which row it marks as the current screen, its share and
 * open actions, and the colour of the selected-row indicator. A backend serving the shared FEEDS
 * folder runs around each test. connect sets the active network through the ConnectivityManager
 * shadow, because the adapter filters rows by the row's required network type.
 */
package com.lanmetra.widgets.appMenu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.TestLauncher;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.thechurchapp.s_6G7TV3.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.NetworkUtils.NetworkType;
import com.lanmetra.util.image.GlideApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class AppMenuTest {
    private BackendServer backend;

    @Before
    public void startBackend() throws Exception {
        backend = TestLauncher.startBackend(TestLauncher.FEEDS);
    }

    @After
    public void stopBackend() {
        TestLauncher.stopBackend(backend);
    }

    private static void connect(int type) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is reported as connected and available, with the given type and subtype 0.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Reads the names through getCount and getItem, so the list shows only the rows that passed
     * the adapter's filter.
     */
    private static List<String> names(ShareableRowAdapter<?> adapter) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((TableRow) adapter.getItem(i)).getName());
        }
        return names;
    }

    /**
     * Each row is named after its required network type, so the asserted names show which types
     * were kept.
     */
    private static TableRow row(NetworkType type) {
        TableRow row = new TableRow();
        row.name = type.name();
        row.requireNetwork = type;
        return row;
    }

    @Test
    public void menuListsTheRootMenuRowsMarksTheScreenSharesAndOpensRows() {
        connect(ConnectivityManager.TYPE_MOBILE);
        FragmentHostActivity activity = TestLauncher.launch();
        TestLauncher.rows(activity);
        ListView menu = activity.findViewById(R.id.app_menu_list);
        ShareableRowAdapter<?> adapter = (ShareableRowAdapter<?>) menu.getAdapter();
        // On a mobile connection the menu lists the five root rows, and position 0 (Home) is
        // marked as the current screen.
        assertEquals(Arrays.asList("Home", "Notes", "Sermons", "Downloads", "Account"), names(adapter));
        assertEquals(0, adapter.selectedPosition);
        TextView name = adapter.getView(1, null, menu).findViewById(R.id.row_name);
        assertEquals(View.VISIBLE, name.getVisibility());
        assertEquals("Notes", name.getText().toString());

        // The secondary action on the Home row shares it through a chooser intent.
        adapter.getView(0, null, menu).findViewById(R.id.row_secondary_action).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());

        // Position 4 is Account. The screen it opens shows its own rows, and its own menu marks
        // position 4 and carries the title "Account".
        menu.performItemClick(null, 4, 0);
        FragmentHostActivity account = TestLauncher.openStarted();
        assertEquals("Change email", ((TableRow) TestLauncher.rows(account).getAdapter().getItem(0)).getName());
        ListView accountMenu = account.findViewById(R.id.app_menu_list);
        assertEquals(4, ((ShareableRowAdapter<?>) accountMenu.getAdapter()).selectedPosition);
        assertEquals("Account", account.getTitle().toString());

        // Choosing Home from the Account screen opens the home list. Its first row after any
        // header views is Sermons.
        accountMenu.performItemClick(null, 0, 0);
        ListView home = TestLauncher.rows(TestLauncher.openStarted());
        assertEquals("Sermons", ((TableRow) home.getAdapter().getItem(home.getHeaderViewsCount())).getName());
    }

    @Test
    public void rowsForAnotherNetworkTypeAreLeftOut() {
        connect(ConnectivityManager.TYPE_WIFI);
        List<TableRow> rows = new ArrayList<>(Arrays.asList(row(NetworkType.Any), row(NetworkType.Wifi), row(NetworkType.Mobile)));
        Context context = RuntimeEnvironment.getApplication();
        // On Wi-Fi, the Mobile row is dropped, while Any and Wifi stay in their original order.
        assertEquals(Arrays.asList("Any", "Wifi"), names(new ShareableRowAdapter<>(context, GlideApp.with(context), R.layout.app_menu_row, rows)));
    }

    @Test
    public void selectedColourFallsBackFromTintToWhiteToBlack() {
        FragmentHostActivity activity = TestLauncher.launch();
        TestLauncher.rows(activity);
        // Each case pairs the side menu's primary colour with the tint colour. White with #000080
        // expects the tint, black with #101010 expects white, and #C0C0C0 with #B0B0B0 expects
        // black, following the fallback order tint, then white, then black.
        String[][] cases = {{"#FFFFFF", "#000080"}, {"#000000", "#101010"}, {"#C0C0C0", "#B0B0B0"}};
        int[] expected = {0xFF000080, Color.WHITE, Color.BLACK};
        for (int i = 0; i < cases.length; i++) {
            // The root instance is replaced for each case, so the adapter built next reads that
            // case's palette. primaryAccent stays #808080 throughout.
            ApplicationInstance.setRootInstance(new NavigationHandler().createGsonBuilder().create().fromJson(
                    "{\"tintColor\":\"" + cases[i][1] + "\",\"displayOptions\":{\"palettes\":{\"sideMenu\":{\"primary\":\""
                            + cases[i][0] + "\",\"primaryAccent\":\"#808080\"}}}}", ApplicationInstance.class));
            ShareableRowAdapter<TableRow> adapter = new ShareableRowAdapter<>(activity, GlideApp.with(activity),
                    R.layout.app_menu_row, new ArrayList<>(Arrays.asList(new TableRow())));
            View selected = adapter.getView(0, null, null).findViewById(R.id.row_selected_indicator);
            // The case's primary colour serves as the assertion message, naming the case that
            // failed.
            assertEquals(cases[i][0], expected[i], ((ColorDrawable) selected.getBackground()).getColor());
        }
    }
}
