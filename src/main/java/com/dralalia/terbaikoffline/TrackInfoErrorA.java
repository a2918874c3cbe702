/*
 * Runs on its Audio559876 owner to remove dialog 3 and show a long toast saying track info could
 * not be obtained.
 */
package com.dralalia.terbaikoffline;

import android.widget.Toast;

final class TrackInfoErrorA implements Runnable
{
	final Audio559876 owner;
	
	TrackInfoErrorA(Audio559876 owner)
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
