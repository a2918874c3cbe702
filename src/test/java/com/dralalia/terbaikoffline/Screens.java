/*
 * Drives a screen through Robolectric: every action that may start service work is followed by
 * Services.drain. Every row lookup first lays out the window at a fixed 480x800, so the
 * RecyclerView has bound view holders to return. Row context menus are built directly on a
 * ContextMenuBuilder and handed to the activity's onContextItemSelected in place of a long press.
 * savePlaylist and playlistId prepare the file that a screen loads at its next start.
 */
package com.dralalia.terbaikoffline;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.ArrayList;
import java.util.Arrays;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Drives a screen as a user does: start it, tap a row, open a row's context menu and pick an
 * entry, read a text.
 */
final class Screens {
    private Screens() {
    }

    /** Starts, resumes and shows the screen, and lets its services answer. */
    static <T extends Activity> ActivityController<T> start(Class<T> cls) throws Exception {
        ActivityController<T> controller = Robolectric.buildActivity(cls).setup();
        Services.drain();
        layout(controller.get());
        return controller;
    }

    /**
     * Measures and lays out the decor view at exactly 480x800 so the list has bound rows to look
     * up.
     */
    static void layout(Activity screen) {
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }

    static RecyclerView list(Activity screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    static View row(Activity screen, int index) {
        layout(screen);
        // A position with no bound holder, such as one below the 800 px height, makes this throw a
        // NullPointerException.
        return list(screen).findViewHolderForAdapterPosition(index).itemView;
    }

    static void tapRow(Activity screen, int index) throws Exception {
        row(screen, index).performClick();
        Services.drain();
    }

    /** The context menu a long press on the row opens. */
    static ContextMenuBuilder rowMenu(Activity screen, int index) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // The row's own context menu listener fills the menu, as a long press would.
        row(screen, index).createContextMenu(menu);
        return menu;
    }

    static MenuItem menuItem(ContextMenuBuilder menu, int group) {
        // Returns the first item in the group, or null when no item has it.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** Picks the row's context menu entry of a group, as a user does. */
    static void pick(Activity screen, int index, int group) throws Exception {
        MenuItem item = menuItem(rowMenu(screen, index), group);
        // A group missing from the menu passes null here.
        screen.onContextItemSelected(item);
        Services.drain();
    }

    /**
     * Writes a screen's saved playlist file, fresh, holding the given tracks: the screen loads it
     * at its next start.
     */
    static void savePlaylist(Class<? extends Activity> screen, AudioItem... items) throws Exception {
        String name = screen.getSimpleName();
        Playlist playlist = new Playlist(new ArrayList<>(Arrays.asList(items)));
        // The id and owner are set to the screen's own values, as given by playlistId and the
        // class name.
        playlist.id = playlistId(screen);
        playlist.ownerClass = screen.getName();
        new Playlist.PlaylistLoader(playlist).save(RuntimeEnvironment.getApplication(), name + "_playlist.json");
    }

    /** The id a screen gives its playlist. */
    static String playlistId(Class<? extends Activity> screen) {
        String name = screen.getSimpleName();
        // For Audio559876 this gives "Audio559876/playlist_1001986_672437_559876"; the class name
        // must start with "Audio" for the substring to drop the right prefix.
        return name + "/playlist_1001986_672437_" + name.substring("Audio".length());
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
