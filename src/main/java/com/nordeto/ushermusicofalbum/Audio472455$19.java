package com.nordeto.ushermusicofalbum;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows the unable_to_get_track_info toast instead of dialog 2.
 */
final class Audio472455$19
implements Runnable
{

	Audio472455$19(Audio472455 usheralbum)
	{
		outer = usheralbum;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio472455 outer;
}
