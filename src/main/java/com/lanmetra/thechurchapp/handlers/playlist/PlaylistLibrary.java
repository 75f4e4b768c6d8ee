package com.lanmetra.thechurchapp.handlers.playlist;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.MediaSet.MediaItem;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem.DownloadState;
import com.lanmetra.util.FileUtil;
import com.lanmetra.util.storage.ResourceNames;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The tracks known to the app with their download state, kept as JSON in the app's storage.
 * A library saved by an older version as XML is read once and then kept as JSON; files it left
 * in the legacy folders are moved into the AudioTrack folder.
 */
public class PlaylistLibrary {
    private static final String TAG = "PlaylistLibrary";
    /** Current storage, in the app's files folder. */
    static final String LIBRARY_FILE = "playlistLibrary.json";
    /** The older version's storage, in the app's files folder. */
    static final String LEGACY_LIBRARY_FILE = "playlistLibrary.xml";

    public interface Listener {
        void onLibraryChanged();

        void onItemUpdated(PlaylistItem item);
    }

    private static ArrayList<PlaylistItem> items;
    private static final List<Listener> listeners = new ArrayList<Listener>();

    /**
     * Reads the library from the app's storage; called when the app starts.
     */
    public static synchronized void load() {
        File dir = TheChurchApp.getAppContext().getFilesDir();
        File json = new File(dir, LIBRARY_FILE);
        File xml = new File(dir, LEGACY_LIBRARY_FILE);
        items = new ArrayList<PlaylistItem>();
        try {
            if (json.isFile()) {
                ArrayList<PlaylistItem> saved = PlaylistUtil.playlistFromJson(read(json));
                if (saved != null) {
                    items = saved;
                }
            } else if (xml.isFile()) {
                items = PlaylistUtil.deserializePlaylistFromXML(read(xml));
                saveState();
                if (json.isFile()) {
                    xml.delete();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Library not read: " + e);
        }
        for (PlaylistItem item : items) {
            if (PlaylistUtil.hasLegacyFilePaths(item))
                PlaylistUtil.migrateLegacyFilePaths(item);
        }
    }

    public static synchronized List<PlaylistItem> getItems() {
        if (items == null) {
            load();
        }
        return items;
    }

    public static synchronized void saveState() {
        if (items == null) {
            return;
        }
        try {
            File file = new File(TheChurchApp.getAppContext().getFilesDir(), LIBRARY_FILE);
            FileUtil.copy(new ByteArrayInputStream(PlaylistUtil.playlistToJson(items).getBytes("UTF-8")), file);
        } catch (IOException e) {
            Log.e(TAG, "Library not saved: " + e);
        }
    }

    /**
     * Gives items of a loaded playlist the download state the library knows for them; the others
     * are online files.
     */
    public static void applyDownloadStates(List<PlaylistItem> playlistItems) {
        for (PlaylistItem item : playlistItems) {
            PlaylistItem known = getItem(item.getId());
            if (known != null && known != item) {
                item.downloadState = known.downloadState;
                item.downloadedFilePath = known.downloadedFilePath;
            } else if (known == null && item.downloadState == DownloadState.UNKNOWN) {
                item.downloadState = DownloadState.ONLINE_FILE;
            }
        }
    }

    public static PlaylistItem getItem(String id) {
        for (PlaylistItem item : getItems()) {
            if (item.matches(id)) {
                return item;
            }
        }
        return null;
    }

    public static void addListener(Listener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Adds the item to the library and downloads its audio media into the AudioTrack folder on a
     * background thread: pending, in progress, then complete. A failed download takes the item out
     * of the library again.
     */
    public static void downloadItem(final PlaylistItem item, PlaylistHandler playlist) {
        MediaItem media = item.getAudioMediaItem();
        if (media == null || media.url == null) {
            item.showToastUnableToDownload();
            return;
        }
        if (item.appTitle == null && playlist != null) {
            item.appTitle = playlist.title;
        }

        PlaylistItem known = getItem(item.getId());
        if (known != null) {
            getItems().remove(known);
        }
        getItems().add(item);
        item.downloadState = DownloadState.DOWNLOAD_PENDING;
        onLibraryChanged();

        final URL url = media.url;
        final File target = new File(ResourceNames.getFolderName("AudioTrack"), new File(media.url.getPath()).getName());
        new Thread(new Runnable() {
            @Override
            public void run() {
                setState(item, DownloadState.DOWNLOAD_IN_PROGRESS, null);
                try {
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    if (connection.getResponseCode() / 100 != 2)
                        throw new IOException("HTTP " + connection.getResponseCode());
                    FileUtil.copy(connection.getInputStream(), target);
                    setState(item, DownloadState.DOWNLOAD_COMPLETE, target.getAbsolutePath());
                } catch (IOException e) {
                    Log.e(TAG, "Download failed: " + e);
                    target.delete();
                    setState(item, null, null);
                }
            }
        }).start();
    }

    /**
     * On the main thread: sets the item's state and file (a null state means the download failed
     * and the item leaves the library), saves the library and tells the listeners.
     */
    private static void setState(final PlaylistItem item, final DownloadState state, final String path) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (state == null) {
                    item.downloadState = DownloadState.ONLINE_FILE;
                    getItems().remove(item);
                    item.showToastUnableToDownload();
                } else {
                    item.downloadState = state;
                    if (path != null) {
                        item.downloadedFilePath = path;
                    }
                }
                saveState();
                for (Listener listener : new ArrayList<Listener>(listeners)) {
                    listener.onItemUpdated(item);
                }
                if (state == null) {
                    onLibraryChanged();
                }
            }
        });
    }

    private static void onLibraryChanged() {
        saveState();
        for (Listener listener : new ArrayList<Listener>(listeners)) {
            listener.onLibraryChanged();
        }
    }

    private static String read(File file) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FileUtil.copy(new FileInputStream(file), out);
        return out.toString("UTF-8");
    }
}
