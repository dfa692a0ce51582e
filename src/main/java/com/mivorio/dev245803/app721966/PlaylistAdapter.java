/*
 * Binds a Playlist to RecyclerView rows inflated from the layout id given at construction, filling
 * title, date and download state in onBindViewHolder. setPlaylist and setCacheStore swap the data
 * source and rebind every row. Either may be null: the item count is then 0, or no download state
 * is shown. Each ViewHolder registers itself on its row and forwards taps and context-menu
 * creation to the two listeners, passing the row's adapter position.
 */
package com.mivorio.dev245803.app721966;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * The episodes of a list screen: each row shows the title, the date and the download state from
 * the cache store, the current track in bold. A tap and a long-press go to the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface EpisodeClickListener {
        void onEpisodeClick(int position);
    }

    public interface EpisodeMenuListener {
        void onCreateEpisodeMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final EpisodeClickListener clickListener;
    private final EpisodeMenuListener menuListener;
    private final int rowLayout;
    /**
     * May be null; getItem and getItemCount check for that, and onBindViewHolder relies on the
     * count being 0 so it is never called without a playlist.
     */
    private Playlist playlist;
    private CacheStore cacheStore;

    public PlaylistAdapter(Context context, EpisodeClickListener clickListener, EpisodeMenuListener menuListener,
            Playlist playlist, CacheStore cacheStore, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cacheStore = cacheStore;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A full rebind is used because the new playlist can differ in length, order and current
        // index.
        notifyDataSetChanged();
    }

    /**
     * The store the rows read their download state from; null shows no state.
     */
    public void setCacheStore(CacheStore cacheStore) {
        this.cacheStore = cacheStore;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.titleView.setText(item.title);
        // Both styles are set on every bind because holders are recycled; setting only BOLD would
        // leave a reused row bold after the current track moves.
        holder.titleView.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        // When the date string can't be parsed it is shown as stored; otherwise it is formatted in
        // the device's medium date style.
        Date date = DateParser.parse(item.date);
        holder.dateView.setText(date != null ? android.text.format.DateFormat.getMediumDateFormat(context).format(date)
                : item.date);
        // With no store every row reads as NONE, which shows no status text.
        CacheItem.CacheState state = cacheStore != null ? cacheStore.getType(item.uri) : CacheItem.CacheState.NONE;
        // NONE and READY both clear the text, so only in-between states show a label; the empty
        // string also wipes any label left from a recycled row.
        holder.statusView.setText(state == CacheItem.CacheState.NONE || state == CacheItem.CacheState.READY
                ? "" : state.getLabel(context));
    }

    class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView dateView;
        final TextView statusView;

        ViewHolder(View row) {
            super(row);
            titleView = (TextView) row.findViewById(R.id.title_text);
            dateView = (TextView) row.findViewById(R.id.date_text);
            statusView = (TextView) row.findViewById(R.id.status_text);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read when the tap happens, not kept from bind time, so it follows
            // rows that have moved since they were bound.
            clickListener.onEpisodeClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateEpisodeMenu(menu, getAdapterPosition());
        }
    }
}
