package com.nordeto.ushermusicofalbum;

/**
 * Hands track results to Audio472455.handleMediaResult and keeps the message for some error codes.
 */
final class Audio472455$16
implements TrackInfoLoader.Callback
{

	Audio472455$16(Audio472455 usheralbum, AudioItem audioItem)
	{
		outer = usheralbum;
		item = audioItem;
	}

	@Override
	public final void onResult(TrackResult result)
	{
		outer.handleMediaResult(item, result);
	}

	@Override
	public final void onError(String message, int code)
	{
		// Only codes -1 and -3 store the message in errorMessage. All other codes are ignored.
		switch(code)
		{
		default:
			return;
		case -1: 
		case -3: 
			outer.errorMessage = message;
			break;
		}
	}

	final Audio472455 outer;
	final AudioItem item;
}
