package com.galtero.ui.holder;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * View holder of a favourites list row (R.layout.my_favorite_item).
 */
public class MyFavoriteViewHolder {
	private CheckBox checkBox;
	private TextView issueName;
	private TextView pageNumber;
	private TextView note;
	private ImageView pageImage;

	public CheckBox getCheckBox() {
		return checkBox;
	}

	public void setCheckBox(CheckBox checkBox) {
		this.checkBox = checkBox;
	}

	public TextView getIssueName() {
		return issueName;
	}

	public void setIssueName(TextView issueName) {
		this.issueName = issueName;
	}

	public TextView getPageNumber() {
		return pageNumber;
	}

	public void setPageNumber(TextView pageNumber) {
		this.pageNumber = pageNumber;
	}

	public TextView getNote() {
		return note;
	}

	public void setNote(TextView note) {
		this.note = note;
	}

	public ImageView getPageImage() {
		return pageImage;
	}

	public void setPageImage(ImageView pageImage) {
		this.pageImage = pageImage;
	}
}
