package com.hp.apmagent.db.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;

import com.hp.apmagent.analytics.model.MobileBatteryItem;
import com.hp.apmagent.model.Job;
import com.hp.apmagent.model.lpolicy.AppCatalogItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * The rows of the agent's database, saved and read back by the models through LHProvider.
 */
@RunWith(RobolectricTestRunner.class)
public class LHContentTest {

    private Context mContext;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        // The in-memory database lives as long as the test process: start from empty tables.
        LHContent.delete(mContext, Job.CONTENT_URI, null, null);
        LHContent.delete(mContext, AppCatalogItem.CONTENT_URI, null, null);
        LHContent.delete(mContext, MobileBatteryItem.CONTENT_URI, null, null);
    }

    @Test
    public void jobIsSavedReadBackAndResetAtStart() {
        Job job = new Job();
        job.setJobId(4711);
        job.setJobType(Job.Type.LOCK);
        job.setData("{\"new-pin\":\"1234\"}");
        job.setTimeStamp("2016-03-01T10:15:30.250Z");
        job.setProcessingState(Job.Status.NEW);

        Uri uri = job.insertJob(mContext);
        assertNotNull(uri);
        assertEquals(ContentUris.parseId(uri), job.mId);

        // The row URI that the provider hands back reads that row, whatever the server's job id.
        Job stored = LHContent.restoreContent(mContext, Job.class, uri, Job.CONTENT_PROJECTION,
                null, null);
        assertNotNull(stored);
        assertEquals(job.mId, stored.mId);
        assertEquals(4711, stored.getJobId());
        assertEquals(Job.Type.LOCK, stored.getJobType());
        assertEquals("{\"new-pin\":\"1234\"}", stored.getData());
        assertEquals("2016-03-01T10:15:30.250Z", stored.getTimeStamp());

        // A job left in progress is queued again at the next start
        stored.setProcessingState(Job.Status.INPROGRESS);
        assertEquals(1, stored.updateJob(mContext));
        assertTrue(Job.restoreJobsWithState(mContext, Job.Status.NEW).isEmpty());
        Job.resetJobStates(mContext);
        ArrayList<Job> queued = Job.restoreJobsWithState(mContext, Job.Status.NEW);
        assertEquals(1, queued.size());
        assertEquals(4711, queued.get(0).getJobId());

        assertEquals(1, job.deleteJob(mContext));
        assertNull(Job.restoreJobsWithJobID(mContext, 4711));
    }

    @Test
    public void catalogAppIsUpdatedInPlaceAndDeletedById() {
        AppCatalogItem app = new AppCatalogItem();
        app.mPackageName = "com.example.mail";
        app.mAppTitle = "Mail";
        app.insertOrUpdateSetting(mContext);

        AppCatalogItem update = new AppCatalogItem();
        update.mPackageName = "com.example.mail";
        update.mAppTitle = "Mail 2";
        update.insertOrUpdateSetting(mContext);

        ArrayList<AppCatalogItem> apps = AppCatalogItem.restoreAll(mContext);
        assertEquals(1, apps.size());
        assertEquals(app.mId, apps.get(0).mId);
        assertEquals("Mail 2", apps.get(0).mAppTitle);
        assertEquals("Mail 2", AppCatalogItem.restore(mContext, "com.example.mail").mAppTitle);

        assertEquals(1, apps.get(0).deleteSetting(mContext));
        assertNull(AppCatalogItem.restore(mContext, "com.example.mail"));
    }

    @Test
    public void newestBatteryRowIsFoundAndDeletedById() {
        MobileBatteryItem first = new MobileBatteryItem();
        first.health = "Good";
        first.insert(mContext);
        MobileBatteryItem second = new MobileBatteryItem();
        second.health = "Overheat";
        second.insert(mContext);

        // As BatteryStatusChangedReceiver compares a new reading with the last one kept
        MobileBatteryItem last = MobileBatteryItem.restoreLastContent(mContext,
                MobileBatteryItem.class, MobileBatteryItem.CONTENT_URI, null, null, null,
                "_id DESC");
        assertEquals("Overheat", last.health);

        assertEquals(1, MobileBatteryItem.delete(mContext, String.valueOf(last.mId)));
        ArrayList<MobileBatteryItem> left = MobileBatteryItem.restoreAll(mContext);
        assertEquals(1, left.size());
        assertEquals("Good", left.get(0).health);
    }
}
