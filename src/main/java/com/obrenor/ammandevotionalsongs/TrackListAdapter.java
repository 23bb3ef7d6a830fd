/*
 * Keeps no copy of the tracks and reads the current Playlist on every call, so setPlaylist plus
 * the change notification is all a refresh needs. A null playlist shows an empty list. Rows use
 * the platform's two-line layout.
 */
package com.obrenor.ammandevotionalsongs;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * One row per track: its title over its first detail. The current track's row is highlighted.
 */
public class TrackListAdapter extends BaseAdapter {
	private final Audio75323 audio;
	private Playlist playlist;

	TrackListAdapter(Audio75323 audio, Playlist playlist) {
		this.audio = audio;
		this.playlist = playlist;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Makes the list view ask for the count and rows again.
		notifyDataSetChanged();
	}

	public int getCount() {
		return playlist == null ? 0 : playlist.size();
	}

	public AudioItem getItem(int position) {
		return playlist == null ? null : playlist.getItem(position);
	}

	public long getItemId(int position) {
		// Ids are positions, so an id follows the row, not the track.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = LayoutInflater.from(audio).inflate(android.R.layout.simple_list_item_2, parent, false);
		}
		AudioItem item = getItem(position);
		boolean current = playlist.isCurrentIndex(position);
		TextView title = row.findViewById(android.R.id.text1);
		title.setText(item.getTitle());
		// Both branches set a value, here and for the background, so a recycled row never keeps an
		// earlier row's bold or highlight.
		title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		((TextView) row.findViewById(android.R.id.text2)).setText(item.getFirstDetail());
		row.setBackgroundColor(current ? 0x6033b5e5 : Color.TRANSPARENT);
		return row;
	}
}
