/*
 * Shows a rollover's SKU list in a title-less dialog. Tapping a row passes its list position to
 * the parent RolloverDialog's changeImageDataForSku and then cancels this dialog. The back button
 * cancels and the close button dismisses, so only back and row taps go through the dialog's cancel
 * path.
 */
package com.galtero.ui.action;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.GalneRen.GalneRen.R;
import com.galtero.structure.links.RolloverLink;
import com.galtero.ui.adapter.SkuAdapter;

public class SkuDialog extends Dialog {

	private static final String LOG_TAG = "WishlistDialog";

	private Context context;

	private RolloverDialog parentDialog;
	private RolloverLink rollover;
	
	private ImageView backButton;
	private ImageView closeButton;
	private ListView lv;

	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			cancel();
		}

	};

	private View.OnClickListener closeListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dismiss();
		}

	};

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			parentDialog.changeImageDataForSku(position);
			cancel();
		}
	};




	public SkuDialog(Context context, RolloverLink rollover, RolloverDialog dialog) {
		super(context);
		Window window = getWindow();
		// No dimming is applied, and FLAG_NOT_TOUCH_MODAL lets touches outside the dialog reach
		// the windows behind it.
		window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

		this.context = context;
		this.rollover = rollover;
		this.parentDialog = dialog;
		
		init();
	}

	

	private void init() {
		// Must run before setContentView, because the platform rejects window features requested
		// after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.skuwishlistdialog);
		
		lv = (ListView) findViewById(R.id.skuadditionallist);
		SkuAdapter adapter = new SkuAdapter(context, rollover);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(itemClickListener);
		
		backButton = (ImageView) findViewById(R.id.skubackbutton);
		backButton.setOnClickListener(backListener);

		closeButton = (ImageView) findViewById(R.id.skudeletebutton);
		closeButton.setOnClickListener(closeListener);

	}
}
