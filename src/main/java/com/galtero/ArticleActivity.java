/*
 * Displays one article's title, body and author from intent extras, and lets the reader scale the
 * body text from an options menu relative to the size the layout first gave it.
 */
package com.galtero;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;

import com.GalneRen.GalneRen.R;

public class ArticleActivity extends ManagedActivity {
	public static final String ARTICLE_TITLE = "articleTitle";
	public static final String ARTICLE_BODY = "articleBody";
	public static final String ARTICLE_AUTHOR = "articleAuthor";
	private TextView body;
	private TextView title;
	private TextView mAuthorView;
	private float defaultTextSize;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.article);
		mAuthorView = (TextView) findViewById(R.id.article_author);
		title = (TextView) findViewById(R.id.article_title);
		body = (TextView) findViewById(R.id.article_body);

		// Captured before any change so every menu size is derived from the layout size and
		// scaling does not compound.
		defaultTextSize = body.getTextSize();

		Intent intent = getIntent();
		Bundle b = intent.getExtras();

		title.setText(b.getString(ARTICLE_TITLE));
		String sBody = b.getString(ARTICLE_BODY);
		if (sBody != null) {
		  	// A null body leaves the layout's text in place; otherwise it is shown trimmed.
		  	body.setText(sBody.trim());
		}
		String sAuthor = b.getString(ARTICLE_AUTHOR);
		// An author line appears only for a non-empty author, as the by-line resource, a space,
		// then the name.
		if(sAuthor != null && !sAuthor.equals("")){
			mAuthorView.setText(getResources().getString(R.string.article_by_line) + " "+sAuthor);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.font_size_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int rid = item.getItemId();

		// With a 24px default, small gives 20px, large gives 28.8px and middle restores 24px; true
		// is returned for any item.
		if (rid == R.id.mi_font_size_small) {
			body.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize / 1.2f);
		} else if (rid == R.id.mi_font_size_middle) {
			body.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize);
		} else if (rid == R.id.mi_font_size_large) {
			body.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize * 1.2f);
		}
		return true;
	}

}
