package com.galtero;

import static org.junit.Assert.assertTrue;

import com.GalneRen.GalneRen.R;
import com.galtero.stubserver.ContentServer;
import com.galtero.ui.OnePageGallery;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    private ContentServer mServer;

    @Before
    public void setUp() throws Exception {
        ShadowLog.stream = System.out;
        mServer = ReaderDevice.startWithShelf();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void opensAtPage() throws Exception {
        ActivityController<PageActivity> c = ReaderDevice.openReader(1001, 1);
        final OnePageGallery g = (OnePageGallery) c.get().findViewById(R.id.page_gallery);
        TestDevice.idleUntil(() -> false, 6000);
        System.out.println("CHILDREN " + g.getChildCount() + " sel " + g.getSelectedItemPosition());
        System.out.println(mServer.getRequestLog());
        assertTrue(g.getAdapter() != null);
    }
}
