/*
 * Runs on its Audio571738 owner to remove dialog 3 and show a long toast saying track info could
 * not be obtained.
 */
package com.dralalia.terbaikoffline;

import android.widget.Toast;

final class TrackInfoErrorB implements Runnable
{
	final Audio571738 owner;
	
	TrackInfoErrorB(Audio571738 owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
