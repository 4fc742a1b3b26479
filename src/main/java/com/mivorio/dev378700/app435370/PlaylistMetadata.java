package com.mivorio.dev378700.app435370;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * The fields a Playlist and its Playlist.PlaylistExpander share: the asset folder, the modes, the
 * current index and the metadata the playlist managers copy from a list into the expander that
 * replaces it. build() copies them all into the Playlist and PlaylistLoader saves and loads them
 * all, so a field added here is carried everywhere.
 */
abstract class PlaylistMetadata {
	/** Asset sub-folder "AudioNNNNN/playlist_K" that asset track uris are relative to. */
	public String folder;
	public Playlist.PlaylistSource source;
	public Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
	public Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	/** Row index of the current track, -1 for none. */
	public int currentIndex = -1;
	public int trackIndex;
	public int trackPosition;
	public int fileIndex;

	public String title;
	public String author;
	public String description;
	public String image;
	public String imageUrl;
	public String link;
	public String genre;
	public String album;
	public String artist;
	public String artistName;
	public String creator;
	public String annotation;
	public String info;
	public String copyright;
	public String artwork;
	public String artworkUrl;
	public String coverImage;
	public String coverUrl;
	public String subtitle;
	public String dateCreated;
	public String dateUpdated;
	public String baseUrl;
	public String basePath;
	public String sourcePath;
	public String folderPath;
	public String path;
	public String url;
	public String type;
	public String mediaType;
	public String trackType;
	public String sortOrder;
	public String filter;
	public String tag;
	public String ownerName;
	public String extra;
	public String extras;
	public String details;
	public String items;
	public String sources;
	public String files;
	public String fileNames;
	public String titles;
	public String descriptions;
	public String trackTypes;
	public String filesSource;
	public String titlesSource;
	public String descriptionsSource;
	public String trackTypesSource;
	public String PlaylistTitle;
	public String PlaylistType;
	public String ItemExtra;

	/** The shared fields, in no particular order. */
	static List<Field> sharedFields() {
		List<Field> fields = new ArrayList<>();
		for (Field field : PlaylistMetadata.class.getDeclaredFields()) {
			if (!Modifier.isStatic(field.getModifiers())) {
				fields.add(field);
			}
		}
		return fields;
	}

	void copySharedFieldsFrom(PlaylistMetadata other) {
		try {
			for (Field field : sharedFields()) {
				field.set(this, field.get(other));
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	boolean hasSameSharedFields(PlaylistMetadata other) {
		try {
			for (Field field : sharedFields()) {
				if (!AudioItem.equal(field.get(this), field.get(other))) {
					return false;
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		return true;
	}
}
