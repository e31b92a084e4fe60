package com.galtero;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.GalneRen.GalneRen.R;

import com.galtero.db.DBHelper;
import com.galtero.ui.action.WishlistDialog;

/**
 * Base of the app's content activities: registers each instance on the application's activity stack
 * while it exists and keeps the state of the global wishlist menu item.
 */
public class ManagedActivity extends Activity {

    /** The wishlist item of the options menu, once the menu is prepared. */
    protected MenuItem wishlistItem;

    /** Whether the wishlist item should be shown. */
    protected boolean wishlistVisible;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and removed in onDestroy, so the stack holds only instances that have
        // not been destroyed.
        GalteRoApplication.getInstance().addActivity(this);
    }

    @Override
    protected void onDestroy() {
        GalteRoApplication.getInstance().removeActivity(this);
        super.onDestroy();
    }

    /** Adds the global wishlist item, after the items of the activity's own menu. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Order 1 puts it after the activity's own items that use the default order 0.
        wishlistItem = menu.add(Menu.NONE, R.id.global_wishlist, 1, R.string.wishlist);
        // The visibility may have been set before the menu existed; the saved flag is applied
        // here.
        wishlistItem.setVisible(wishlistVisible);
        return true;
    }

    /** Opens the global wishlist from its menu item. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.global_wishlist) {
            new WishlistDialog(this).show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Shows or hides the wishlist menu item. */
    public void setWishListVisibility(boolean isVisible) {
        wishlistVisible = isVisible;
        // Before the menu is created, only the flag is kept; onCreateOptionsMenu applies it.
        if (wishlistItem != null) {
            wishlistItem.setVisible(isVisible);
            callInvalidateOptionsMenu();
        }
    }

    /** Returns the number of rows in the wishlist table (0 while the database is not open). */
    protected int checkWishlistPresence() {
        int count = 0;
        DBHelper dbHelper = GalteRoApplication.getInstance().getDatabaseHelper();
        // Returns 0 while the database is not open.
        if (dbHelper != null) {
            SQLiteDatabase db = dbHelper.getReadableDB();
            // count() always yields one row.
            Cursor cr = db.query("wishlist", new String[] {"count()"}, null, null, null, null, null);
            if (cr.moveToFirst()) {
                count = cr.getInt(0);
            }
            cr.close();
        }
        return count;
    }

    /** Asks the system to rebuild the options menu. */
    protected void callInvalidateOptionsMenu() {
        invalidateOptionsMenu();
    }
}
