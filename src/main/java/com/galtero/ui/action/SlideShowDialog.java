package com.galtero.ui.action;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.Window;

import com.galtero.structure.links.CarouselLink;
import com.galtero.ui.SlideshowView;

/**
 * Full-screen slideshow of a carousel link. When opened from an inline slideshow, that one
 * starts again when the dialog goes.
 */
public class SlideShowDialog extends Dialog {
	private static final String LOG_TAG = "SlideShowDialog";

	private final SlideshowView mInlineView;

	public SlideShowDialog(Context context, CarouselLink link, SlideshowView inlineView) {
		// Full-screen black theme without a title bar. The window feature below must be requested
		// before setContentView.
		super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		mInlineView = inlineView;
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// The view is sized to the whole display in pixels, to match the fullscreen theme, and it
		// receives this dialog.
		final SlideshowView view = new SlideshowView(context, link, true, dm.widthPixels, dm.heightPixels, this);
		setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		// With no inline view, for example when opened from SlideshowAction, dismissing restarts
		// nothing.
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				// the full-screen view has left the window by now: its onDetachedFromWindow stopped its timer
				if (mInlineView != null)
					mInlineView.restartTimer();
			}
		});
	}
}
