package com.nordeto.ushermusicofalbum;

final class AudioActivity$17 implements MetadataCallback {
	final AudioActivity this$0;
	final AudioItem item;

	AudioActivity$17(AudioActivity audio, AudioItem audioitem) {
		this$0 = audio;
		item = audioitem;
	}

	@Override
	public final void onMetadata(TrackMetadata trackmetadata) {
		this$0.removeDialog(3);
		this$0.resetTrackInfo();
		this$0.infoTitle = item.title;
		// A null result still opens dialog 2, with artist, album and genre set to empty strings,
		// never null.
		if(trackmetadata != null) {
			this$0.infoArtist = trackmetadata.artist;
			this$0.infoAlbum = trackmetadata.album;
			this$0.infoGenre = trackmetadata.genre;
		} else {
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoGenre = "";
		}
		this$0.infoComment = "";
		this$0.infoUrl = item.url;
		this$0.updateTrackInfoViews();
		// Set after every info field has been filled in.
		this$0.trackInfoReady = true;
		this$0.hideLoadingViews();
		this$0.showDialog(2);
	}
}
