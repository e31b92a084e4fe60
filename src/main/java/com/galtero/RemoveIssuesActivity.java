/*
 * Lets the user pick downloaded full issues and delete them. A worker thread loads the issue list,
 * and a message back to mLocal on the main thread fills the list view, creates the mToRemove flags
 * and shows the delete button. Pressing delete removes every flagged issue on another worker
 * thread and marks it not downloaded in the main issue cache. A second message then refreshes
 * menus for all activities and closes the screen.
 */
package com.galtero;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.GalneRen.GalneRen.R;
import com.galtero.downloader.FullIssueDownloadProcessor;
import com.galtero.ui.adapter.FullIssueListAdapter;

import java.util.ArrayList;
import java.util.Arrays;

public class RemoveIssuesActivity extends ManagedActivity implements Handler.Callback
{
	private static int MSG_FULLISSUELISTCREATEFINISHED = 231;
	private static int MSG_REMOVEFINISHED = 232;
    
	private FullIssueDownloadProcessor mFID;
	private Button mDeleteButton;
	private ListView mRemovableIssuesListView;
	private TextView mLoadingText;
	private TextView mRemovingText;
	private Handler mLocal;
	private ArrayList<FullIssueDownloadProcessor.FullIssueInfo> mList;
	/**
	 * mToRemove runs parallel to mList: index i flags the issue at list position i.
	 */
	int[] mIds;
	private boolean[] mToRemove;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        
		setContentView(R.layout.removeissues);
		
		mFID = FullIssueDownloadProcessor.getInstance();
		
		mLocal = new Handler(this);
		
		mRemovableIssuesListView = (ListView)findViewById(R.id.removeIssuesListView); 
		mLoadingText = (TextView)findViewById(R.id.removeIssuesLoadingText);
		mRemovingText = (TextView)findViewById(R.id.removeIssuesRemovingText);
		mDeleteButton = (Button)findViewById(R.id.removeIssuesButton);
		// The button stays hidden until the list message arrives, so mList and mToRemove are set
		// before any click.
		mDeleteButton.setVisibility(View.GONE);
		mDeleteButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				// The count is captured as final so the removal thread loops over the same range
				// that was checked here.
				final int j = mList.size();
				boolean hasRemovables=false;
				for(int i=0; i<j; i++)
				{
					hasRemovables = hasRemovables || mToRemove[i];
				}
				if(hasRemovables)
				{
					// Hides the list and button while removing, so flags cannot change and delete
					// cannot be pressed again.
					v.setVisibility(View.GONE);
					mRemovableIssuesListView.setVisibility(View.GONE);
					mRemovingText.setVisibility(View.VISIBLE);
					
					new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							for(int i=0; i<j; i++)
							{
								if(mToRemove[i]){
									mFID.removeIssue(mList.get(i).id);
									GalteRoApplication.getInstance().getMainActivityIssueCache().setDownloaded(mList.get(i).id,false);
								}
							}
							mLocal.obtainMessage(MSG_REMOVEFINISHED).sendToTarget();
						}
					}).start();
				}
			}
		});
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				mList = mFID.getFullIssueIDs();
				mLocal.obtainMessage(MSG_FULLISSUELISTCREATEFINISHED).sendToTarget();
			}
		}).start();
	}

	@Override
	public boolean handleMessage(Message msg)
	{
		// Returns true only for the list-loaded message; the remove-finished message reports false
		// after closing the screen.
		boolean rt = false;
		if(msg.what == MSG_FULLISSUELISTCREATEFINISHED)
		{
			mLoadingText.setVisibility(View.GONE);
			mDeleteButton.setVisibility(View.VISIBLE);
			mRemovableIssuesListView.setAdapter(new FullIssueListAdapter(this,R.layout.delissue,mList));
			mToRemove = new boolean[mList.size()];
			Arrays.fill(mToRemove, false);
			rt = true;
		}else if(MSG_REMOVEFINISHED == msg.what)
		{
			GalteRoApplication.getInstance().invalidateOptionsMenuForAllActivities();
			finish();
		}
		return rt;
	}

	/**
	 * idx is a list position and is valid only after the list-loaded message has created
	 * mToRemove.
	 */
	public void setRemovableState(int idx,boolean toRemove)
	{
		mToRemove[idx]=toRemove;
	}
	
}
