package com.galtero.ui.holder;

import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtero.structure.MyFavorite;

/**
 * View holder of a favourites list row (R.layout.my_favorite_item). The check box marks the
 * favourite that the adapter puts in its tag (edit mode: the checked ones are deleted).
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
		// The listener reads the tag when the check changes. The adapter must set the row's
		// favourite as tag before setting the checked state. Otherwise the new state is written to
		// the previous favourite.
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Object f = buttonView.getTag();
				// Any other tag, null included, is ignored.
				if (f instanceof MyFavorite) {
					((MyFavorite) f).setCheck(isChecked);
				}
			}
		});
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
