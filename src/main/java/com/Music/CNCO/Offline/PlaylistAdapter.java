/*
 * Binds a Playlist to RecyclerView rows and builds each row's long-press menu. The adapter reads
 * the playlist afresh on every count, bind and menu call, so a replaced list must go through
 * setPlaylist. A null playlist shows no rows. Each RowHolder routes its row's tap to the
 * ItemClickListener. It routes the context menu to the screen's listener first and then to
 * addTrackGroups. Both use the adapter position at the moment of the event, not at bind time.
 */
package com.Music.CNCO.Offline;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's playlist: one per track from the screen's row layout (title and
 * description), the current track in bold. A tap goes to the ItemClickListener. A long press opens
 * the row's context menu: the screen's entries through the OnTrackMenuListener, then the cache
 * groups (11 download and play, 12 download, 13 cancel download, 19 delete from cache) for a track
 * that can be cached, and the playback groups (14/15 play, 16 pause, 17 stop, 18 restart) as the
 * track's playback state allows. The item id of every entry is the row position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface OnTrackMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final OnTrackMenuListener menuListener;
    private final int rowLayout;
    /**
     * Not final, because setPlaylist replaces it. It may be null, which getItemCount and getItem
     * treat as an empty list; with a count of 0, onBindViewHolder is never reached.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, OnTrackMenuListener menuListener,
                           Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is redrawn, since the new list may differ in size, in order and in which track
        // is current.
        notifyDataSetChanged();
    }

    /** The AudioItem at the position, null when there is none. */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself. The parent is passed
        // so the row layout's parameters resolve against it.
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        // The typeface is set on every bind because rows are recycled. A row that showed the
        // current track in bold must turn back to normal when it is rebound to another track.
        holder.title.setTypeface(null, playlist.isCurrent(position) ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
    }

    private void addTrackGroups(ContextMenu menu, int position) {
        AudioItem item = playlist.getItem(position);
        // Live sources get no cache entries, even when the item reports itself cacheable.
        if (item.isCacheable() && !item.source.isLive()) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            menu.add(19, position, 0, R.string.audio_context_menu_delete_from_cache);
        }
        AudioService.PlaybackState state =
                playlist.isCurrent(position) ? playlist.playerState : AudioService.PlaybackState.Stopped;
        switch (state) {
            case Playing:
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
                menu.add(18, position, 0, R.string.audio_context_menu_restart);
                break;
            case Paused:
                menu.add(15, position, 0, R.string.audio_context_menu_play);
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
                menu.add(18, position, 0, R.string.audio_context_menu_restart);
                break;
            // A track that is still preparing can only be stopped; it offers no play or pause.
            case Preparing:
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
                break;
            default:
                menu.add(14, position, 0, R.string.audio_context_menu_play);
                break;
        }
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read when the tap happens, so it stays right after rows have moved
            // since the last bind.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // The check covers a row that is no longer bound, or a list that changed between the
            // long press and the menu. The screen's entries are added before the cache and
            // playback groups.
            if ((playlist != null) && playlist.isValidIndex(position)) {
                menuListener.onCreateTrackMenu(menu, position);
                addTrackGroups(menu, position);
            }
        }
    }
}
