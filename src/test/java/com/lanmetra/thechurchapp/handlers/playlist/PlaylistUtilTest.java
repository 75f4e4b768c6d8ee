/*
 * Unit tests for PlaylistUtil: parsing XML playlists, converting items to JSON and back, and
 * moving downloaded files out of a legacy external folder. The XML is assembled with track, and
 * its values are percent-encoded; the assertions show the parser decodes them, so "r%201" comes
 * back as "r 1". Each test builds its own items, so none depends on another.
 */
package com.lanmetra.thechurchapp.handlers.playlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.lanmetra.thechurchapp.dataObjects.MediaSet.MediaItem;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem.DownloadState;
import com.lanmetra.util.storage.ResourceNames;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistUtilTest {

    /**
     * Wraps a title and raw inner XML into one audioTrack element. Nothing is escaped here, so
     * callers pass values that are already encoded.
     */
    private static String track(String title, String inner) {
        return "<audioTrack><title>" + title + "</title>" + inner + "</audioTrack>";
    }

    @Test
    public void badTracksAreDroppedOthersKept() {
        // Three tracks: a non-numeric duration, a downloaded path with no state, and a bare title.
        List<PlaylistItem> items = PlaylistUtil.deserializePlaylistFromXML("<playlist>"
                + track("badNumber", "<duration>long</duration><alternativeRows/>")
                + track("kept", "<downloadedFilePath>%2Fk.mp3</downloadedFilePath><alternativeRows/>")
                + track("online", "")
                + "</playlist>");

        // Two of the three tracks survive, in input order. So index 0 is "kept" and index 1 is
        // "online"; the track whose duration is not a number is dropped.
        assertEquals(2, items.size());
        assertEquals("kept", items.get(0).title);
        // UNKNOWN with a downloaded file counts as downloaded; without one it stays UNKNOWN
        assertEquals(DownloadState.DOWNLOAD_COMPLETE, items.get(0).downloadState);
        assertEquals(DownloadState.UNKNOWN, items.get(1).downloadState);
        // a track saved without the alternativeRows element is kept with no rows
        assertTrue(items.get(1).alternativeRows.isEmpty());
        // Text that is not XML yields an empty list rather than an exception.
        assertEquals(0, PlaylistUtil.deserializePlaylistFromXML("not xml").size());
    }

    @Test
    public void jsonRoundTripKeepsExposedFields() {
        // Every exposed field is filled so that the JSON round trip covers each one. The URLs and
        // the alternative row are percent-encoded and must come back decoded.
        PlaylistItem item = PlaylistUtil.deserializePlaylistFromXML(track("T%20one",
                "<artist>A</artist><audioUrl>http%3A%2F%2Fexample.org%2Fa.mp3</audioUrl>"
                        + "<albumArtUrl>http%3A%2F%2Fexample.org%2Fa.png</albumArtUrl>"
                        + "<date>1500000000123</date><duration>61.5</duration><downloadable>true</downloadable>"
                        + "<lastPlayedPosition>42</lastPlayedPosition><downloadState>DOWNLOAD_PENDING</downloadState>"
                        + "<playTrackingData>{\"category\":\"sermon\"}</playTrackingData><sapId>s1</sapId>"
                        + "<alternativeRows><alternativeRow>r%201</alternativeRow></alternativeRows>")).get(0);
        // The id is set after parsing because this XML has no id element.
        item.id = "id1";
        String json = PlaylistUtil.playlistToJson(java.util.Collections.singletonList(item));

        PlaylistItem back = PlaylistUtil.playlistFromJson(json).get(0);

        // The date element is read as epoch milliseconds and must survive to the exact
        // millisecond, trailing 123 included.
        assertEquals(1500000000123L, back.date.getTime());
        MediaItem audio = back.getAudioMediaItem();
        assertEquals("http://example.org/a.mp3", audio.url.toString());
        // Passing 0, 0 and null only checks that some album art URL is present at all.
        assertNotNull(audio.images.getOptimalUrl(0, 0, null));
        assertEquals(61.5, audio.duration, 0);
        assertEquals("r 1", back.alternativeRows.get(0));
        assertEquals("sermon", back.playTrackingData.values.get("category").getAsString());
        // The reread item must still count as matching the item it came from.
        assertTrue(back.matches(item));
    }

    @Test
    public void legacyMoveUpdatesThePaths() throws Exception {
        // The stored paths below name /gone, where no file exists. After the move, the item must
        // point at the copies taken from this folder.
        File legacy = new File(Environment.getExternalStorageDirectory(), "Android/data/examplevendor/media/PlaylistItem/6G7TV3");
        legacy.mkdirs();
        Files.write(new File(legacy, "t.mp3").toPath(), new byte[]{1});
        Files.write(new File(legacy, "t.png").toPath(), new byte[]{2});
        PlaylistItem item = PlaylistUtil.deserializePlaylistFromXML(track("t",
                "<audioUrl>http%3A%2F%2Fexample.org%2Ft.mp3</audioUrl><albumArtFilePath>%2Fgone%2Ft.png</albumArtFilePath>"
                        + "<downloadedFilePath>%2Fgone%2Ft.mp3</downloadedFilePath><alternativeRows/>")).get(0);

        // Before the move the item counts as having legacy paths; the last assertion checks that
        // it no longer does.
        assertTrue(PlaylistUtil.hasLegacyFilePaths(item));
        PlaylistUtil.migrateLegacyFilePaths(item);

        String dir = ResourceNames.getFolderName("AudioTrack");
        assertEquals(new File(dir, "t.mp3").getAbsolutePath(), item.downloadedFilePath);
        // The album art goes to the same folder as the audio, and its path on the item is
        // rewritten too.
        assertEquals(new File(dir, "t.png").getAbsolutePath(), item.getAudioMediaItemImageDownloadPath());
        assertTrue(new File(item.downloadedFilePath).isFile());
        // The source image must be removed, showing that it was moved, not copied.
        assertFalse(new File(legacy, "t.png").exists());
        assertFalse(PlaylistUtil.hasLegacyFilePaths(item));
    }
}
