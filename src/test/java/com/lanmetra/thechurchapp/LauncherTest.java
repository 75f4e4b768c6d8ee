/*
 * A Robolectric test that starts the local backend on the example feed folder before each test,
 * launches the app, and checks the names of the root feed's rows and their order.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;

import android.widget.ListAdapter;
import android.widget.ListView;

import com.lanmetra.thechurchapp.handlers.table.TableRow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    private BackendServer backend;

    @Before
    public void startBackend() throws Exception {
        // The backend listens on a free port and publishes its address in the backend.url system
        // property, which the stop step clears.
        backend = TestLauncher.startBackend(TestLauncher.FEEDS);
    }

    @After
    public void stopBackend() {
        TestLauncher.stopBackend(backend);
    }

    @Test
    public void launcherShowsTheRootFeedRows() {
        ListView list = TestLauncher.rows(TestLauncher.launch());

        ListAdapter adapter = list.getAdapter();
        List<String> names = new ArrayList<>();
        // The loop starts past the header views, so only TableRow items are read and cast.
        for (int i = list.getHeaderViewsCount(); i < adapter.getCount(); i++) {
            names.add(((TableRow) adapter.getItem(i)).getName());
        }
        assertEquals(Arrays.asList("Sermons", "Reading plan", "Bible study", "Account", "News"), names);
    }
}
