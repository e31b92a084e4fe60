package com.galtero.ui.mediadeck;

import android.content.Context;
import android.view.SurfaceView;

import com.galtero.structure.links.Link;
import com.galtero.ui.layer.LinksLayerViewgroup;

/**
 * Inline player of a non-popup video link inside the links layer.
 */
public class VideoSurfaceView extends SurfaceView {

	public VideoSurfaceView(Context context, Link link, LinksLayerViewgroup parent) {
		super(context);
		throw new UnsupportedOperationException("gap");
	}

	/**
	 * Called when the video link is tapped: plays or pauses the video.
	 */
	public void processHitOnVideo() {
		throw new UnsupportedOperationException("gap");
	}
}
