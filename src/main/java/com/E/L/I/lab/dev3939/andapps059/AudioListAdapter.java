/*
 * Binds each playlist position to a row inflated from layoutId. onBindViewHolder builds an
 * ItemViewModel from the item's title and whether that position is current, and hands it with a
 * TrackItem holding the position to the row's binding. Each ViewHolder is the click and long-click
 * listener of its view model: a click reports the bound position to ClickListener, and a long
 * click opens the row's context menu, which ContextMenuListener fills for the holder's adapter
 * position. With no playlist the list is empty.
 */
package com.E.L.I.lab.dev3939.andapps059;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.E.L.I.lab.dev3939.andapps059.bindings.TrackItemBinding;

/**
 * The track list of an audio screen: a row per playlist item, shown through
 * TrackItemBinding, with the current track set apart. A tap plays the track, a long press
 * opens the row's context menu, whose items the screen adds.
 */
class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {
	// Ids of TrackItemBinding's variables
	private static final int VARIABLE_ITEM = 26;
	private static final int VARIABLE_VIEW_MODEL = 30;

	interface ClickListener {
		void onItemClick(int position);
	}

	interface ContextMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	private final Context context;
	private final ClickListener clickListener;
	private final ContextMenuListener contextMenuListener;
	private final int layoutId;
	/**
	 * Null is allowed: getItemCount then gives 0 and getItem gives null.
	 */
	private Playlist playlist;

	AudioListAdapter(Context context, ClickListener clickListener, ContextMenuListener contextMenuListener,
			Playlist playlist, @LayoutRes int layoutId) {
		this.context = context;
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.layoutId = layoutId;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Rebinds every row, as the new playlist may differ at any position.
		notifyDataSetChanged();
	}

	Object getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(context).inflate(layoutId, parent, false);
		// One binding per holder, reused whenever RecyclerView recycles the row.
		return new ViewHolder(new TrackItemBinding(null, view));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		// No null check on playlist: RecyclerView binds only positions below getItemCount, which
		// is 0 when playlist is null.
		AudioItem item = playlist.getItem(position);
		// A null item gives the view model a null title instead of failing.
		ItemViewModel viewModel = new ItemViewModel(context, item != null ? item.title : null,
				playlist.isCurrentIndex(position));
		// The holder is the listener, so the view model's callbacks reach this row's ClickListener
		// and context menu.
		viewModel.onItemClickListener = holder;
		viewModel.onItemLongClickListener = holder;
		holder.binding.setVariable(VARIABLE_VIEW_MODEL, viewModel);
		// The position is fixed at bind time; a click reports this value, while the context menu
		// asks for getAdapterPosition.
		holder.binding.setVariable(VARIABLE_ITEM, new TrackItem(position));
		// Applies the new variables at once, so the row is up to date before RecyclerView lays it
		// out.
		holder.binding.executePendingBindings();
	}

	class ViewHolder extends RecyclerView.ViewHolder implements ItemViewModel.OnItemClickListener,
			ItemViewModel.OnItemLongClickListener, View.OnCreateContextMenuListener {
		final TrackItemBinding binding;

		ViewHolder(TrackItemBinding binding) {
			super(binding.getRoot());
			this.binding = binding;
			// Registering here lets showContextMenu in onItemLongClick build the menu through
			// onCreateContextMenu.
			itemView.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onItemClick(View view, TrackItem item) {
			clickListener.onItemClick(item.position);
		}

		@Override
		public boolean onItemLongClick() {
			// The result says whether a menu was shown, which marks the long click as consumed.
			return itemView.showContextMenu();
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
		}
	}
}
