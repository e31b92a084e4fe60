package com.galtero.ui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.galtero.RemoveIssuesActivity;
import com.galtero.downloader.FullIssueDownloadProcessor;

import java.util.ArrayList;

/**
 * Rows of the downloaded issues that can be removed (row layout passed in, R.layout.delissue).
 */
public class FullIssueListAdapter extends ArrayAdapter<FullIssueDownloadProcessor.FullIssueInfo> {

	public FullIssueListAdapter(RemoveIssuesActivity activity, int resource, ArrayList<FullIssueDownloadProcessor.FullIssueInfo> issues) {
		super(activity, resource, issues);
		throw new UnsupportedOperationException("gap");
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		throw new UnsupportedOperationException("gap");
	}
}
