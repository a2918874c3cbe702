/*
 * Keeps the tracks plus a current index that is either -1 or valid, and moves that index for
 * previous, next, track end and shuffle according to the repeat and shuffle modes. Three nested
 * classes create or persist instances. PlaylistBuilder turns resource arrays into tracks.
 * PlaylistExpander fetches RSS feeds for podcast entries and adds their episodes. PlaylistLoader
 * writes a list with its settings and current index to a JSON file and reads it back. The builder
 * and the expander each give a built Playlist its own copy of their items.
 */
package com.dralalia.terbaikoffline;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index. A screen builds it from its four resource arrays
 * (files, titles, descriptions, track types); a list whose types name a podcast feed is expanded
 * by its playlist manager, which replaces each feed by its episodes.
 */
public class Playlist {
    /** Track types in a screen's track_types array. */
    static final String TYPE_LIVE = "live";
    static final String TYPE_PODCAST = "podcast";

    /** Bundled tracks lie in this folder of the assets. */
    static final String ASSET_FOLDER = "audio";

    /**
     * ONE_TRACK matters only in advance() at a track's end; ALL_TRACKS lets previous() wrap at the
     * first track and a track's end wrap past the last.
     */
    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * SHUFFLE only triggers a reshuffle in advance() when the list wraps to the start; shuffle()
     * reorders whatever the mode.
     */
    enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** MANUAL is a user's next; TRACK_END is the end of the playing track. */
    enum AdvanceReason { MANUAL, TRACK_END }

    enum Source { AUTOMATIC }

    /**
     * The identity isSame() compares; with a null id, isSame is false even against this same
     * instance.
     */
    String id;
    /**
     * PlaylistBuilder sets it to the runtime class name of the Context it was given.
     */
    String ownerClass;
    String folder = ASSET_FOLDER;
    Source source = Source.AUTOMATIC;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Not written by PlaylistLoader, so a loaded list always starts as Stopped.
     */
    AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    String creator;
    String info;
    String annotation;
    String image;

    /**
     * Stored as given, not copied: shuffle() and advance() reorder it in place, so a list passed
     * to the constructor changes with it.
     */
    private final List<AudioItem> items;
    /**
     * -1 means no current track; setCurrentIndex, previous, advance and shuffle only ever store -1
     * or an index inside the list.
     */
    private int currentIndex = -1;

    Playlist(List<AudioItem> items) {
        this.items = items;
    }

    int size() {
        return items.size();
    }

    boolean isValid(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem itemAt(int index) {
        // Out-of-range indexes, -1 included, give null instead of throwing, which is how
        // currentItem() returns null when nothing is current.
        return isValid(index) ? items.get(index) : null;
    }

    String urlAt(int index) {
        return isValid(index) ? items.get(index).url : null;
    }

    int currentIndex() {
        return currentIndex;
    }

    AudioItem currentItem() {
        return itemAt(currentIndex);
    }

    /** -1 clears the current track; other invalid indexes are ignored. */
    void setCurrentIndex(int index) {
        if (index == -1 || isValid(index)) {
            currentIndex = index;
        }
    }

    boolean isCurrentIndex(int index) {
        // Checking -1 first keeps isCurrentIndex(-1) false while no track is current.
        return index != -1 && index == currentIndex;
    }

    int indexOf(AudioItem item) {
        // Uses List.indexOf, so it finds the first element equal to item by equals, or -1.
        return items.indexOf(item);
    }

    int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null url finds the first item whose
            // url is also null.
            if (TextUtils.equals(items.get(i).url, url)) {
                return i;
            }
        }
        return -1;
    }

    /** The same list: the same id, whatever the instance, order or current track. */
    boolean isSame(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    boolean isSameOrder(Playlist other) {
        // Compares the item lists element by element, so the same tracks in another order differ;
        // id and current index play no part.
        return other != null && items.equals(other.items);
    }

    /** The very same instance. */
    boolean matches(Object other) {
        return this == other;
    }

    /** Kept for debug builds, which check the lists' invariants; release builds check nothing. */
    static void checkConsistency() {
    }

    /** Reorders the tracks at random; the current track stays current. */
    void shuffle() {
        // After the shuffle, the current track is found again by indexOf; if equal items repeat,
        // it lands on the first of them.
        AudioItem current = currentItem();
        Collections.shuffle(items);
        if (current != null) {
            currentIndex = items.indexOf(current);
        }
    }

    /** Steps back one track; at the first it wraps to the last only when repeating all tracks. */
    void previous() {
        if (items.isEmpty()) {
            return;
        }
        if (currentIndex > 0) {
            currentIndex--;
        } else {
            // From index 0 or -1, ALL_TRACKS moves to the last index (4 of 5 tracks), while the
            // other modes settle on 0.
            currentIndex = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
        }
    }

    /**
     * Moves to the next track. At a track's end ONE_TRACK keeps the track, and past the last
     * track only ALL_TRACKS starts over (reshuffled in SHUFFLE mode); a user's next always wraps.
     * Returns false when there is no next track to play.
     */
    boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            currentIndex = -1;
            return false;
        }
        // Repeating one track needs a valid current index; from -1 the code falls through and
        // starts at track 0.
        if (reason == AdvanceReason.TRACK_END && repeatMode == RepeatMode.ONE_TRACK && isValid(currentIndex)) {
            return true;
        }
        int next = currentIndex + 1;
        // Example with 3 tracks at index 2: TRACK_END with OFF returns false, while MANUAL, or
        // TRACK_END with ALL_TRACKS, moves to 0 after any reshuffle.
        if (next >= items.size()) {
            if (reason == AdvanceReason.TRACK_END && repeatMode != RepeatMode.ALL_TRACKS) {
                // The index is left unchanged, still on the finished track.
                return false;
            }
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // The reshuffle comes before the reset to 0, so a new round starts on a random
                // track; unlike shuffle(), the old current track is not followed.
                Collections.shuffle(items);
            }
            next = 0;
        }
        currentIndex = next;
        return true;
    }

    /** True when a type names a podcast feed with a file, which expanding replaces. */
    static boolean canExpand(Context context, int typesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesResId);
        String[] files = res.getStringArray(filesResId);
        // Pairs are checked only up to the shorter array, and a podcast type with an empty file
        // does not count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TYPE_PODCAST.equals(types[i]) && !TextUtils.isEmpty(files[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Any type other than TYPE_LIVE becomes StreamType.STREAM here; TYPE_PODCAST itself matters
     * only to canExpand and the expander.
     */
    private static AudioItem newItem(String file, String title, String description, String type) {
        return new AudioItem(file, title, description,
                TYPE_LIVE.equals(type) ? StreamType.LIVE : StreamType.STREAM);
    }

    /**
     * A null array or an index past its end yields an empty string, so shorter titles,
     * descriptions or types arrays never throw.
     */
    private static String at(String[] values, int index) {
        return values != null && index < values.length ? values[index] : "";
    }

    /** Builds a screen's list from its resource arrays. */
    static class PlaylistBuilder {
        String id;
        String ownerClass;
        Source source = Source.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        PlaylistBuilder(Context context) {
            ownerClass = context.getClass().getName();
        }

        PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId,
                                      int descriptionsResId, int typesResId) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesResId);
            String[] titles = res.getStringArray(titlesResId);
            String[] descriptions = res.getStringArray(descriptionsResId);
            String[] types = res.getStringArray(typesResId);
            // The files array sets the track count, and the other arrays are padded by at().
            // Repeated calls append, since items is never cleared.
            for (int i = 0; i < files.length; i++) {
                items.add(newItem(files[i], at(titles, i), at(descriptions, i), at(types, i)));
            }
            return this;
        }

        Playlist build() {
            // Because the built list gets a copy, later fromResources calls or a shuffle of the
            // built list never reach each other; currentIndex starts at -1 and folder at
            // ASSET_FOLDER.
            Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
            playlist.id = id;
            playlist.ownerClass = ownerClass;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }
    }

    /**
     * Builds the expanded list for a playlist manager: each podcast feed is fetched and replaced
     * by the episodes of its RSS 2.0 items that carry an enclosure; other tracks are kept. A feed
     * that cannot be read adds nothing. cancel() stops the work between tracks and episodes.
     */
    static class PlaylistExpander {
        /**
         * PENDING until expand() starts, RUNNING during it, then DONE. cancel() sets CANCELLED at
         * any time, and expand() never overwrites it, so a cancel before expand() skips every
         * track.
         */
        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        /**
         * Used for both the connect timeout and the read timeout on the feed.
         */
        private static final int TIMEOUT_MILLIS = 15000;

        String creator;
        String info;
        String annotation;
        String image;
        private final String id;
        private final String ownerClass;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile so a cancel() made on another thread is seen by the loops in expand() and
         * addEpisodes().
         */
        private volatile State state = State.PENDING;

        PlaylistExpander(String id, String ownerClass) {
            this.id = id;
            this.ownerClass = ownerClass;
        }

        boolean isPending() {
            return state == State.PENDING;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        void cancel() {
            state = State.CANCELLED;
        }

        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            // A cancel stops before the next track; items gathered so far stay, and build() still
            // uses them.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                if (TYPE_PODCAST.equals(at(types, i))) {
                    try {
                        // The feed entry's own title and description are not used; each episode
                        // takes its title and description from the feed.
                        addEpisodes(files[i]);
                    } catch (IOException | XmlPullParserException e) {
                        e.printStackTrace();
                    }
                } else {
                    items.add(newItem(files[i], at(titles, i), at(descriptions, i), at(types, i)));
                }
            }
            if (state == State.RUNNING) {
                state = State.DONE;
            }
            return this;
        }

        private void addEpisodes(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + feedUrl);
                }
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser work out the encoding from the document itself.
                parser.setInput(connection.getInputStream(), null);
                String title = "";
                String description = "";
                String enclosure = null;
                boolean inItem = false;
                // Cancel is checked once per parser event, so a cancel ends parsing mid-feed and
                // keeps the episodes already added.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled();
                     event = parser.next()) {
                    String tag = parser.getName();
                    // RSS 2.0's own elements have no namespace; itunes:title and the like are not them.
                    if (event == XmlPullParser.START_TAG && TextUtils.isEmpty(parser.getNamespace())) {
                        // Resetting the fields at each item start keeps one item's title,
                        // description or enclosure from carrying over into the next item that
                        // lacks them.
                        if ("item".equals(tag)) {
                            inItem = true;
                            title = "";
                            description = "";
                            enclosure = null;
                        } else if (inItem && "title".equals(tag)) {
                            // nextText reads the element's text and leaves the parser on its end
                            // tag, so the loop's next() carries on after the element.
                            title = parser.nextText().trim();
                        } else if (inItem && "description".equals(tag)) {
                            description = parser.nextText().trim();
                        } else if (inItem && "enclosure".equals(tag)) {
                            // Only the url attribute is read, and a later enclosure in the same
                            // item replaces an earlier one.
                            enclosure = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                        inItem = false;
                        // An episode is added in feed order when its item closes, and only if an
                        // enclosure url was found.
                        if (!TextUtils.isEmpty(enclosure)) {
                            items.add(new AudioItem(enclosure, title, description, StreamType.STREAM));
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /**
         * expand() never fills creator, info, annotation or image, so these fields carry whatever
         * the caller set. Source, shuffle and repeat mode keep their Playlist defaults.
         */
        Playlist build() {
            Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
            playlist.id = id;
            playlist.ownerClass = ownerClass;
            playlist.creator = creator;
            playlist.info = info;
            playlist.annotation = annotation;
            playlist.image = image;
            return playlist;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files folder, with the time it was saved.
     */
    static class PlaylistLoader {
        /**
         * load() and save() set ACTIVE, then DONE unless the state changed meanwhile; FAILED marks
         * a JSON error, or a failed write in save().
         */
        enum LoaderState { PENDING, ACTIVE, DONE, CANCELLED, FAILED }

        /**
         * Package-visible and volatile: another thread may set CANCELLED, which load() checks
         * between reads.
         */
        volatile LoaderState state = LoaderState.PENDING;
        /** When the file read was saved, in milliseconds since the epoch. */
        long timestamp;
        /**
         * Comes from the constructor for save(), or is replaced by a successful load().
         */
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isPending() {
            return state == LoaderState.PENDING;
        }

        boolean isActive() {
            return state == LoaderState.ACTIVE;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /** Throws FileNotFoundException when there is no such file. */
        void load(Context context, String fileName) throws IOException {
            state = LoaderState.ACTIVE;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // openFileInput reads from the app's private files folder, so fileName is a plain name
            // without path separators.
            try (InputStream in = context.openFileInput(fileName)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // A cancel returns without parsing; playlist and timestamp keep their earlier
                    // values, and the state stays CANCELLED.
                    if (isCancelled()) {
                        return;
                    }
                    bytes.write(buffer, 0, n);
                }
            }
            try {
                // The whole file is decoded as UTF-8, matching what save() writes.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json.getJSONObject("playlist"));
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                throw new IOException("Unreadable playlist file " + fileName, e);
            }
            // A cancel that arrives during parsing keeps CANCELLED, even though the playlist was
            // read.
            if (state == LoaderState.ACTIVE) {
                state = LoaderState.DONE;
            }
        }

        /**
         * The context is unused; with the no-argument constructor, this returns null until load()
         * succeeds.
         */
        Playlist getPlaylist(Context context) {
            return playlist;
        }

        void save(Context context, String fileName) throws IOException {
            state = LoaderState.ACTIVE;
            String text;
            try {
                JSONObject json = new JSONObject();
                // The save time sits beside the playlist, not inside it, and load() returns it
                // through timestamp.
                json.put("timestamp", System.currentTimeMillis());
                json.put("playlist", toJson(playlist));
                text = json.toString();
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any existing file of that name instead of appending to it.
            try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            if (state == LoaderState.ACTIVE) {
                state = LoaderState.DONE;
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                // JSONObject.put drops a key whose value is null, so null fields are simply left
                // out. On load, artist, album and year come back as null, while title and
                // description come back as empty strings.
                items.put(new JSONObject().put("url", item.url).put("title", item.title)
                        .put("description", item.description).put("streamType", item.streamType.name())
                        .put("artist", item.artist).put("album", item.album).put("year", item.year));
            }
            return new JSONObject().put("id", playlist.id).put("ownerClass", playlist.ownerClass)
                    .put("folder", playlist.folder).put("source", playlist.source.name())
                    .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                    .put("creator", playlist.creator).put("info", playlist.info)
                    .put("annotation", playlist.annotation).put("image", playlist.image)
                    .put("currentIndex", playlist.currentIndex).put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                // url and streamType are required, and a missing one throws JSONException; the
                // other item fields are optional.
                AudioItem item = new AudioItem(o.getString("url"), o.optString("title"),
                        o.optString("description"), StreamType.valueOf(o.getString("streamType")));
                item.artist = o.optString("artist", null);
                item.album = o.optString("album", null);
                item.year = o.optString("year", null);
                items.add(item);
            }
            Playlist playlist = new Playlist(items);
            playlist.id = json.optString("id", null);
            playlist.ownerClass = json.optString("ownerClass", null);
            playlist.folder = json.optString("folder", ASSET_FOLDER);
            // source, shuffleMode and repeatMode are required; a missing key or an unknown name
            // throws, and load() turns either into an IOException.
            playlist.source = Source.valueOf(json.getString("source"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.creator = json.optString("creator", null);
            playlist.info = json.optString("info", null);
            playlist.annotation = json.optString("annotation", null);
            playlist.image = json.optString("image", null);
            // Going through setCurrentIndex discards a saved index that is out of range for the
            // items read, leaving -1.
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            return playlist;
        }
    }
}
