/*
 * Shows the .mp4 files of CaptureApplication.FILE_PATH in a RecyclerView, one card per file. fill
 * reads the folder into a list of FileInfo, and binding, counting and the selection queries all
 * read that list. Selection is kept on each FileInfo. Cards send clicks, long clicks and menu taps
 * to the owning RecListFragment. Each card and its menu button carry their row position as a
 * String tag.
 */
package com.ixmeno.screenrecorder.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixmeno.screenrecorder.CaptureApplication;
import com.ixmeno.screenrecorder.R;
import com.ixmeno.screenrecorder.model.FileInfo;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;

public class VideoFileAdapter extends RecyclerView.Adapter<VideoFileAdapter.ViewHolder> {
	private static final String TAG = "VideoFileAdapter";

	/**
	 * Rows in display order. fill only appends, so refill clears the list first.
	 */
	private final ArrayList<FileInfo> aList = new ArrayList<>();
	private final RecListFragment oFragment;


	public VideoFileAdapter(Context oContext, RecListFragment oFragment){
		this.oFragment = oFragment;
	}

	public class ViewHolder extends RecyclerView.ViewHolder {
		private final View view;

		private final ImageView oImage;
		private final TextView oTvName;
		private final TextView oTvSize;
		private final TextView oTvDate;
		private final TextView oTvDuration;
		private final View oBtnMenu;

		/**
		 * Listeners are set once here, not on bind, so a recycled card keeps them and learns its
		 * row only from the tag.
		 */
		public ViewHolder(View view) {
			super(view);
			this.view = view;
			oImage =  (ImageView)view.findViewById(R.id.im_preview);
			oTvName = (TextView)view.findViewById(R.id.tv_name);
			oTvSize = (TextView)view.findViewById(R.id.tv_size);
			oTvDate = (TextView)view.findViewById(R.id.tv_date);
			oTvDuration = (TextView)view.findViewById(R.id.tv_duration);
			oBtnMenu = view.findViewById(R.id.btn_menu);

			oBtnMenu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					oFragment.showPopup(view);
				}
			});

			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					oFragment.onItemClick(view);
				}
			});
			view.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					oFragment.onItemLongClick(view);
					// Returning true consumes the long press, so no plain click follows it.
					return true;
				}
			});
		}
	}

	public void fill(){
		Log.d(TAG, "fill by path " + CaptureApplication.FILE_PATH);

		File oFolder = new File(CaptureApplication.FILE_PATH);

		File[] aFile = oFolder.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				return pathname.getName().endsWith(".mp4");
			}
		});

		// listFiles gives null if the folder is missing or unreadable, and the list then stays as
		// it was.
		if (aFile == null){
			notifyDataSetChanged();
		} else {
			if (aFile.length > 1) {
				// Files sort by path and the loop below adds them from the end, so a.mp4, b.mp4
				// and c.mp4 are listed c, b, a.
				Arrays.sort(aFile);
			}

			for (int i = aFile.length - 1; i >= 0; i--) {
				aList.add(new FileInfo(aFile[i]));
			}

			notifyDataSetChanged();
		}
	}


	public void refill() {
		aList.clear();
		fill();
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		Context context = parent.getContext();
		LayoutInflater inflater = LayoutInflater.from(context);
		View oView = inflater.inflate(R.layout.card_file, parent, false);
		return new ViewHolder(oView);
	}

	@Override
	public void onBindViewHolder(ViewHolder oHolder, int position) {
		final FileInfo oItem = aList.get(position);

		oItem.setPreviewToImageView(oHolder.oImage);
		oHolder.oTvName.setText(oItem.getName());
		oHolder.oTvSize.setText(oItem.getSize());
		oHolder.oTvDate.setText(oItem.getDate());
		oItem.setDurationToTextView(oHolder.oTvDuration);

		// The tag is rewritten on each bind because cards are recycled; a handler given only the
		// clicked view reads its row from here.
		oHolder.oBtnMenu.setTag(String.valueOf(position));
		oHolder.view.setTag(String.valueOf(position));
		// Restores the highlight from the model, since a recycled card may still show another
		// row's state.
		oHolder.view.setSelected(oItem.isSelected());
	}

	@Override
	public int getItemCount() {
		return aList.size();
	}

	public FileInfo getItem(int index) {
		return aList.get(index);
	}

	public void resetSelection() {
		boolean toRefresh = false;
		for (FileInfo oInfo : aList){
			if (oInfo.isSelected()){
				oInfo.setSelected(false);
				toRefresh = true;
			}
		}
		// Redraws only if some item was actually deselected.
		if (toRefresh){
			notifyDataSetChanged();
		}
	}

	public FileInfo[] getSelectedItems(){
		ArrayList<FileInfo> aRes = new ArrayList<>();
		for (FileInfo oInfo : aList){
			if (oInfo.isSelected()){
				aRes.add(oInfo);
			}
		}
		return aRes.toArray(new FileInfo[aRes.size()]);
	}

}
