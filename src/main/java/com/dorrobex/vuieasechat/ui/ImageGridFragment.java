/*
 * Queries MediaStore once when the view is built and fills two parallel lists: each video's path
 * and its duration rounded to seconds. The grid adapter and the click handler both index these
 * lists by the same position. Rows with an empty path are skipped, so the lists stay aligned. Each
 * cell shows a Glide thumbnail with an m:ss label.
 */
package com.dorrobex.vuieasechat.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dorrobex.uieasechat.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Video picker shown by ImageGridActivity: a grid of the device's videos from MediaStore, newest
 * first. A tap finishes the activity with RESULT_OK and the extras "path" (the video file) and
 * "dur" (its length in seconds).
 */
public class ImageGridFragment extends Fragment implements AdapterView.OnItemClickListener {

	/**
	 * Index i of paths and durations describes the same video, so entries are always added and
	 * cleared as a pair.
	 */
	private final List<String> paths = new ArrayList<>();
	private final List<Integer> durations = new ArrayList<>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.em_grid_fragment, container, false);
		GridView grid = (GridView) view.findViewById(R.id.em_grid_view);
		grid.setEmptyView(view.findViewById(R.id.em_grid_empty));
		loadVideos();
		grid.setAdapter(new VideoAdapter());
		grid.setOnItemClickListener(this);
		return view;
	}

	private void loadVideos() {
		// Both lists are emptied first, so a rebuilt view does not list each video twice.
		paths.clear();
		durations.clear();
		Cursor cursor = getActivity().getContentResolver().query(
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				new String[] {MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA,
						MediaStore.Video.Media.DURATION, MediaStore.Video.Media.DISPLAY_NAME},
				null, null, MediaStore.Video.Media.DATE_ADDED + " DESC");
		// With no cursor the lists stay empty and the grid shows its empty view.
		if (cursor == null) {
			return;
		}
		try {
			int dataColumn = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
			int durationColumn = cursor.getColumnIndex(MediaStore.Video.Media.DURATION);
			// If the DATA column is absent, the loop never runs and nothing is listed.
			while (dataColumn >= 0 && cursor.moveToNext()) {
				String path = cursor.getString(dataColumn);
				if (TextUtils.isEmpty(path)) {
					continue;
				}
				// A missing duration column counts as 0 seconds.
				long millis = durationColumn >= 0 ? cursor.getLong(durationColumn) : 0;
				paths.add(path);
				// Rounds to the nearest second: 1499 ms gives 1.499, which rounds to 1, and 1500
				// ms gives 1.5, which rounds to 2.
				durations.add((int) Math.round(millis / 1000.0));
			}
		} finally {
			// The cursor is closed even if a read throws.
			cursor.close();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Activity activity = getActivity();
		Intent data = new Intent();
		data.putExtra("path", paths.get(position));
		data.putExtra("dur", durations.get(position).intValue());
		activity.setResult(Activity.RESULT_OK, data);
		activity.finish();
	}

	private class VideoAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return paths.size();
		}

		@Override
		public Object getItem(int position) {
			return paths.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// GridView passes back recycled cells, so a cell is inflated only when none is
			// offered.
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.em_grid_item, parent, false);
			}
			ImageView thumb = (ImageView) convertView.findViewById(R.id.em_grid_thumb);
			TextView duration = (TextView) convertView.findViewById(R.id.em_grid_duration);
			int seconds = durations.get(position);
			// Example: 125 seconds gives 125 / 60 = 2 and 125 % 60 = 5, so the label is "2:05".
			// Locale.US keeps the digits ASCII.
			duration.setText(String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60));
			Glide.with(ImageGridFragment.this).load(paths.get(position))
					.placeholder(R.drawable.em_grid_placeholder)
					.error(R.drawable.em_grid_placeholder)
					.centerCrop()
					.into(thumb);
			return convertView;
		}
	}
}
