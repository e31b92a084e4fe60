package com.galtero.ui.action;

import android.content.Context;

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
		new SlideShowDialog(context, (CarouselLink) parentLink, null).show();
	}
}
