/*
 * Tests of PlayerController's movement through playlists built in memory from bare item ids, with
 * no feed, backend or screen. load wraps the ids in a PlaylistHandler and hands it to the shared
 * controller. tearDown shuts the controller down after each test, and JUnit builds a new test
 * object for each method, so the player field is fetched again after the previous shutdown.
 */
package com.lanmetra.thechurchapp.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.lanmetra.thechurchapp.handlers.playlist.PlaylistHandler;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.media.PlayerController.RepeatMode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/** Moving through a playlist: order, shuffle, repeat and the single-item skips. */
@RunWith(RobolectricTestRunner.class)
public class PlayerControllerTest {
    private final PlayerController player = PlayerController.getInstance();

    /**
     * Items carry only an id, which is all the navigation under test reads.
     */
    private PlaylistHandler load(String... ids) {
        PlaylistHandler playlist = new PlaylistHandler();
        playlist.items = new ArrayList<>();
        for (String id : ids) {
            PlaylistItem item = new PlaylistItem();
            item.id = id;
            playlist.items.add(item);
        }
        player.loadPlaylist(playlist);
        return playlist;
    }

    private String current() {
        return player.getCurrentItem().id;
    }

    @After
    public void tearDown() {
        PlayerController.shutdown();
    }

    @Test
    public void nextAndPreviousWrapOnlyWithRepeat() {
        load("a", "b", "c");
        // Without repeat, previous on the first item stays at "a", and three nexts from "a" stop
        // at the last item "c".
        player.previous();
        assertEquals("a", current());
        player.next();
        player.next();
        player.next();
        assertEquals("c", current());

        // One cycle gives REPEAT_ALL, after which next from "c" wraps to "a" and previous from "a"
        // wraps back to "c".
        player.cycleRepeatMode();
        assertEquals(RepeatMode.REPEAT_ALL, player.getRepeatMode());
        player.next();
        assertEquals("a", current());
        player.previous();
        assertEquals("c", current());
    }

    @Test
    public void shuffleKeepsTheCurrentItemAndPlaysEachOnce() {
        load("a", "b", "c", "d", "e");
        player.next();
        // Shuffling keeps "b" current. The four nexts that follow visit each of the other four
        // items exactly once.
        player.setShuffleEnabled(true);
        assertEquals("b", current());
        Set<String> played = new HashSet<>();
        for (int i = 0; i < 4; i++) {
            player.next();
            played.add(current());
        }
        assertEquals(4, played.size());
        assertEquals(false, played.contains("b"));

        String last = current();
        // Turning shuffle off keeps the item reached, whatever it was.
        player.setShuffleEnabled(false);
        assertEquals(last, current());
    }

    @Test
    public void singleItemSkipsFifteenSeconds() {
        load("a");
        // With a single item, next seeks forward 15000 ms instead of changing item: two calls
        // reach 30000, and previous goes back to 15000.
        player.next();
        player.next();
        assertEquals(30000, player.getPlayer().getCurrentPosition());
        player.previous();
        assertEquals(15000, player.getPlayer().getCurrentPosition());
        assertEquals("a", current());
    }

    @Test
    public void theSamePlaylistLoadedAgainKeepsItsPlace() {
        load("a", "b");
        player.next();
        PlaylistItem playing = player.getCurrentItem();
        // Loading the same ids again keeps the very same item object as current. A list with
        // different ids starts again at its first item.
        load("a", "b");
        assertSame(playing, player.getCurrentItem());
        load("a", "c");
        assertEquals("a", current());
    }
}
