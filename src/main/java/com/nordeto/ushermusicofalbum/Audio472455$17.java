package com.nordeto.ushermusicofalbum;

final class Audio472455$17
implements MetadataCallback
{

	Audio472455$17(Audio472455 usheralbum, AudioItem audioItem)
	{
		outer = usheralbum;
		item = audioItem;
	}

	/**
	 * Fills the track fields from item and the metadata and sets trackInfoReady before showing
	 * dialog 2. A null metadata value leaves artist, album and year empty.
	 */
	@Override
	public final void onMetadata(TrackMetadata trackmetadata)
	{
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.trackTitle = item.title;
		if (null != trackmetadata)
		{
			outer.trackArtist = trackmetadata.artist;
			outer.trackAlbum = trackmetadata.album;
			outer.trackYear = trackmetadata.year;
		} else
		{
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}
		outer.trackComment = "";
		outer.trackPath = item.url;
		outer.updateTrackInfoViews();
		outer.trackInfoReady = true;
		outer.hideLoadingViews();
		// Shown last so the dialog finds every field already set.
		outer.showDialog(2);
	}

	final Audio472455 outer;
	final AudioItem item;
}
