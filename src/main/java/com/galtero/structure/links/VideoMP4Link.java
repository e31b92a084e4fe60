package com.galtero.structure.links;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Parcel;
import android.util.Log;

import com.galtero.InterstitialActivity;
import com.galtero.PageActivity;
import com.galtero.ui.action.Action;

/**
 * Represents an MP4 video link; its URL is the video file (links.mp4_url).
 *
 */
public class VideoMP4Link extends Link {

	private static final String LOG_TAG = "VideoMP4Link";

	/** Width of the video frame border in page units. */
	private static final float FRAME_BORDER = 3f;

	private boolean mAutoPlay;

	/**
	  Constructor sets the type to the MP4 video link type.

	  @param issueId  Id of issue
	  @param pageId   Id of page
	 */
	public VideoMP4Link(int issueId, int pageId) {
		// Type code 2 must match the video case in Link.createByType.
		super(issueId, pageId, 2);
	}

	public Link copy() {
		VideoMP4Link ret = new VideoMP4Link(-1, -1);
		copyBaseFields(ret);
		ret.mAutoPlay = this.mAutoPlay;
		return ret;
	}

	public void action(Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse(url), "video/*");
		try {
			// The page activity records the link before the player starts, even when no player is
			// found.
			if (context instanceof PageActivity)
				((PageActivity) context).setAudioVideoLinkData(getType(), getId(), getPageId());
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.e(LOG_TAG, "No video player for " + url);
		}
	}

	/**
	  Get the default action.
	 */
	public Action getDefaultAction(Context activity) {
		// an inline video (VideoSurfaceView in the links layer) plays on the hit itself
		if (!isPopup() && (activity instanceof PageActivity || activity instanceof InterstitialActivity))
			return null;
		// Popup videos, and videos outside the page and interstitial activities, open an external
		// player through action().
		return new Action(activity, this) {
			@Override
			public void action() {
				VideoMP4Link.this.action(context);
			}
		};
	}

	/**
	  Whether the inline video starts by itself (links.autostart).
	 */
	public void setAutoPlay(boolean autoPlay) {
		mAutoPlay = autoPlay;
	}

	public boolean isAutoPlay() {
		return mAutoPlay;
	}

	/**
	  Creates the icon of an inline video: a black video frame of width x height pixels with the
	  preview icon inside and a play mark on top.

	  @param icon    preview icon of the link (may be null)
	  @param scale   screen pixels per page unit
	  @param width   frame width in pixels
	  @param height  frame height in pixels
	 */
	public static Bitmap createVideoLinkIcon(Bitmap icon, float scale, int width, int height) {
		// Bitmap.createBitmap rejects sizes below 1, so both sides are clamped up.
		width = Math.max(1, width);
		height = Math.max(1, height);
		Bitmap ret = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(ret);
		canvas.drawColor(Color.BLACK);

		// Example: scale 2 gives round(3 * 2) = 6. For a 40 x 20 frame the cap min(40, 20) / 4 = 5
		// wins, so the inner rect is (5, 5, 35, 15). Below 4 pixels the cap brings the border down
		// to 0.
		int border = Math.max(1, Math.round(FRAME_BORDER * scale));
		border = Math.min(border, Math.min(width, height) / 4);
		Rect inner = new Rect(border, border, width - border, height - border);

		// A recycled icon would throw when drawn, so it is skipped, as is an empty inner rect. The
		// icon is stretched to fill the inner rect.
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		if (icon != null && !icon.isRecycled() && !inner.isEmpty())
			canvas.drawBitmap(icon, null, inner, paint);

		// play mark: a translucent white triangle in the middle
		float side = Math.min(width, height) / 3f;
		// Skipped when the shorter side is under 6 pixels. The tip lies 2/3 side right of centre
		// and the back edge 1/3 left, so the centroid sits at the centre. A 20 px tall frame gives
		// side 6.67.
		if (side >= 2f) {
			float cx = width / 2f;
			float cy = height / 2f;
			Path triangle = new Path();
			triangle.moveTo(cx - side / 3f, cy - side / 2f);
			triangle.lineTo(cx + side * 2f / 3f, cy);
			triangle.lineTo(cx - side / 3f, cy + side / 2f);
			triangle.close();
			// Alpha 180 of 255 leaves the icon partly visible through the mark.
			paint.setColor(Color.argb(180, 255, 255, 255));
			paint.setStyle(Paint.Style.FILL);
			canvas.drawPath(triangle, paint);
		}
		return ret;
	}

	protected void writeTypeFields(Parcel dest) {
		dest.writeInt(mAutoPlay ? 1 : 0);
	}

	protected void readTypeFields(Parcel in) {
		mAutoPlay = in.readInt() != 0;
	}
}
