/*
 * Binds a Playlist to RecyclerView rows, reading each row's title and the playlist's current index
 * afresh on every bind, and routes taps and long presses back through the two listeners with the
 * row's adapter position. The playlist can be swapped through setPlaylist, which redraws all rows.
 * While the playlist is null the list shows no rows and getItem returns null.
 */
package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lists a screen's Playlist, one row a track (adapter position == playlist index): the row shows
 * the track's title, in bold and marked while it is the current track. A tap hands the index to
 * the ItemClickListener; a long press opens the row's context menu, which the
 * OnItemContextMenuListener fills.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

	public interface ItemClickListener {
		void onItemClick(int index);
	}

	public interface OnItemContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int index);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final OnItemContextMenuListener contextMenuListener;
	/**
	 * The layout inflated for each row. It must contain a TextView with id row_title and a view
	 * with id row_playing, because onBindViewHolder uses both.
	 */
	private final int rowLayoutRes;
	private Playlist playlist;

	public AudioListAdapter(Context context, ItemClickListener clickListener, OnItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// The new playlist may differ in every row, so every row is rebound. Without this call the
		// rows keep showing the old tracks.
		notifyDataSetChanged();
	}

	/** The AudioItem at the index, or null. */
	public Object getItem(int index) {
		return playlist == null ? null : playlist.getItem(index);
	}

	@Override
	public int getItemCount() {
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		// This is called only for positions below getItemCount, which is 0 while the playlist is
		// null, so the playlist is set here.
		AudioItem item = playlist.getItem(position);
		boolean current = playlist.isCurrentIndex(position);
		holder.title.setText(item == null ? null : item.title);
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		// INVISIBLE keeps the marker's space, so the row does not shift when the current track
		// moves to or from it.
		holder.playing.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
	}

	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

		final TextView title;
		final View playing;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			playing = row.findViewById(R.id.row_playing);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// The position can be RecyclerView.NO_POSITION (-1) while the data is changing. The
			// listener receives it unchanged.
			clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
		}
	}
}
