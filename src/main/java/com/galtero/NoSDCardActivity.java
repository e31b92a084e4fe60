/*
 * Shows a message screen whose single button closes it. A caller may pass a string resource id in
 * the extras under KEY_TEXTRESOURCEID to replace the layout's own text.
 */
package com.galtero;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.GalneRen.GalneRen.R;

public class NoSDCardActivity extends Activity
{
	public static final String KEY_TEXTRESOURCEID = "textResourceId"; 
	
	private TextView mExitText;
	private Button mExitButton;
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// -1 means no id was supplied, and the layout's default text stays.
		int textOutId = -1;
		Bundle rtInfo = getIntent().getExtras();
		if((rtInfo!=null) && rtInfo.containsKey(KEY_TEXTRESOURCEID))
		{
			textOutId = rtInfo.getInt(KEY_TEXTRESOURCEID);
		}
		
		setContentView(R.layout.nosdcard);
		
		mExitButton = (Button)findViewById(R.id.noSDButton);
		mExitButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		
		mExitText = (TextView)findViewById(R.id.noSDText);
		if(textOutId!=-1)
		{
			mExitText.setText(textOutId);
		}
	}
	
}
