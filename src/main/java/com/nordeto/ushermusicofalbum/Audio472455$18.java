package com.nordeto.ushermusicofalbum;

/**
 * Removes dialog 3, then shows dialog 2 with only the title and path known. Unlike Audio472455$17,
 * hideLoadingViews runs here before the fields are set.
 */
final class Audio472455$18
implements Runnable
{

	Audio472455$18(Audio472455 usheralbum, AudioItem audioItem)
	{
		outer = usheralbum;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.hideLoadingViews();
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackComment = "";
		outer.trackPath = item.url;
		outer.updateTrackInfoViews();
		outer.trackInfoReady = true;
		outer.showDialog(2);
	}

	final Audio472455 outer;
	final AudioItem item;
}
