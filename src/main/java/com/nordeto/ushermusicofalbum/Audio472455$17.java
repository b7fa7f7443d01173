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
		Audio472455.access$5300(outer);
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
		outer.trackPath = item.path;
		Audio472455.access$5100(outer);
		outer.trackInfoReady = true;
		Audio472455.access$5500(outer);
		// Shown last so the dialog finds every field already set.
		outer.showDialog(2);
	}

	final Audio472455 outer;
	final AudioItem item;
}
