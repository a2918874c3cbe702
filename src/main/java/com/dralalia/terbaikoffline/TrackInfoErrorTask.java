/*
 * A Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.dralalia.terbaikoffline;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audio559876 audio;
    
    TrackInfoErrorTask(final Audio559876 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
