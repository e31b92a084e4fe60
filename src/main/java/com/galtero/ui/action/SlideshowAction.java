package com.galtero.ui.action;

import android.content.Context;

import com.galtero.InterstitialActivity;
import com.galtero.PageActivity;
import com.galtero.structure.links.CarouselLink;

/**
 * Opens the full-screen slideshow of a popup carousel link.
 */
public class SlideshowAction extends Action {

	public SlideshowAction(Context context, CarouselLink link) {
		super(context, link);
	}

	@Override
	public void action() {
		// an inline carousel (SlideshowView in the links layer) handles its own taps
		if (!parentLink.isPopup() && (context instanceof PageActivity || context instanceof InterstitialActivity))
			return;
		// Other contexts open the dialog even for a non-popup link. No inline view is passed, so
		// nothing restarts on dismiss.
		new SlideShowDialog(context, (CarouselLink) parentLink, null).show();
	}
}
