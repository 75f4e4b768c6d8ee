/*
 * Checks that PlaylistLibrary.load moves an XML library into the current storage. A bundled XML
 * resource is copied into the app's files directory under the legacy file name, and three audio
 * files are put in a folder on external storage. After load, every item must be downloaded, must
 * live in the AudioTrack folder, and must be written to the JSON library file. The old files and
 * the XML file must be gone, and the downloads screen must list the tracks.
 */
package com.lanmetra.thechurchapp.handlers.playlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem.DownloadState;
import com.lanmetra.util.storage.ResourceNames;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistLibraryTest {

    /** The older version's XML library and legacy files, read at app start, kept as JSON and listed in Downloads. */
    @Test
    public void appStartMigratesTheXmlLibrary() throws Exception {
        File filesDir = TheChurchApp.getAppContext().getFilesDir();
        File xml = new File(filesDir, PlaylistLibrary.LEGACY_LIBRARY_FILE);
        // The resource comes from the test classpath. Files.copy without a replace option throws
        // if the target exists, so the files directory must not yet hold the XML file.
        try (InputStream in = getClass().getResourceAsStream("/playlist/library.xml")) {
            Files.copy(in, xml.toPath());
        }
        File legacy = new File(Environment.getExternalStorageDirectory(), "Android/data/examplevendor/media/PlaylistItem");
        legacy.mkdirs();
        // Each file gets its own one-byte content.
        Files.write(new File(legacy, "a.mp3").toPath(), new byte[]{1});
        Files.write(new File(legacy, "b.mp3").toPath(), new byte[]{2});
        Files.write(new File(legacy, "c.mp3").toPath(), new byte[]{3});

        PlaylistLibrary.load();

        List<PlaylistItem> items = PlaylistLibrary.getItems();
        // the track saved without alternative rows is kept too
        assertEquals(3, items.size());
        // Each item's downloaded file must sit directly in this folder and must exist on disk
        // there.
        String audioDir = ResourceNames.getFolderName("AudioTrack");
        for (PlaylistItem item : items) {
            assertEquals(DownloadState.DOWNLOAD_COMPLETE, item.downloadState);
            assertEquals(audioDir, new File(item.downloadedFilePath).getParent());
            assertTrue(new File(item.downloadedFilePath).isFile());
        }
        // The source file must be gone after load, so the files were moved rather than copied.
        assertFalse(new File(legacy, "a.mp3").exists());
        assertFalse(xml.exists());

        // The JSON that load wrote is parsed and serialized again. Matching strings show that the
        // stored file holds exactly the items in memory.
        String json = new String(Files.readAllBytes(new File(filesDir, PlaylistLibrary.LIBRARY_FILE).toPath()), StandardCharsets.UTF_8);
        ArrayList<PlaylistItem> reread = PlaylistUtil.playlistFromJson(json);
        assertEquals(PlaylistUtil.playlistToJson(items), PlaylistUtil.playlistToJson(reread));

        // createFragment builds the downloads table from the loaded library without any activity.
        // Row 0 must carry the title and the alternative text taken from the XML.
        MediaDownloadsHandler downloads = new MediaDownloadsHandler();
        downloads.createFragment();
        assertEquals("Grace and Peace", downloads.tableRows.get(0).name);
        assertEquals("Ann Lee", downloads.tableRows.get(0).alternative);
    }
}
