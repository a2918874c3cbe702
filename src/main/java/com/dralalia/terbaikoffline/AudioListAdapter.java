/*
 * Binds rows from the current Playlist, which is read again at every bind, so setPlaylist with
 * notifyDataSetChanged refreshes all rows; a null playlist shows none. Each RowHolder passes taps
 * and long presses, with its adapter position, to the screen's listeners. Context menu items carry
 * the row index as their item id and the action as their group id, so the screen's handler reads
 * both from the selected MenuItem.
 */
package com.dralalia.terbaikoffline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each with the title and description; the current track is
 * marked by the playlist's player state. A tap plays the row; a long press opens its context
 * menu with the row actions the screens handle (groups 11 to 19), then the screen's own items.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {
    interface ItemClickListener {
        void onItemClick(int index);
    }

    interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int index);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;

    AudioListAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                     Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    AudioItem getItem(int index) {
        return playlist != null ? playlist.itemAt(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.itemAt(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Only the current row takes the player's state, and every other row counts as Stopped,
        // which hides its icon. For example, a Paused current row shows the pause icon, while
        // Playing or Preparing shows the play icon.
        AudioService.PlayerState state = playlist.isCurrentIndex(position) ? playlist.playerState
                : AudioService.PlayerState.Stopped;
        if (state == AudioService.PlayerState.Paused) {
            holder.state.setImageResource(R.drawable.ic_pause);
        } else {
            holder.state.setImageResource(R.drawable.ic_play);
        }
        // INVISIBLE rather than GONE keeps the icon's space reserved, so rows line up whether or
        // not they show it.
        holder.state.setVisibility(state == AudioService.PlayerState.Stopped ? View.INVISIBLE : View.VISIBLE);
    }

    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView state;

        RowHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.row_title);
            description = (TextView) view.findViewById(R.id.row_description);
            state = (ImageView) view.findViewById(R.id.row_state);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at tap time; RecyclerView reports NO_POSITION for a row that is
            // being removed, and the listener receives that value unchanged.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            int index = getAdapterPosition();
            AudioItem item = getItem(index);
            // When there is no item, for example with no playlist, the menu stays empty and the
            // screen's own items are skipped as well.
            if (item == null) {
                return;
            }
            // Exactly one of pause, resume or play is offered: pause while this row plays, resume
            // while it is paused, and play otherwise, including while it is still Preparing.
            if (playlist.isCurrentIndex(index) && playlist.playerState == AudioService.PlayerState.Playing) {
                menu.add(16, index, 0, R.string.audio_context_menu_pause);
            } else if (playlist.isCurrentIndex(index) && playlist.playerState == AudioService.PlayerState.Paused) {
                menu.add(15, index, 0, R.string.audio_context_menu_resume);
            } else {
                menu.add(14, index, 0, R.string.audio_context_menu_play);
            }
            // Stop appears for the current row in every state except Stopped, so it also shows
            // while Preparing.
            if (playlist.isCurrentIndex(index) && playlist.playerState != AudioService.PlayerState.Stopped) {
                menu.add(17, index, 0, R.string.audio_context_menu_stop);
            }
            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
            // Download items appear only for http or https tracks that are not live; bundled
            // assets and live streams get only the playback items.
            if (item.isDownloadable() && !item.streamType.isLive()) {
                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, index, 0, R.string.audio_context_menu_download);
                menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, index, 0, R.string.audio_context_menu_delete);
            }
            // The screen adds its items after the row actions, so they come last in the menu.
            menuListener.onCreateContextMenu(menu, index);
        }
    }
}
