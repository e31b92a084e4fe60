/*
 * Binds saved favorites to list rows that show the issue name, page name, comment and thumbnail; a
 * checkbox on each row appears only in edit mode.
 */
package com.galtero.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.GalneRen.GalneRen.R;
import com.galtero.structure.MyFavorite;
import com.galtero.ui.holder.MyFavoriteViewHolder;

import java.util.ArrayList;
import java.util.List;

public class MyFavoriteAdapter extends BaseAdapter{
	
	public static final int PAGE_THUMB_WIDTH = 80; 
	private LayoutInflater inflater;
	private List<MyFavorite> favorites;
	private boolean isEditMode;
	
	/**
	 * A null list becomes an empty one, so the other methods never see null; a non-null list is
	 * kept by reference, not copied.
	 */
	public MyFavoriteAdapter(Context context, List<MyFavorite> favorites){
		this.inflater = LayoutInflater.from(context);
		if(favorites != null)
			this.favorites = favorites;
		else
			this.favorites = new ArrayList<MyFavorite>();
		this.isEditMode = false;
 	}

	public int getCount() {
		return favorites.size();
	}

	public Object getItem(int position) {
		return favorites.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		MyFavoriteViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.my_favorite_item, parent, false);
			holder = new MyFavoriteViewHolder();
			holder.setCheckBox((CheckBox) convertView.findViewById(R.id.my_favorite_check));
			holder.setIssueName((TextView) convertView.findViewById(R.id.my_favorite_issue));
			holder.setPageNumber((TextView) convertView.findViewById(R.id.my_favorite_page));
			holder.setNote((TextView) convertView.findViewById(R.id.my_favorite_comment));
			holder.setPageImage((ImageView) convertView.findViewById(R.id.my_favorite_thumb));
			convertView.setTag(holder);
		} else {
			holder = (MyFavoriteViewHolder) convertView.getTag();
		}
		MyFavorite f = favorites.get(position);
		// The checkbox tag holds the favorite so a checkbox listener can reach it. The checked
		// state is restored from the favorite on every bind, because a recycled row keeps its
		// previous state.
		holder.getCheckBox().setVisibility(isEditMode?View.VISIBLE:View.GONE);
		holder.getCheckBox().setTag(f);
		holder.getCheckBox().setChecked(f.isCheck());
		holder.getIssueName().setText(f.getIssueName());
		holder.getPageNumber().setText(f.getPageName());
		holder.getNote().setText(f.getComment());
		Bitmap thumb = f.getThumbImage();
		holder.getPageImage().setImageBitmap(thumb);
		return convertView;
	}
	public boolean isEditMode() {
		return isEditMode;
	}

	/**
	 * Only stores the flag; rows show or hide their checkboxes when getView next binds them, for
	 * example after notifyDataSetChanged.
	 */
	public void setEditMode(boolean isEditMode) {
		this.isEditMode = isEditMode;
	}
}
