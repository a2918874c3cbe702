/*
 * Checks, on both screens, the track-info dialog that a row's context menu opens, for a bundled
 * asset, a remote file and a live stream. Each case prepares what the lookup will read: metadata
 * keyed in the shadow MediaMetadataRetriever, a playlist saved before the screen starts, or the
 * status page TestServer serves at /7.html. trackInfo picks menu group 6 and expects a progress
 * dialog at once. It then polls until another dialog replaces it, which gives the lookup's
 * background work time to finish.
 */
package com.dralalia.terbaikoffline;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A row's track info, from asset or remote metadata or a live stream's status. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The values reappear in the dialog as 5 listeners, 4 unique, 10 peak, 100 max and 128 kbps;
     * the title "Song, Live" takes the rest of the line, comma included.
     */
    static final String STATUS_PAGE = "<html><body>5,1,10,100,4,128,Song, Live</body></html>";
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        Services.reset();
        // Each test gets its own server with the status page in place, and tearDown closes it.
        server = new TestServer().put("/7.html", "text/html", STATUS_PAGE);
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** The track-info dialog's text of a view, or null when the view is hidden. */
    static String shown(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden view counts as null, so an expected null asserts that the field is not shown.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    static void await(BooleanSupplier condition) throws Exception {
        // Polls up to 200 times with 20 ms sleeps, about 4 s, idling the main looper each time so
        // results posted from other threads are handled; fails if the condition never holds.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Asks for a row's track info and returns the track-info dialog once it shows. */
    static Dialog trackInfo(Activity screen, int row) throws Exception {
        screen.onContextItemSelected(Screens.menuItem(Screens.rowMenu(screen, row), 6));
        // The progress dialog shows at once, as the lookup starts.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void assetTrackShowsItsMetadata() throws Exception {
        // Every asset file descriptor becomes the data-source key "asset", so metadata added under
        // that key answers for whichever bundled track is looked up.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        for (Class<? extends Activity> cls : Arrays.asList(Audio559876.class, Audio571738.class)) {
            Activity screen = Screens.start(cls).get();
            // The title comes from the adapter, so the check holds whatever the screen's first
            // track is.
            String title = ((AudioItem) ((AudioListAdapter) Screens.list(screen).getAdapter()).getItem(0)).title;
            Dialog dialog = trackInfo(screen, 0);
            assertEquals(title, shown(dialog, R.id.title_text));
            assertEquals("The Artist", shown(dialog, R.id.artist_text));
            // No album is given for the asset and it is no live stream, so both fields stay
            // hidden.
            assertEquals(null, shown(dialog, R.id.album_text));
            assertEquals("2024", shown(dialog, R.id.year_text));
            assertEquals(null, shown(dialog, R.id.shoutcast_text));
            dialog.dismiss();
        }
    }

    @Test
    public void remoteTrackShowsItsMetadata() throws Exception {
        String url = server.url("/remote.mp3");
        // The metadata is keyed by the same URL string the remote track uses as its source.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        for (Class<? extends Activity> cls : Arrays.asList(Audio559876.class, Audio571738.class)) {
            // Written before the start so the screen loads this single remote track as row 0.
            Screens.savePlaylist(cls, new AudioItem(url, "Remote", "A remote track", StreamType.STREAM));
            Activity screen = Screens.start(cls).get();
            Dialog dialog = trackInfo(screen, 0);
            assertEquals("Remote", shown(dialog, R.id.title_text));
            assertEquals("The Album", shown(dialog, R.id.album_text));
            assertEquals("A remote track", shown(dialog, R.id.description_text));
            dialog.dismiss();
        }
    }

    @Test
    public void liveStreamShowsTheServerStatus() throws Exception {
        for (Class<? extends Activity> cls : Arrays.asList(Audio559876.class, Audio571738.class)) {
            // The stream lives at /stream on the test server, and its status is asked for at
            // /7.html on the same host.
            Screens.savePlaylist(cls, new AudioItem(server.url("/stream"), "Radio", "", StreamType.LIVE));
            Activity screen = Screens.start(cls).get();
            Dialog dialog = trackInfo(screen, 0);
            // Lines are joined with the platform line separator, as the dialog text uses.
            String ln = System.getProperty("line.separator");
            assertEquals("Radio" + ln + ln + "Song, Live", shown(dialog, R.id.title_text));
            assertEquals(String.join(ln, "Online", "Listeners: 5 (4 unique)", "Peak listeners: 10",
                    "Max listeners: 100", "Bitrate: 128 kbps"), shown(dialog, R.id.shoutcast_text));
            dialog.dismiss();
        }
    }

    /** A server without a status page is asked once; later the stream shows without its status. */
    @Test
    public void badStatusPageIsNotAskedForAgain() throws Exception {
        // Replaces the status page with one that holds no status line.
        server.put("/7.html", "text/html", "<html><body>not a status page</body></html>");
        for (Class<? extends Activity> cls : Arrays.asList(Audio559876.class, Audio571738.class)) {
            // Cleared for each screen so that only that screen's requests are counted.
            server.paths.clear();
            Screens.savePlaylist(cls, new AudioItem(server.url("/stream"), "Radio", "", StreamType.LIVE));
            Activity screen = Screens.start(cls).get();
            for (int i = 0; i < 2; i++) {
                Dialog dialog = trackInfo(screen, 0);
                assertEquals("Radio", shown(dialog, R.id.title_text));
                assertEquals(null, shown(dialog, R.id.shoutcast_text));
                dialog.dismiss();
            }
            // Two lookups make only one request to /7.html and none to the stream.
            assertEquals(Arrays.asList("/7.html"), server.paths);
        }
    }

    /** Without a track to look up, the progress dialog closes and the error toast shows. */
    @Test
    public void nothingToLookUpShowsTheErrorToast() throws Exception {
        for (Class<? extends Activity> cls : Arrays.asList(Audio559876.class, Audio571738.class)) {
            Activity screen = Screens.start(cls).get();
            // Shows dialog 3 directly, without choosing a row first, so there is no track to look
            // up.
            screen.showDialog(3);
            Services.idle();
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.unable_to_get_track_info),
                    ShadowToast.getTextOfLatestToast());
            // The latest dialog must be closed by the time the toast has shown.
            assertTrue(!ShadowDialog.getLatestDialog().isShowing());
        }
    }
}
