/*
 * Each test copies the example notes feed into a new temporary folder and serves that folder from
 * a fresh backend. Deletes and uploads made by the app then change only that copy, and the tests
 * check them by reading its tableRows. notes() builds the list handler from JSON; start and open
 * navigate and build the activity from the intent that was recorded; waitFor polls while running
 * the main looper; select imitates the user choosing rows. Together the tests cover deleting from
 * the list, the empty state, note events, and the editor's toolbar, saving, sharing, deleting and
 * subtitle.
 */
package com.lanmetra.thechurchapp.handlers.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.TestLauncher;
import com.lanmetra.thechurchapp.api.AsyncDataUploader;
import com.lanmetra.thechurchapp.handlers.common.BaseFragment;
import com.lanmetra.thechurchapp.handlers.common.DownloadStateHolder.DataState;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.thechurchapp.s_6G7TV3.R;
import com.lanmetra.util.Utils;

import backend.BackendServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The notes list and the note editor against the backend stand-in serving stubs/feeds/notes.json. */
@RunWith(RobolectricTestRunner.class)
public class NotesTest {
    /**
     * A new folder for each test, so no test sees changes made by an earlier one.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private BackendServer backend;
    private File feed;

    @Before
    public void startBackend() throws Exception {
        feed = new File(folder.getRoot(), "notes.json");
        // The stub itself is never served, so tests can write to the copy freely.
        Files.copy(Paths.get("stubs/feeds/notes.json"), feed.toPath());
        backend = TestLauncher.startBackend(folder.getRoot());
    }

    @After
    public void stopBackend() {
        TestLauncher.stopBackend(backend);
    }

    /** The notes list as a table row of the root feed holds it. */
    private static NoteListHandler notes() {
        // The app's Gson builder picks the handler class from handlerName, and the cast expects
        // "notes" to give a NoteListHandler.
        return (NoteListHandler) new NavigationHandler().createGsonBuilder().create().fromJson(
                "{\"handlerName\":\"notes\",\"feedUri\":\"notes\",\"authProviderId\":\"account\"}", NavigationHandler.class);
    }

    private static ActivityController<FragmentHostActivity> start(NavigationHandler handler) {
        Application app = RuntimeEnvironment.getApplication();
        // Under Robolectric, navigate only records the intent, and getNextStartedActivity takes it
        // back so the activity can be built from it.
        handler.navigate(app);
        return Robolectric.buildActivity(FragmentHostActivity.class, shadowOf(app).getNextStartedActivity()).setup();
    }

    private static FragmentHostActivity open(NavigationHandler handler) {
        return start(handler).get();
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        // Up to 150 rounds of 20 ms: sleeping gives background work such as uploads and the
        // backend time to run, and idle runs what they posted to the main thread.
        for (int i = 0; i < 150 && !done.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checking once more turns a timeout into an ordinary assertion failure.
        assertTrue(done.call());
    }

    private JsonArray rows() throws Exception {
        // The file is read again on every call, so it shows what the backend has written by then.
        return JsonParser.parseString(new String(Files.readAllBytes(feed.toPath()), StandardCharsets.UTF_8))
                .getAsJsonObject().getAsJsonArray("tableRows");
    }

    private NoteListFragment loadedList(FragmentHostActivity activity, int count) throws Exception {
        final NoteListFragment fragment = (NoteListFragment) activity.getFragment();
        // The wait is for the exact row count, not for any adapter at all.
        waitFor(() -> fragment.getListView().getAdapter() != null && fragment.getListView().getAdapter().getCount() == count);
        return fragment;
    }

    /** Selects the rows with a long-press on the first and taps on the others. */
    private static NoteListAdapter select(NoteListFragment fragment, int... positions) {
        ListView list = fragment.getListView();
        NoteListAdapter adapter = (NoteListAdapter) list.getAdapter();
        for (int i = 0; i < positions.length; i++) {
            // Row views come straight from the adapter, so nothing needs to be laid out on screen.
            View row = adapter.getView(positions[i], null, list);
            // The long-press starts selection mode, and each later tap toggles the row it hits.
            if (i == 0) fragment.onItemLongClick(list, row, positions[i], 0);
            else fragment.onItemClick(list, row, positions[i], 0);
        }
        return adapter;
    }

    @Test
    public void listDeletesSelectedNotesUntilEmpty() throws Exception {
        FragmentHostActivity activity = open(notes());
        NoteListFragment fragment = loadedList(activity, 3);

        // Long-press 0, then taps on 1, 2 and 2 again: row 2 is selected and then cleared, which
        // leaves rows 0 and 1, a count of 2.
        NoteListAdapter adapter = select(fragment, 0, 1, 2, 2);
        assertEquals(2, adapter.getSelectedCount());
        adapter.deleteSelected();
        assertEquals(String.format(activity.getString(R.string.notes_delete_multiple), 2), ShadowToast.getTextOfLatestToast());
        assertFalse(adapter.isSelectionMode());
        // The delete reaches the file only after the asynchronous upload, so this polls until one
        // row is left: the third note.
        waitFor(() -> rows().size() == 1);
        assertEquals("n-3", rows().get(0).getAsJsonObject().getAsJsonObject("handler").get("sapId").getAsString());

        // Lets the list take the removal before the last row is selected.
        shadowOf(Looper.getMainLooper()).idle();
        select(fragment, 0).deleteSelected();
        assertEquals(activity.getString(R.string.notes_delete_one), ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        // Emptying the list switches straight to the empty state view.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyStateView).getVisibility());
        waitFor(() -> rows().size() == 0);
    }

    @Test
    public void deleteGoesOnPastASelectedRowThatIsNoNote() throws Exception {
        // Rewrites the feed as a browser row followed by the first note, so the list holds a row
        // that is not a note.
        Files.write(feed.toPath(), ("{\"signedIn\":true,\"tableRows\":[{\"name\":\"Help\",\"handler\":{\"handlerName\":\"browser\","
                + "\"feedUri\":\"help\"}}," + rows().get(0) + "]}").getBytes(StandardCharsets.UTF_8));
        FragmentHostActivity activity = open(notes());
        // The long-press lands on the note at 1 and the tap on the browser row at 0, so both are
        // selected.
        NoteListAdapter adapter = select(loadedList(activity, 2), 1, 0);
        adapter.deleteSelected();
        assertEquals(0, adapter.getCount());
        // The toast counts both selected rows, and all rows leave the adapter.
        assertEquals(String.format(activity.getString(R.string.notes_delete_multiple), 2), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyFeedShowsEmptyStateAndCreateOpensEditor() throws Exception {
        // No rows, plus an initItem whose handler has the create command, which the create button
        // uses.
        Files.write(feed.toPath(), ("{\"signedIn\":true,\"tableRows\":[],\"initItem\":{\"name\":\"New\","
                + "\"handler\":{\"handlerName\":\"note\",\"command\":\"create\",\"feedSource\":\"notes\"}}}").getBytes(StandardCharsets.UTF_8));
        FragmentHostActivity activity = open(notes());
        waitFor(() -> activity.findViewById(R.id.emptyStateView).getVisibility() == View.VISIBLE);
        // With no rows the list is hidden and the empty state view shown instead.
        assertEquals(View.GONE, activity.findViewById(android.R.id.list).getVisibility());

        // The button starts the editor in a new activity, which is built from its intent.
        activity.findViewById(R.id.createNoteButton).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        FragmentHostActivity editor = Robolectric.buildActivity(FragmentHostActivity.class, next).setup().get();
        assertTrue(editor.getFragment() instanceof NoteEditorFragment);
    }

    @Test
    public void eventsWhileHiddenOnlyMarkTheListForReload() throws Exception {
        FragmentHostActivity activity = open(notes());
        NoteListFragment fragment = loadedList(activity, 3);
        NoteListHandler handler = (NoteListHandler) fragment.getNavigationHandler();
        AsyncDataUploader.UploadItem delete = new AsyncDataUploader.UploadItem();
        delete.operation = "DELETE";
        NoteHandler first = (NoteHandler) handler.tableRows.get(0).getHandler();

        // While the fragment is hidden, a DELETE event leaves the rows alone and only sets the
        // handler back to NOT_LOADED, so it reloads later.
        activity.getSupportFragmentManager().beginTransaction().hide(fragment).commitNow();
        new NoteEventBroadcaster(first, delete).broadcast();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, handler.tableRows.size());
        assertEquals(DataState.NOT_LOADED, handler.dataState);

        // Once the fragment is shown again, the same event removes the note in place: 3 rows
        // become 2, and the second note moves to the top.
        activity.getSupportFragmentManager().beginTransaction().show(fragment).commitNow();
        new NoteEventBroadcaster(first, delete).broadcast();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, handler.tableRows.size());
        assertEquals("n-2", ((NoteHandler) handler.tableRows.get(0).getHandler()).sapId);
    }

    @Test
    public void listRecreatedBySystemWithoutItsHandlerIgnoresNoteEvents() throws Exception {
        ActivityController<FragmentHostActivity> controller = start(notes());
        loadedList(controller.get(), 3);
        // Recreating the activity imitates the system restoring the screen, and the event that
        // follows must not replace the list fragment.
        controller.recreate();
        AsyncDataUploader.UploadItem delete = new AsyncDataUploader.UploadItem();
        delete.operation = "DELETE";
        new NoteEventBroadcaster(new NoteHandler(), delete).broadcast();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().getFragment() instanceof NoteListFragment);
    }

    private FragmentHostActivity openNote(int index) throws Exception {
        NoteListHandler handler = notes();
        // Parsing the copied feed fills tableRows without any network request.
        handler.parseJson(new String(Files.readAllBytes(feed.toPath()), StandardCharsets.UTF_8));
        return open(handler.tableRows.get(index).getHandler());
    }

    @Test
    public void editorRunsToolbarScriptsAndUploadsEdits() throws Exception {
        FragmentHostActivity activity = openNote(0);
        WebView web = activity.findViewById(R.id.webview);
        // The editor loads the page bundled with the app, with the note's data after the '#'.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("file:///android_asset/note_editor.html#"));
        NoteHandler note = (NoteHandler) ((BaseFragment) activity.getFragment()).getNavigationHandler();
        assertEquals(String.format(activity.getString(R.string.note_title_format_created), Utils.formatDate(note.updatedDate, true)),
                activity.getSupportActionBar().getSubtitle());

        activity.findViewById(R.id.button_bold).performClick();
        // Each toolbar button sends a call to the page's markdownEditor object.
        assertEquals("markdownEditor.toggleBold()", shadowOf(web).getLastEvaluatedJavascript());

        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://example.org/"));
        // EMPHASIS set to true selects the italic button, and rich formatting with input active
        // shows the toolbar.
        String callback = "{\"richFormattingEnabled\":true,\"inputActive\":true,\"callbackItems\":[{\"setting\":{\"featureType\":\"EMPHASIS\",\"value\":\"true\"}}]}";
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "note://callback?data=" + Uri.encode(callback)));
        assertTrue(activity.findViewById(R.id.button_italic).isSelected());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.richTextToolbar).getVisibility());

        // Moving the clock on 6 seconds fires the timed save, which asks the page for its
        // markdown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("markdownEditor.getMarkdown()"));
        // evaluateJavascript hands results back as JSON, so the object text is passed as a JSON
        // string literal.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(new Gson().toJson("{\"title\":\"Sunday!\",\"markdown\":\"New *text*\"}"));
        // Polls until the upload has renamed the first row in the served file.
        waitFor(() -> rows().get(0).getAsJsonObject().get("name").getAsString().equals("Sunday!"));
        JsonObject stored = rows().get(0).getAsJsonObject().getAsJsonObject("handler");
        assertEquals("New *text*", stored.get("currentMarkdown").getAsString());
        NoteListFragment list = loadedList(open(notes()), 3);
        // A list reopened from the file shows the body with its markdown removed: "New *text*"
        // becomes "New text".
        assertEquals("New text", ((TableRow) list.getListView().getAdapter().getItem(0)).getAlternative());
    }

    @Test
    public void refusedUploadDoesNotHoldBackLaterEdits() throws Exception {
        // A note with no feed source has its upload refused, and the test waits until that upload
        // has left the queue under its id.
        NoteHandler withoutFeed = new NoteHandler();
        withoutFeed.uploadEditedData("{\"title\":\"Lost\",\"markdown\":\"\"}");
        waitFor(() -> !AsyncDataUploader.getInstance().isQueued("UPDATE", withoutFeed.sapId));
        NoteListHandler handler = notes();
        handler.parseJson(new String(Files.readAllBytes(feed.toPath()), StandardCharsets.UTF_8));
        ((NoteHandler) handler.tableRows.get(1).getHandler()).uploadEditedData("{\"title\":\"Prayers\",\"markdown\":\"\"}");
        // An edit to a note in the feed made after that refusal still reaches the file.
        waitFor(() -> rows().get(1).getAsJsonObject().get("name").getAsString().equals("Prayers"));
    }

    private static Menu menu(FragmentHostActivity activity) {
        // A PopupMenu provides a bare Menu for the fragment to fill, with no action bar involved.
        Menu menu = new PopupMenu(activity, activity.findViewById(R.id.webview)).getMenu();
        activity.getFragment().onCreateOptionsMenu(menu, activity.getMenuInflater());
        return menu;
    }

    private static String shared(FragmentHostActivity activity, Menu menu) {
        // Running the share item starts the chooser, whose intent carries the share intent in
        // EXTRA_INTENT.
        menu.performIdentifierAction(R.id.menuitem_share, 0);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareOffersRenderedTextAndDeleteRemovesTheNote() throws Exception {
        FragmentHostActivity activity = openNote(0);
        Menu menu = menu(activity);

        String text = shared(activity, menu);
        // The shared text starts with the title line and holds the rendered body, with no markdown
        // asterisks.
        assertTrue(text, text.startsWith("Sunday\n") && text.contains("Grace and peace to you") && !text.contains("*"));
        // a note without a body shares its title alone, and one with neither shares nothing
        NoteHandler note = (NoteHandler) ((BaseFragment) activity.getFragment()).getNavigationHandler();
        note.currentMarkdown = null;
        // A new menu is built because the share intent is made when the menu is set up.
        assertEquals("Sunday", shared(activity, menu(activity)).trim());
        note.currentTitle = "";
        assertFalse(menu(activity).findItem(R.id.menuitem_share).isVisible());

        // This uses the first menu, and the dialog's positive button confirms the delete.
        menu.performIdentifierAction(R.id.menuitem_delete, 0);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.notes_delete_one), ShadowToast.getTextOfLatestToast());
        // After the delete the editor closes itself, and the served feed drops from 3 rows to 2.
        assertTrue(activity.isFinishing());
        waitFor(() -> rows().size() == 2);
    }

    @Test
    public void subtitleShowsCreatedOrEditedDate() throws Exception {
        NoteListHandler handler = notes();
        handler.parseJson(new String(Files.readAllBytes(feed.toPath()), StandardCharsets.UTF_8));
        // The second note in the feed is one that has been edited, so its subtitle uses the edited
        // format.
        NoteHandler edited = (NoteHandler) handler.tableRows.get(1).getHandler();
        String expected = String.format(RuntimeEnvironment.getApplication().getString(R.string.note_title_format_edited),
                Utils.formatDate(edited.updatedDate, true));
        assertEquals(expected, new NoteEditorFragment(edited).getSubtitle());
        // Switched to the create command, the same note gets no subtitle at all.
        edited.command = "create";
        assertNull(new NoteEditorFragment(edited).getSubtitle());
    }
}
