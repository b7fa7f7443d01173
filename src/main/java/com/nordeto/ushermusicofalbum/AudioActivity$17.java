package com.nordeto.ushermusicofalbum;

final class AudioActivity$17 implements MetadataCallback {
	final AudioActivity activity;
	final AudioItem item;

	AudioActivity$17(AudioActivity audio, AudioItem audioitem) {
		activity = audio;
		item = audioitem;
	}

	@Override
	public final void onMetadata(TrackMetadata trackmetadata) {
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.infoTitle = item.title;
		// A null result still opens dialog 2, with artist, album and genre set to empty strings,
		// never null.
		if(trackmetadata != null) {
			activity.infoArtist = trackmetadata.artist;
			activity.infoAlbum = trackmetadata.album;
			activity.infoGenre = trackmetadata.genre;
		} else {
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoGenre = "";
		}
		activity.infoComment = "";
		activity.infoUrl = item.url;
		activity.updateTrackInfoViews();
		// Set after every info field has been filled in.
		activity.trackInfoReady = true;
		activity.hideLoadingViews();
		activity.showDialog(2);
	}
}
