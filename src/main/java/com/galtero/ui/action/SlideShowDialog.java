package com.galtero.ui.action;

import android.app.Dialog;
import android.content.Context;

import com.galtero.structure.links.CarouselLink;
import com.galtero.ui.SlideshowView;

/**
 * Full-screen slideshow of a carousel link.
 */
public class SlideShowDialog extends Dialog {

	public SlideShowDialog(Context context, CarouselLink link, SlideshowView inlineView) {
		super(context);
		throw new UnsupportedOperationException("gap");
	}
}
