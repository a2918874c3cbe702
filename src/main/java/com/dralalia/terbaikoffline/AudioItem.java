/*
 * Carries a track's url, title, description and stream type, plus artist, album and year, which
 * the constructor leaves unset and which can be changed. The url decides how the track plays: no
 * "://" marks an asset path, and an http or https prefix marks a server file. isSameTrack and
 * hashCode look only at the url, while equals also compares title, description and stream type.
 * The item travels between screens and the service as a Parcelable, written and read in field
 * order.
 */
package com.dralalia.terbaikoffline;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: a bundled asset (a path under the playlist's folder), a remote file
 * or a live stream (an http or https URL).
 */
public class AudioItem implements Parcelable {
    private static final AudioItem EMPTY = new AudioItem("", "", "", StreamType.STREAM);

    final String url;
    final String title;
    final String description;
    final StreamType streamType;
    String artist;
    String album;
    String year;

    AudioItem(String url, String title, String description, StreamType streamType) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.streamType = streamType;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    /** True for a bundled asset, whose url names no scheme. */
    boolean isLocal() {
        return !TextUtils.isEmpty(url) && !url.contains("://");
    }

    /** True for a file on a web server. */
    boolean isDownloadable() {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /** A remote url is worth sharing; an asset path is not. */
    boolean isUrlVisible() {
        return !TextUtils.isEmpty(url) && !isLocal();
    }

    boolean isSameTrack(AudioItem other) {
        return other != null && TextUtils.equals(url, other.url);
    }

    static boolean areSameTrack(AudioItem a, AudioItem b) {
        return a != null && a.isSameTrack(b);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return TextUtils.equals(url, other.url) && TextUtils.equals(title, other.title)
                && TextUtils.equals(description, other.description) && streamType == other.streamType;
    }

    @Override
    public int hashCode() {
        // Hashing only the url agrees with equals, since equal items have equal urls; a null url
        // hashes to 0.
        return url == null ? 0 : url.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(streamType.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The reads must follow writeToParcel's order exactly, and StreamType.valueOf accepts
            // the name that writeToParcel wrote.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    StreamType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
