/*
 * Checks the Playlist rules under Robolectric: how advance and previous move the current index
 * under each repeat and shuffle mode, that shuffling keeps the current track, how lists are
 * compared and searched, and that tracks keep their stream type, artist and list modes through a
 * saved JSON file and a Parcel. Most lists come from the list helper, so their items differ only
 * in URL and title. The file test ends by corrupting the saved file, so the loader must throw
 * IOException and record the failure.
 */
package com.dralalia.terbaikoffline;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The Playlist rules the screens, the managers and AudioService rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {
    /**
     * Each URL becomes an item titled "title " plus the URL, with an empty third field and STREAM
     * type. The id is set after construction so two lists can share it, and isSame compares it.
     */
    static Playlist list(String id, String... urls) {
        List<AudioItem> items = new ArrayList<>();
        for (String url : urls) {
            items.add(new AudioItem(url, "title " + url, "", StreamType.STREAM));
        }
        Playlist playlist = new Playlist(items);
        playlist.id = id;
        return playlist;
    }

    @Test
    public void advanceAndPreviousFollowRepeatAndShuffleModes() {
        Playlist p = list("p", "a", "b", "c");
        // With the default repeat mode, the end of the last of three tracks returns false, while a
        // manual advance from index 2 wraps to 0.
        p.setCurrentIndex(2);
        assertFalse("the last track ends the list", p.advance(Playlist.AdvanceReason.TRACK_END));
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals("a user's next wraps", 0, p.currentIndex());
        // Without repeat, previous from index 0 stays at 0.
        p.previous();
        assertEquals("previous stays at the first", 0, p.currentIndex());

        // ONE_TRACK replays index 0 on TRACK_END, but a MANUAL advance still moves on, from 0 to
        // 1.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.advance(Playlist.AdvanceReason.TRACK_END));
        assertEquals(0, p.currentIndex());
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, p.currentIndex());

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, previous goes from 1 to 0 and then wraps to 2; the track end at 2 wraps
        // back to 0.
        p.previous();
        p.previous();
        assertEquals("previous wraps to the last", 2, p.currentIndex());
        assertTrue(p.advance(Playlist.AdvanceReason.TRACK_END));
        assertEquals(0, p.currentIndex());

        // Repeating a shuffled list starts a new order of the same tracks.
        Playlist big = list("big", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11");
        // Same id and unshuffled order, so it serves as the reference for isSameOrder after the
        // wrap.
        Playlist before = list("big", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11");
        big.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        big.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        big.setCurrentIndex(11);
        assertTrue(big.advance(Playlist.AdvanceReason.TRACK_END));
        assertEquals(0, big.currentIndex());
        assertFalse(big.isSameOrder(before));
        // Every URL from 0 to 11 is still found, so the new order drops no track.
        for (int i = 0; i < 12; i++) {
            assertTrue(big.indexOfUrl(String.valueOf(i)) >= 0);
        }
    }

    @Test
    public void shuffleKeepsTheCurrentTrack() {
        Playlist p = list("p", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11");
        // The shuffle starts at index 5. The order must change, yet currentItem stays equal to the
        // track chosen before and all 12 tracks remain.
        p.setCurrentIndex(5);
        AudioItem current = p.currentItem();
        p.shuffle();
        assertFalse(p.isSameOrder(list("p", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11")));
        assertEquals(current, p.currentItem());
        assertEquals(12, p.size());
    }

    @Test
    public void comparesListsAndFindsTracks() {
        Playlist p = list("p", "a.wav", "http://h/b.mp3");
        Playlist copy = list("p", "a.wav", "http://h/b.mp3");
        Playlist reordered = list("p", "http://h/b.mp3", "a.wav");
        // isSame ignores order but not the id: the reordered list is the same, and the "q" list
        // with identical items is not.
        assertTrue(p.isSame(reordered) && !p.isSame(list("q", "a.wav", "http://h/b.mp3")));
        assertTrue(p.isSameOrder(copy) && !p.isSameOrder(reordered));
        // isSameOrder needs both the same tracks and the same order. matches holds for the list
        // itself but not for an equal copy.
        assertTrue(p.matches(p) && !p.matches(copy));

        // indexOf finds an item equal to the copy's item. The item with the same URL and a new
        // title is not found, so equality covers the title, while indexOfUrl goes by URL alone.
        assertEquals(1, p.indexOf(copy.itemAt(1)));
        assertEquals(-1, p.indexOf(new AudioItem("http://h/b.mp3", "renamed", "", StreamType.STREAM)));
        assertEquals(1, p.indexOfUrl("http://h/b.mp3"));
        assertEquals(-1, p.indexOfUrl("http://h/c.mp3"));
    }

    @Test
    public void tracksKeepTheirTypeThroughAFileAndAParcel() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The expander takes id "p", owner "owner" and parallel arrays: URLs, titles, a third
        // field and a type string per track. "file" gives a local track for a bare name and a
        // downloadable, non-live one for an http URL; "live" gives a live stream.
        Playlist p = new Playlist.PlaylistExpander("p", "owner").expand(
                new String[] {"a.wav", "http://h/b.mp3", "http://radio:8000/"},
                new String[] {"A", "B", "Radio"}, new String[] {"", "", ""},
                new String[] {"file", "file", "live"}).build();
        assertTrue(p.itemAt(0).isLocal() && !p.itemAt(0).isDownloadable());
        assertTrue(!p.itemAt(1).isLocal() && p.itemAt(1).isDownloadable() && !p.itemAt(1).streamType.isLive());
        assertTrue(p.itemAt(2).streamType.isLive());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.setCurrentIndex(1);
        // Modes, current index and an artist set after expansion must all come back from the file.
        p.itemAt(1).artist = "Artist";

        // The loader's timestamp must fall between this moment and the check after loading.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(p).save(context, "rules.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "rules.json");
        Playlist read = loader.getPlaylist(context);
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        assertTrue(read.isSame(p) && read.isSameOrder(p) && "owner".equals(read.ownerClass));
        assertEquals(1, read.currentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, read.shuffleMode);
        assertEquals("Artist", read.itemAt(1).artist);
        assertTrue(read.itemAt(2).streamType.isLive());

        // setDataPosition(0) rewinds the parcel before reading. The item read back is a new
        // object, equal to the live item and still live.
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(p.itemAt(2), 0);
        parcel.setDataPosition(0);
        AudioItem item = parcel.readParcelable(AudioItem.class.getClassLoader());
        assertNotSame(p.itemAt(2), item);
        assertEquals(p.itemAt(2), item);
        assertTrue(item.streamType.isLive());

        // The file is overwritten with truncated JSON whose array never closes, so the next load
        // must throw IOException and hasFailed must report it.
        try (FileOutputStream out = context.openFileOutput("rules.json", Context.MODE_PRIVATE)) {
            out.write("{\"timestamp\": 1, \"playlist\": [".getBytes(StandardCharsets.UTF_8));
        }
        try {
            loader.load(context, "rules.json");
            fail("a corrupt file must not load");
        } catch (IOException e) {
            assertTrue(loader.hasFailed());
        }
    }
}
