package com.nordeto.ushermusicofalbum;

final class AudioActivity$18 implements Runnable {
	final AudioActivity activity;
	final AudioItem item;

	AudioActivity$18(AudioActivity audio, AudioItem audioitem) {
		activity = audio;
		item = audioitem;
	}

	@Override
	public final void run() {
		// Same steps as a metadata result, but only the title and URL are known. The other fields
		// become empty strings.
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.hideLoadingViews();
		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoGenre = "";
		activity.infoComment = "";
		activity.infoUrl = item.url;
		activity.updateTrackInfoViews();
		activity.trackInfoReady = true;
		activity.showDialog(2);
	}
}
