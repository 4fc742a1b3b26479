/*
 * Binds a Playlist to RecyclerView rows. Each bind reads the row's track and compares its position
 * with the playlist's current index and player state to choose the highlight and the marker. The
 * adapter holds the caller's playlist object, so changes to it show only after the caller notifies
 * the adapter or calls setPlaylist, which rebinds every row. RowHolder turns clicks and context
 * menus into adapter positions and forwards them to the listeners. After the screen's own menu
 * entries, addCacheEntries adds download-cache entries chosen from the cache state of the track's
 * uri.
 */
package com.mivorio.dev378700.app435370;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivorio.dev378700.app435370.CacheItem.CacheState;

/**
 * The rows of a playlist: title and description, the current track highlighted with a play or
 * pause marker that follows the player's state. Row clicks and row context menus go to the
 * listeners with the row's position; the row menu then offers the download-cache entries that
 * every screen handles.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	/** The row-menu groups of the download cache, the same on every screen. */
	static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	static final int CONTEXT_MENU_DOWNLOAD = 12;
	static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	static final int CONTEXT_MENU_DELETE_FROM_CACHE = 19;

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int rowLayout;
	private final int highlightColor;
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener,
			ContextMenuListener menuListener, Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
		// Read once from the theme when the adapter is made; a theme change needs a new adapter.
		this.highlightColor = ThemeUtils.getAttrColor(context, R.attr.colorControlHighlight);
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position) {
		return playlist.getItem(position);
	}

	@Override
	public int getItemCount() {
		// A null playlist shows an empty list rather than failing.
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		// The position is always a valid row here, since getItemCount equals the playlist's size.
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// getCurrentIndex gives -1 when there is no valid current track, and no position equals
		// it, so no row is highlighted.
		boolean current = position == playlist.getCurrentIndex();
		holder.itemView.setBackgroundColor(current ? highlightColor : Color.TRANSPARENT);
		// Any other state, such as Stopped, highlights the current row without a marker.
		if (current && playlist.playerState == AudioService.PlaybackState.Playing) {
			holder.marker.setImageResource(android.R.drawable.ic_media_play);
			holder.marker.setVisibility(View.VISIBLE);
		} else if (current && playlist.playerState == AudioService.PlaybackState.Paused) {
			holder.marker.setImageResource(android.R.drawable.ic_media_pause);
			holder.marker.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE keeps the marker's space in the row, where GONE would remove it.
			holder.marker.setVisibility(View.INVISIBLE);
		}
	}

	class RowHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;
		final ImageView marker;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			marker = (ImageView) row.findViewById(R.id.row_marker);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			// getAdapterPosition gives NO_POSITION while the row is being removed or the data
			// changed before layout; such clicks are dropped.
			int position = getAdapterPosition();
			if (position != RecyclerView.NO_POSITION) {
				clickListener.onItemClick(position);
			}
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			int position = getAdapterPosition();
			if (position != RecyclerView.NO_POSITION) {
				// The screen's own entries are added first, then the cache entries below them.
				menuListener.onCreateItemContextMenu(menu, position);
				addCacheEntries(menu, position);
			}
		}
	}

	/**
	 * Download entries on a remote file not yet downloaded, cancel while it is queued or
	 * downloading, delete once it is downloaded. Live streams and assets get none.
	 */
	private void addCacheEntries(ContextMenu menu, int position) {
		AudioItem item = playlist.getItem(position);
		// Whether a track can be cached is decided by AudioItem.isCacheable; other tracks get no
		// cache entries.
		if (item == null || !item.isCacheable()) {
			return;
		}
		// When the cache is not available, the state counts as NONE, so the download entries are
		// offered.
		AudioCacheMap cache = AudioCacheService.getCache(AudioService.CACHE_FILE);
		CacheState state = cache != null ? cache.getState(item.uri) : CacheState.NONE;
		// isReady is tested before the state, so a downloaded file offers delete whatever getState
		// reports.
		if (cache != null && cache.isReady(item.uri)) {
			// The group id carries the action and the item id carries the row, so a menu handler
			// reads getGroupId for what to do and getItemId for which track.
			menu.add(CONTEXT_MENU_DELETE_FROM_CACHE, position, 0, R.string.audio_context_menu_delete_from_cache);
		} else if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
			menu.add(CONTEXT_MENU_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
		} else {
			menu.add(CONTEXT_MENU_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
			menu.add(CONTEXT_MENU_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
		}
	}
}
