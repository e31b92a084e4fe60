/*
 * Shows one row per downloaded issue with a delete checkbox, cover thumbnail, name and page count.
 * The tick of each row is kept by position in mChecked, so recycled rows show their own mark, and
 * every change is passed to RemoveIssuesActivity.setRemovableState with that position.
 */
package com.galtero.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.GalneRen.GalneRen.R;
import com.galtero.RemoveIssuesActivity;
import com.galtero.downloader.FullIssueDownloadProcessor;
import com.galtero.helper.BitmapHelper;

import java.util.ArrayList;

/**
 * Rows of the downloaded issues that can be removed (row layout passed in, R.layout.delissue):
 * delete mark, cover, issue name and page count. Ticking a row tells the activity which issues to remove.
 */
public class FullIssueListAdapter extends ArrayAdapter<FullIssueDownloadProcessor.FullIssueInfo> {
	private static final String LOG_TAG = "FullIssueListAdapter";

	/** Width of the cover thumbnail, px. */
	private static final int COVER_THUMB_WIDTH = 60;

	private RemoveIssuesActivity mActivity;
	private int mResource;
	private boolean[] mChecked;

	public FullIssueListAdapter(RemoveIssuesActivity activity, int resource, ArrayList<FullIssueDownloadProcessor.FullIssueInfo> issues) {
		super(activity, resource, issues);
		mActivity = activity;
		mResource = resource;
		// The array is sized once from the list given here, so row positions must stay within that
		// list's length.
		mChecked = new boolean[issues.size()];
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(mResource, parent, false);
		}
		FullIssueDownloadProcessor.FullIssueInfo info = getItem(position);

		CheckBox mark = (CheckBox) v.findViewById(R.id.deleteMark);
		// The listener is removed before setChecked; otherwise setting a recycled checkbox would
		// fire the old row's listener and store this row's state under the old position.
		mark.setOnCheckedChangeListener(null);
		mark.setChecked(mChecked[position]);
		final int idx = position;
		mark.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mChecked[idx] = isChecked;
				mActivity.setRemovableState(idx, isChecked);
			}
		});

		((ImageView) v.findViewById(R.id.coverThumb)).setImageBitmap(
				info.coverfilename == null ? null : BitmapHelper.loadFromFile(info.coverfilename, null, COVER_THUMB_WIDTH, -1, false));
		((TextView) v.findViewById(R.id.issueName)).setText(info.name);
		((TextView) v.findViewById(R.id.numPages)).setText(info.numpages + " " + getContext().getString(R.string.pages));
		return v;
	}
}
