/*
 * Lists the user's saved favorite pages for this magazine, downloads their thumbnails, and lets
 * the user open or delete them. onCreate reads the favorites table into the favorites list and
 * indexes each entry by thumbnail URL. It then starts one ParallelDownloader group for all
 * thumbnails. The download callbacks count down favoritesThumbsCount, and the list adapter is
 * attached only when that count reaches zero. Tapping an entry runs an authorization check before
 * handing the issue and page back to the caller. Edit mode and deletion need that adapter, so they
 * work only after loading ends.
 */
package com.galtero;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.GalneRen.GalneRen.R;
import com.galtero.downloader.AuthorizationProcessor2;
import com.galtero.downloader.IssueListPartialDownloader;
import com.galtero.helper.BitmapHelper;
import com.galtero.origin.IOnDownloadCompleteListener;
import com.galtero.origin.ParallelDownloader;
import com.galtero.structure.MyFavorite;
import com.galtero.ui.adapter.MyFavoriteAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Receives thumbnail download callbacks; they are handled only while favGroup matches the group
 * this screen started.
 */
public class MyFavoritesActivity extends ManagedActivity implements IOnDownloadCompleteListener {
    public static final String ISSUEID_KEY = "issueId";

    /**
     * Maps a thumbnail URL to its position in favorites, so a finished download can be matched to
     * its entry.
     */
    private HashMap<String, Integer> favoriteThumbToIndex;

    private int magazineId;

    /**
     * Holds the download group id, or -1 when no thumbnail download is in progress; onDestroy and
     * the callbacks use -1 to skip work.
     */
    private int favGroup;

    private ParallelDownloader pd;

    private TextView loadingText;
    private Button deleteBtn;
    private ListView lv;

    private MyFavoriteAdapter adapter;
    private ArrayList<MyFavorite> favorites;
    /**
     * Counts thumbnails that have neither finished nor failed; when it reaches zero the list is
     * shown.
     */
    private int favoritesThumbsCount;
    private int issueId;
    private AuthorizationProcessor2 mAuthProc;
    
    public MyFavoritesActivity(){
    	super();
    	favGroup=-1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_favorites);
        lv = (ListView) findViewById(R.id.my_favorite_list);
        loadingText = (TextView) findViewById(R.id.myFavoritesLoading);
        deleteBtn = (Button) findViewById(R.id.my_favorite_delete_btn);
        deleteBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                deleteMyFavorite();
            }
        });

        Bundle bun = getIntent().getExtras();
        IssueListPartialDownloader.Magazine magazine=GalteRoApplication
				.getInstance().getIssueListPartialDownloader().getMagazine();
        issueId = bun.getInt(ISSUEID_KEY);
        IssueListPartialDownloader.Magazine.Issue issue=magazine.getIssueByID(issueId);
		magazineId = Integer.parseInt(getResources().
				getString(R.string.magazine_id));

        Cursor cr  = null;
        int favIssueId;
        adapter = null;

        String issueName;
        int pageNumber;
        String thumb;
        String text;
        String largeimage;

        SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();

        try {
        	MyFavorite mf;
            favorites =new ArrayList<MyFavorite>();
            favoriteThumbToIndex=new HashMap<String, Integer>();

            // Fetches this magazine's favorites sorted by issue and then page, so entries appear
            // grouped by issue in page order.
            cr = db.query("favorites", new String[] { "issueid",
                            "pagenum", "pagename", "note", "url" }, "mid=" + magazineId , null,
                            null, null, "issueid,pagenum ASC");

            while (cr.moveToNext()) {
		                // Columns are read by index in the order of the projection above: issueid,
		                // pagenum, pagename, note, url.
		                favIssueId = cr.getInt(0);
		                issue=magazine.getIssueByID(favIssueId);
		                // Drops rows whose issue is not in the currently loaded magazine issue
		                // list, so every entry has an issue name.
		                if (issue == null) continue;
		                issueName = issue.getIssueName();
		                pageNumber = cr.getInt(1);
		                thumb = cr.getString(2);
		                text = cr.getString(4);
		                largeimage = cr.getString(3);
		                mf=new MyFavorite(issue.getIssueId(), issueName, pageNumber, thumb,text,
		                		largeimage);
						favorites.add(mf);
						favoriteThumbToIndex.put(mf.getThumb(), favorites.size()-1);
            }
        } catch (Exception e) {
            // A failed query leaves favorites holding whatever rows were read before the error,
            // possibly none.
            Log.e(this.getClass().getName(), "Can't load list of favorite. "
                            + "ERROR: " + e.getMessage());
        } finally {
            if (cr != null) {
                cr.close();
            }
        }

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {

            	// The adapter is built from this same list, so a list position indexes favorites
            	// directly.
            	final MyFavorite f=favorites.get(position);
                        
            	mAuthProc = new AuthorizationProcessor2(f.getIssueId(), 
                		new AuthorizationProcessor2.IOnAuthorizationProcessListener() {

            		public void onMagazineAuthorizationSuccess() {
            			mAuthProc = null;
            		}
            		public void onIssueFreeAccess() {
            			mAuthProc = null;
            			// Only free access or a successful authorization returns to the caller;
            			// the other outcomes just drop the processor reference.
            			returnToPageActivity(f);
            		}
            		public void onInvalidLoginData(List<String> missingFieldList) {
            			mAuthProc = null;
            		}
            		public void onAuthorizationSuccess(
							AuthorizationProcessor2.AuthorizationIDType IDType, String IDSerialNumber) {
                        mAuthProc = null;
                        returnToPageActivity(f);
            		}
            		public void onAuthorizationNetworkError() {
            			mAuthProc = null;
            		}
            	});

            }
        });
        
        favoritesThumbsCount=favorites.size();
        // With no favorites, no download starts and no adapter is created, so the edit menu and
        // delete button stay inactive.
        if(favoritesThumbsCount>0) {
            ArrayList<String> thumUrls=new ArrayList<String>();
            for(MyFavorite f:favorites) {
            	thumUrls.add(f.getThumb());
            }			
    		pd=ParallelDownloader.getInstance();
    		pd.addListener(this);
    		// The group is tagged with the issue id from the intent, not with each favorite's own
    		// issue.
    		favGroup = pd.downloadGroup(thumUrls, true,issueId);
        }else{
        	loadingText.setText(R.string.empty);
        }



    }

    /**
     * Passes the chosen issue and page back as the activity result and closes this screen.
     */
    private void returnToPageActivity(MyFavorite fav) {
    	Intent intent=new Intent(); 
    	intent.putExtra("issueId", fav.getIssueId());
    	intent.putExtra("pageNum", fav.getPageNumber());
    	setResult(RESULT_OK,intent);
        finish();
    }

	@Override
	public void onDestroy()
	{
		// Stops any authorization still running and leaves a download group that has not finished,
		// so no callback reaches a destroyed activity.
		if(mAuthProc != null){
			mAuthProc.shutdown();
			mAuthProc = null;
		}
		if(favGroup!=-1)
		{
			pd.removeGroup(favGroup);
			pd.removeListener(this);
			favGroup=-1;
		}
		super.onDestroy();
	}

	@Override
	public void onNoSDCardListener() {
	}

	@Override
	public void onErrorDownloadListener(ParallelDownloader.DownloadStreamInfo dsi) {
		// Failed thumbnails still count down, so the list appears even if some images never load.
		// For example, with 3 favorites, 2 completions and 1 error take the count from 3 to 0.
		if(favGroup==dsi.groupId) {
			favoritesThumbsCount--;
			if(favoritesThumbsCount==0)
				setFavoritesView();
		}
	}

	@Override
	public void onDownloadCompleteListener(ParallelDownloader.DownloadStreamInfo dsi) {
		if(favGroup==dsi.groupId) {
			int favIndex=favoriteThumbToIndex.get(dsi.url);
			favorites.get(favIndex).setThumbImage(scaleToWidth(dsi.local, 80));
			favoritesThumbsCount--;
			favoriteThumbToIndex.remove(dsi.local);
			if(favoritesThumbsCount==0)
				setFavoritesView();
		}
	}
	
	/**
	 * Clears favGroup and the listener first so that later callbacks are ignored, then attaches
	 * the adapter, which enables edit mode and deletion.
	 */
	private void setFavoritesView() {
		pd.removeListener(this);
		favGroup=-1;
    	loadingText.setVisibility(View.GONE);
        adapter = new MyFavoriteAdapter(this, favorites);
        lv.setAdapter(adapter);
	}
	
	private static Bitmap scaleToWidth(String fileName, int width) {
		// Loads the downloaded file scaled to the given width; the -1 height argument is passed
		// through to BitmapHelper.
		return BitmapHelper.loadFromFile(fileName,null,width,-1,false);
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);

        menu.add(0, 0, 0,
                        getString(R.string.edit));
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case 0:
                // Before the adapter exists, the edit item does nothing; otherwise it toggles edit
                // mode and the delete button's visibility together.
                if (adapter != null) {
                    deleteBtn
                                    .setVisibility(deleteBtn.getVisibility() == View.VISIBLE ? View.GONE
                                                    : View.VISIBLE);
                    adapter.setEditMode(!adapter.isEditMode() ? true : false);
                    adapter.notifyDataSetChanged();
                }
                break;
        }
        return true;
    }

    private void deleteMyFavorite() {

        if (favorites != null && adapter != null) {
        	if(favorites.size()>0){
                MyFavorite favorite;
                StringBuffer deleteCond;
                boolean dataToDelete;
                // Builds one WHERE clause for all checked entries. For example, with magazine 12
                // and checked pairs (5,3) and (7,1), it yields "mid=12 and (issueid=7 and
                // pagenum=1 or issueid=5 and pagenum=3)". SQL AND binds tighter than OR, so each
                // issue and page pair matches as a unit.
                deleteCond = new StringBuffer("mid");
                deleteCond.append('=').append(magazineId);
                deleteCond.append(" and (");
                dataToDelete=false;
                // Walks backward so that removing index i does not shift the entries still to be
                // visited.
                for(int i=favorites.size()-1;i>=0;i--){
                	favorite=favorites.get(i);
                	if(favorite.isCheck()){
                		if(dataToDelete){
                			deleteCond.append(" or ");
                		}else{
                			dataToDelete=true;
                		}
                		deleteCond.append("issueid");
                		deleteCond.append('=').append(favorite.getIssueId());
                		deleteCond.append(" and ");
                		deleteCond.append("pagenum");
                		deleteCond.append('=').append(favorite.getPageNumber());
                		favorites.remove(i);
                	}
                }
                deleteCond.append(')');
                // With nothing checked, the clause ends in an empty "()" and is never run.
                if(dataToDelete){
                    SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
                    db.delete("favorites", deleteCond.toString(), null);
                    adapter.notifyDataSetChanged();
                }

        	}
        }

    }

}
