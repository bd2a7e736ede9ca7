/*
 * Shows one video file in a dialog. onCreateView inflates the layout, then onViewCreated finds its
 * VideoView and points it at the path passed in the "filename" argument. It then attaches playback
 * controls and starts playing once the player is prepared.
 */
package com.ixmeno.screenrecorder.ui;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import com.ixmeno.screenrecorder.R;

/**
 * Диалоговое окно с просмотром видео-файла
 */

public class VideoFragment extends DialogFragment {
	private VideoView oVideoView;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		oVideoView = (VideoView)view.findViewById(R.id.video);
		// The creator must supply an arguments bundle with a "filename" entry; with no bundle this
		// line throws.
		oVideoView.setVideoPath(getArguments().getString("filename"));
		MediaController oMediaController = new MediaController(getActivity());
		oVideoView.setMediaController(oMediaController);
		oVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mp.setLooping(false);
				oVideoView.start();
			}
		});
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_video, container, false);
	}
}
