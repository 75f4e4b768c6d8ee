/*
 * Converts saved playlists between XML, JSON and PlaylistItem objects, and moves their files out
 * of old storage locations. An XML playlist is parsed whole, each audioTrack element is turned
 * back into its own string, and a SAX parser with one listener per child element fills a
 * PlaylistItem from it. JSON goes through a Gson from getGsonBuilderForPlaylist. The legacy
 * helpers find a track's audio and image files by file name in up to two external-storage
 * directories, move them into the AudioTrack folder and save the library after each path change.
 */
package com.lanmetra.thechurchapp.handlers.playlist;

import android.os.Environment;
import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.reflect.TypeToken;
import com.lanmetra.thechurchapp.api.PlayTrackingData;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.dataObjects.MediaSet.MediaFormat;
import com.lanmetra.thechurchapp.dataObjects.MediaSet.MediaItem;
import com.lanmetra.thechurchapp.handlers.common.ExposeTypeAdapters;
import com.lanmetra.thechurchapp.handlers.common.TypeAdapterFactories;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem.DownloadState;
import com.lanmetra.util.storage.ResourceNames;
import com.lanmetra.util.XmlUtil;
import com.lanmetra.util.FileUtil;
import com.lanmetra.util.StringUtil;

import java.io.File;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class PlaylistUtil {
	private static final String TAG = "PlaylistUtil";

	/**
	 * Tag of one track: used to find every track in the whole document and as the SAX root when
	 * one track is parsed on its own.
	 */
	public static final String SERIALIZED_ROOT_ELEMENT = "audioTrack";

	/**
	 * Order matters, since items are compared pairwise with PlaylistItem.matches. The same list
	 * object, including two nulls, is equal; one null list is never equal to anything else.
	 */
	public static boolean comparePlaylist(List<PlaylistItem> pl1, List<PlaylistItem> pl2) {
		// Use reference equality for simple case
		if (pl1 == pl2) return true;
		
		// If anything is null or sizes not equal, return false
		if ((pl1 == null || pl2 == null) || (pl1.size() != pl2.size())) return false;
		
		boolean areDifferent = false;
		for (int i = 0; i < pl1.size(); i++) {
			if (!pl1.get(i).matches(pl2.get(i))) {
				areDifferent = true;
				break;
			}
		}
		
		return !areDifferent;
	}

	/**
	 * Never returns null: unparseable XML gives an empty list. Each track is parsed separately, so
	 * a track that fails is left out while the others are still returned.
	 */
	public static ArrayList<PlaylistItem> deserializePlaylistFromXML(String xmlData) {
		ArrayList<PlaylistItem> playlistItems = new ArrayList<PlaylistItem>();
		
		Document document = getDocumentFromXml(xmlData);
		if (document == null)
            Log.d(TAG, "There are no audio items to deserialize");
		else {
			NodeList nodeList = document.getElementsByTagName(SERIALIZED_ROOT_ELEMENT);
			for (int i = 0; i < nodeList.getLength(); i++) {
				
				String audioItemXml = XmlUtil.nodeToString(nodeList.item(i));
				PlaylistItem playlistItem = deserializePlaylistItemFromXML(audioItemXml);
				if (playlistItem != null) playlistItems.add(playlistItem);
				
			}
		}
		
		return playlistItems;
	}
	
	/**
	 * Returns null for blank input or when the parse throws, including an exception thrown from
	 * inside a listener; the listeners all write into the one final item, which is handed back
	 * only after the parse finishes.
	 */
	private static PlaylistItem deserializePlaylistItemFromXML(String xmlData) {
		PlaylistItem playlistItem = null;
		
		if ( !StringUtil.hasText(xmlData) ) return null;

		// Prepend the XML declaration
		xmlData = String.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>%s", xmlData);
		
		final PlaylistItem item = new PlaylistItem();
		final ArrayList<String> rows = new ArrayList<String>();

		RootElement root = new RootElement(SERIALIZED_ROOT_ELEMENT);
		// A track without an alternativeRows element gets an empty list of rows.
		Element alternativeRows = root.getChild("alternativeRows");

		// Text bodies are stored URL-encoded, so each listener decodes before assigning.
		root.getChild("appTitle").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				item.appTitle = URLDecoder.decode(body);
			}
		});

		root.getChild("title").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				item.title = URLDecoder.decode(body);
			}
		});
		
		root.getChild("artist").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				item.artist = URLDecoder.decode(body);
			}
		});

		root.getChild("albumArtUrl").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				// Media fields all go into media.get(0), created on demand, so the order of
				// elements does not matter. Any failure building the image URL is swallowed,
				// leaving the track without art but still kept.
				try {
					item.ensureMediaSetHasAtLeastOneItem();
					MediaItem mediaItem = item.media.get(0);
					if (mediaItem.images == null) {
						mediaItem.images = new ImageSet();
					}
					mediaItem.images.addItem(StringUtil.toUrl(TAG, URLDecoder.decode(body)), 0, null);
				}
				catch (Exception ex) {
				}
			}
		});
		
		root.getChild("albumArtFilePath").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				item.ensureMediaSetHasAtLeastOneItem();
				MediaItem mediaItem = item.media.get(0);
				mediaItem.imageDownloadPath = StringUtil.toFilePath(TAG, URLDecoder.decode(body));
			}
		});
		
		root.getChild("audioUrl").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				try {
					item.ensureMediaSetHasAtLeastOneItem();
					MediaItem mediaItem = item.media.get(0);
					mediaItem.url = StringUtil.toUrl(TAG, URLDecoder.decode(body));
					mediaItem.format = MediaFormat.AUDIO;
				}
				catch (Exception ex) {
				}
			}
		});
		
		root.getChild("downloadedFilePath").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				item.downloadedFilePath = URLDecoder.decode(body);
			}
		});
		
		root.getChild("date").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				// Epoch milliseconds; an empty element gives a null date, while non-numeric text
				// throws out of the parse and drops the track.
				item.date = StringUtil.hasText(body) ? new Date(new Long(URLDecoder.decode(body))) : null;
			}
		});
		
		root.getChild("duration").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				item.ensureMediaSetHasAtLeastOneItem();
				MediaItem mediaItem = item.media.get(0);
				// Text that is not a number throws NumberFormatException out of the parse, and the
				// whole track is dropped.
				mediaItem.duration = new Double(URLDecoder.decode(body));
			}
		});
		
		root.getChild("lastPlayedPosition").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				item.lastPlayedPosition = new Integer(URLDecoder.decode(body));
			}
		});
		
		root.getChild("downloadable").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				item.ensureMediaSetHasAtLeastOneItem();
				MediaItem mediaItem = item.media.get(0);
				// parseBoolean gives true only for "true" in any letter case; anything else, empty
				// included, is false.
				mediaItem.downloadable = Boolean.parseBoolean(URLDecoder.decode(body));
			}
		});
		
		root.getChild("downloadState").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				// valueOf needs an exact constant name; an unknown or empty name throws and drops
				// the track.
				item.downloadState = DownloadState.valueOf(URLDecoder.decode(body));
			}
		});
		
		root.getChild("playTrackingData").setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                // This body is JSON and is passed on without URL decoding.
                item.playTrackingData = PlayTrackingData.fromJson(body);
            }
        });
		
		root.getChild("sapId").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				item.ensureMediaSetHasAtLeastOneItem();
				MediaItem mediaItem = item.media.get(0);
				mediaItem.sapId = URLDecoder.decode(body);
			}
		});

		alternativeRows.getChild("alternativeRow").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				rows.add(URLDecoder.decode(body));
			}
		});

		try {
			Xml.parse(xmlData, root.getContentHandler());
			item.alternativeRows = rows;
			// A track still in the UNKNOWN state that has a downloaded file path is treated as
			// fully downloaded.
			if (item.downloadState == DownloadState.UNKNOWN 
					&& StringUtil.hasText(item.downloadedFilePath))
				item.downloadState = DownloadState.DOWNLOAD_COMPLETE;
			
			playlistItem = item;
		}
		catch (Exception e) {
			Log.d(TAG, "Deserialize Error: " + e);
		}

		return playlistItem;
	}

	/**
	 * Logs and returns null on any parse failure; deserializePlaylistFromXML treats null as an
	 * empty playlist.
	 */
	private static Document getDocumentFromXml(String dataAsXml) {
		Document document = null;
		try {
			document = XmlUtil.parseDocument(dataAsXml);
		}
		catch (Exception e) {
			Log.e(TAG, e.toString());
			document = null;
		}

		return document;
	}
	
	public static GsonBuilder getGsonBuilderForPlaylist() {
    	Type listType = new TypeToken<ArrayList<PlaylistItem>>() {}.getType();

    	GsonBuilder builder = new GsonBuilder().excludeFieldsWithoutExposeAnnotation();
    	
    	builder.registerTypeAdapter(listType, new InstanceCreator<ArrayList<PlaylistItem>>() {
			@Override
			public ArrayList<PlaylistItem> createInstance( Type type ) {
				return new ArrayList<PlaylistItem>();}});
    	
    	builder.registerTypeAdapterFactory(ExposeTypeAdapters.FACTORY);
		builder.registerTypeAdapterFactory(TypeAdapterFactories.FACTORY);

		return builder;
	}

	/**
	 * Root directory first, then its subfolder; only directories that exist are included, so the
	 * list may be empty.
	 */
	public static List<File> getLegacyDirectories() {
		List<File> dirs = new ArrayList<File>();

		File dir = getLegacyDirectoryRoot();
		if (dir != null)
			dirs.add(dir);
		dir = getLegacyDirectoryWithFriendlyName();
		if (dir != null)
			dirs.add(dir);

		return dirs;
	}

	private static File getLegacyDirectoryRoot() {
		// The regex strips everything up to the last dot of the class name, so the last path
		// segment is PlaylistItem; null is returned when the folder does not exist.
		String path = String.format(
				"%s%s/",
				"/Android/data/examplevendor/media/",
				PlaylistItem.class.getName().replaceAll(".*\\.", ""));

		File dir = new File(Environment.getExternalStorageDirectory(), path);
		if (dir.exists())
			return dir;

		return null;
	}

	public static File getLegacyDirectoryWithFriendlyName() {
		File dir = new File(getLegacyDirectoryRoot(), "6G7TV3");
		if (dir.exists())
			return dir;

		return null;
	}

	/**
	 * Keeps only the file name and looks for it in each legacy directory in order, returning the
	 * first existing match: "/any/dir/track.mp3" becomes "<legacy dir>/track.mp3". A null or empty
	 * name gives null.
	 */
	private static String getLegacyFilePath(String newFilePath) {
		final String fileName = newFilePath != null ? new File(newFilePath).getName() : null;
		if (StringUtil.isEmpty(fileName))
			return null;

		for (File dir : getLegacyDirectories()) {
			String path = String.format("%s/%s", dir.getAbsolutePath(), fileName);
			if (FileUtil.exists(path))
				return path;
		}

		return null;
	}

	public static boolean hasLegacyFilePaths(PlaylistItem item) {
    	return getLegacyFilePath(item.downloadedFilePath) != null
        	|| getLegacyFilePath(item.getAudioMediaItemImageDownloadPath()) != null;
    }

	/**
	 * Audio and image are moved independently; each one that moves gets its new path stored and
	 * the library saved. A move that returns null leaves the old path in place.
	 */
	public static void migrateLegacyFilePaths(PlaylistItem item) {
		// the new output dir
    	final String dir = ResourceNames.getFolderName("AudioTrack");

		String path = getLegacyFilePath(item.downloadedFilePath);
		if (path != null) {
			path = FileUtil.moveToDirectory(path, dir);
			if (path != null) {
				item.downloadedFilePath = path;
				PlaylistLibrary.saveState();
			}
		}
		path = getLegacyFilePath(item.getAudioMediaItemImageDownloadPath());
		if (path != null) {
			path = FileUtil.moveToDirectory(path, dir);
			// The image path is recorded only when there is an audio media item to hold it.
			if (path != null && item.getAudioMediaItem() != null) {
				item.getAudioMediaItem().imageDownloadPath = path;
				PlaylistLibrary.saveState();
			}
		}
	}

	public static ArrayList<PlaylistItem> playlistFromJson(String json) {
		Type listType = new TypeToken<ArrayList<PlaylistItem>>() {}.getType();
		// Builds a new Gson on each call; the TypeToken keeps the element type so items come back
		// as PlaylistItem.
		return getGsonBuilderForPlaylist().create().fromJson(json, listType);
	}
	
	public static String playlistToJson(List<PlaylistItem> items) {
		String jsonPlaylist = getGsonBuilderForPlaylist().create().toJson(items);
		return jsonPlaylist != null ? jsonPlaylist : "";
	}
}
