/*
 * Binds a list of MediaData to rows that hold a title, a page thumbnail that opens that page, and
 * a play icon showing a movie or listen image. Tapping the thumbnail jumps to the page, either
 * inside the existing page gallery or by rebuilding the page screen from the toolbar state.
 * Tapping the icon goes to the caller's listener, which finds the row's MediaData in the view's
 * tag.
 */
package com.galtero.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.GalneRen.GalneRen.R;
import com.galtero.MediaListActivity;
import com.galtero.GalteRoApplication;
import com.galtero.PageActivity;
import com.galtero.structure.MediaData;
import com.galtero.ui.PageNavigator;
import com.galtero.ui.holder.MediaViewHolder;
import com.galtero.ui.toolbar.ToolBarState;

import java.util.List;

public class MediaAdapter extends BaseAdapter{
	private LayoutInflater inflater;
	private List<MediaData> mediaDates;
	private View.OnClickListener mediaClickListener;
	/**
	 * Owning activity. getView's parent parameter shares its name, so the click handler reaches
	 * this field as MediaAdapter.this.parent.
	 */
	private MediaListActivity parent; 

	public MediaAdapter(MediaListActivity context, List<MediaData> mediaDates, View.OnClickListener mediaClickListener){
		this.inflater = LayoutInflater.from(context);
		this.mediaDates = mediaDates;
		this.mediaClickListener = mediaClickListener;
		this.parent = context;
 	}

	public int getCount() {
		return mediaDates.size();
	}

	public Object getItem(int position) {
		return mediaDates.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		MediaViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.media_item, parent, false);
			holder = new MediaViewHolder();
			holder.setTitleTextView((TextView) convertView.findViewById(R.id.media_title));
			holder.setPageImageView((ImageView) convertView.findViewById(R.id.media_page));
			holder.setMediaImageView((ImageView) convertView.findViewById(R.id.media_play));
			convertView.setTag(holder);
		} else {
			holder = (MediaViewHolder) convertView.getTag();
		}
		MediaData data = mediaDates.get(position);
		holder.getTitleTextView().setText(data.getTitle());
		ImageView tmpView = holder.getPageImageView();
		// The page index is read back from the tag when the view is clicked, so a recycled row
		// opens its current item.
		tmpView.setTag(new Integer(data.getPageIndex())); 
		tmpView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int seqPage = ((Integer) v.getTag()).intValue();

				GalteRoApplication app = GalteRoApplication.getInstance();
				PageActivity galleryActivity = app.getGalleryActivity();

				if (galleryActivity != null) {
					// if this activity is started from page gallery
					app.unrollParentActivitiesToPageGallery();
					// The target page is one less than the stored page index.
					PageActivity.jumpToPage(galleryActivity, seqPage - 1, "menu");
				}
				else {
					// if this activity is started from menu - start page as new activity
					PageNavigator pn = MediaAdapter.this.parent.getPageNavigator();
					ToolBarState ts = pn.getState();
					ts.set("pageNum", seqPage - 1);

					// The top activity is finished before backToPages opens the pages at the new
					// pageNum.
					app.getLastActivityOnStack().finish();

					PageNavigator.backToPages(MediaAdapter.this.parent, pn.getState(), true, "menu");
				}
			}
		});


		tmpView = holder.getMediaImageView();
		tmpView.setImageResource(data.isMovie()?R.drawable.movie:R.drawable.listen);
		tmpView.setTag(data);
		tmpView.setOnClickListener(mediaClickListener);
		return convertView;
	}
}
