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

/**
 * The rows of a playlist: title and description, the current track highlighted with a play or
 * pause marker that follows the player's state. Row clicks and row context menus go to the
 * listeners with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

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
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		boolean current = position == playlist.getCurrentIndex();
		holder.itemView.setBackgroundColor(current ? highlightColor : Color.TRANSPARENT);
		if (current && playlist.playerState == AudioService.PlaybackState.Playing) {
			holder.marker.setImageResource(android.R.drawable.ic_media_play);
			holder.marker.setVisibility(View.VISIBLE);
		} else if (current && playlist.playerState == AudioService.PlaybackState.Paused) {
			holder.marker.setImageResource(android.R.drawable.ic_media_pause);
			holder.marker.setVisibility(View.VISIBLE);
		} else {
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
			int position = getAdapterPosition();
			if (position != RecyclerView.NO_POSITION) {
				clickListener.onItemClick(position);
			}
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			int position = getAdapterPosition();
			if (position != RecyclerView.NO_POSITION) {
				menuListener.onCreateItemContextMenu(menu, position);
			}
		}
	}
}
