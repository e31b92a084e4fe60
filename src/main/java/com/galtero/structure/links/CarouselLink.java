/*
 * Holds the settings of a carousel link: an ordered list of slides, auto or manual sliding with a
 * delay, a last-page option, arrow and full-screen icon URLs, and JPG dimensions. Each slide
 * carries an image, a target URL, text and a report URL. Slides are appended with addSlide and
 * read back by index or as the whole list. getDefaultAction passes the whole link to a new
 * SlideshowAction.
 */
package com.galtero.structure.links;

import android.content.Context;

import com.galtero.ui.action.Action;
import com.galtero.ui.action.SlideshowAction;

import java.util.ArrayList;

/**
 * Represents a carousel
 * 
 */
public class CarouselLink extends Link {
	private final String LOG_TAG = this.getClass().getName().toString();	
	
	/**
	 * Created lazily by addSlide, so it stays null until the first slide is added, and
	 * getSlideList returns null before then. Insertion order is the slide order that getSlide
	 * indexes into.
	 */
	private ArrayList<Slide> slideList;
	
	private boolean autoSlide; // true = auto, false = manual
	private int delay;

	private String lastPageOption;

	private String leftIcon;
	private String rightIcon;
	private String fullScreenIcon;
	
	private int jpgWidth;
	private int jpgHeight;
	
	/**
 	  Constructor sets the type to the carousel link type.
 	
 	  @param issueId  Id of issue
 	  @param pageId   Id of page
 	 */
 	public CarouselLink(int issueId, int pageId) {
 		super(issueId, pageId, 17);
 	}
 	
 	public Link copy() {
 		return null;
 	}
 	
 	/**
 	  Add a new slide to the slideshow.
 	 */
 	public void addSlide(Slide slide) {
 		// Creating the list on first use means a carousel that never receives a slide carries no
 		// list at all.
 		if (slideList == null)
 			slideList = new ArrayList<Slide>();
 		slideList.add(slide);
 	}
 	
 	public Slide getSlide(int num) {
 		// The index goes straight to ArrayList.get, so it must be in 0..size-1. If no slide was
 		// ever added the list is null and this call throws NullPointerException.
 		return slideList.get(num);
 	}
 	
 	/**
 	  A single slide of the carousel.
 	 */
 	public static class Slide {
 		//payload
 		private int slideId;
 		private String slideImage;
 		private String slideUrl;
 		private String slideText;
 		private String slideReportUrl;
 		
 		public void setSlideImage(String image) {
 			slideImage = image;
 		}
 		
 		public String getSlideImage() {
 			return slideImage;
 		}
 		
 		public void setSlideText(String text) {
 			slideText = text;
 		}
 		
 		public String getSlideText() {
 			return slideText;
 		}
 		
 		public void setSlideUrl(String url) {
 			slideUrl = url;
 		}
 		
 		public String getSlideUrl() {
 			return slideUrl;
 		}
 		
 		public void setReportUrl(String url) {
 			slideReportUrl = url;
 		}
 		
 		public String getReportUrl() {
 			return slideReportUrl;
 		}
 		
 		public void setSlideId(int slideId) {
 			this.slideId = slideId;
 		}
 		
 		public int getSlideId() {
 			return slideId;
 		}
 	}
 	
 	public ArrayList<Slide> getSlideList() {
 		return slideList;
 	}

	public Action getDefaultAction(Context activity) {

		SlideshowAction action;

		// A fresh action is built on every call, bound to the given context and to this link.
		action = new SlideshowAction(activity, this);

		return action;
	}
	
	public void action(Context context) {
		
    }
	
	public void setAutoSlide(boolean auto) {
		autoSlide = auto;
	}
	
	public boolean getAutoSlide() {
		return autoSlide;
	}
	
	public void setDelay(int delay) {
		this.delay = delay;
	}
	
	public int getDelay() {
		return delay;
	}
	
	public void setLastPageOption(String option) {
		lastPageOption = option;
	}
	
	public String getLastPageOption() {
		return lastPageOption;
	}
	
	public void setLeftIcon(String url) {
		leftIcon = url;
	}
	
	public String getLeftIcon() {
		return leftIcon;
	}
	
	public void setRightIcon(String url) {
		rightIcon = url;
	}
	
	public String getRightIcon() {
		return rightIcon;
	}
	
	public void setFullScreenIcon(String url) {
		fullScreenIcon = url;
	}
	
	public String getFullScreeenIcon() {
		return fullScreenIcon;
	}
	
	public void setJpgWidth(int width) {
		jpgWidth = width;
	}
	
	public int getJpgWidth() {
		return jpgWidth;
	}
	
	public void setJpgHeight(int height) {
		jpgHeight = height;
	}
	
	public int getJpgHeight() {
		return jpgHeight;
	}
}
