package com.nordeto.ushermusicofalbum;

final class AudioActivity$18 implements Runnable {
	final AudioActivity this$0;
	final AudioItem item;

	AudioActivity$18(AudioActivity audio, AudioItem audioitem) {
		this$0 = audio;
		item = audioitem;
	}

	@Override
	public final void run() {
		// Same steps as a metadata result, but only the title and URL are known. The other fields
		// become empty strings.
		this$0.removeDialog(3);
		this$0.resetTrackInfo();
		this$0.hideLoadingViews();
		this$0.infoTitle = item.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoGenre = "";
		this$0.infoComment = "";
		this$0.infoUrl = item.url;
		this$0.updateTrackInfoViews();
		this$0.trackInfoReady = true;
		this$0.showDialog(2);
	}
}
