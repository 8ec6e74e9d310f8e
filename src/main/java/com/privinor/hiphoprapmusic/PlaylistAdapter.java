/*
 * Shows a Playlist's items as RecyclerView rows and passes row taps and long presses to two
 * listeners as item indexes. Each row's state icon comes from the playlist's playbackState and
 * current index, so after changing either, the owner must call setPlaylist or a notify method for
 * the rows to redraw. The adapter keeps the Playlist object it is given, not a copy.
 */
package com.privinor.hiphoprapmusic;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a playlist: each shows a track's title and description, and the current track is
 * marked as playing or paused. A tap selects a track; a long press opens the row's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    public interface TrackSelectListener {
        void onTrackSelected(int index);
    }

    public interface TrackMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final TrackSelectListener selectListener;
    private final TrackMenuListener menuListener;
    /**
     * Null gives zero rows.
     */
    Playlist playlist;

    public PlaylistAdapter(Context context, TrackSelectListener selectListener, TrackMenuListener menuListener,
            Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.selectListener = selectListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // With a null playlist the count is zero, so onBindViewHolder runs only while a playlist
        // is set.
        return (this.playlist != null) ? this.playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(this.inflater.inflate(R.layout.playlist_row, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // position is an item index; getItem returns null only outside the range that getItemCount
        // allows.
        AudioItem item = this.playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        AudioService.PlaybackState state = this.playlist.playbackState;
        // The current row shows pause while Paused, play for any state other than Stopped, and
        // nothing otherwise. Recycled rows keep their old icon, so every branch sets visibility,
        // and INVISIBLE keeps the icon's space so the titles stay aligned.
        if (this.playlist.isCurrentIndex(position) && (state == AudioService.PlaybackState.Paused)) {
            holder.state.setImageResource(R.drawable.ic_pause_black_24dp);
            holder.state.setVisibility(View.VISIBLE);
        } else if (this.playlist.isCurrentIndex(position) && (state != AudioService.PlaybackState.Stopped)) {
            holder.state.setImageResource(R.drawable.ic_play_arrow_black_24dp);
            holder.state.setVisibility(View.VISIBLE);
        } else {
            holder.state.setVisibility(View.INVISIBLE);
        }
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView state;

        RowHolder(View row) {
            super(row);
            this.title = row.findViewById(R.id.row_title);
            this.description = row.findViewById(R.id.row_description);
            this.state = row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is RecyclerView.NO_POSITION (-1) while the row's position awaits
            // layout, and that value is passed on unchanged.
            selectListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            // Passes the same index a tap would, so the menu listener can look up the pressed
            // track.
            menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
