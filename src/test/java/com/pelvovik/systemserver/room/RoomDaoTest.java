/*
 * Tests the Room DAOs against a fresh in-memory IPRoomDatabase for each test, built in setUp and
 * closed in tearDown, and also the named database opened through IPRoomBuilder.
 */
package com.pelvovik.systemserver.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import androidx.room.Room;

import com.pelvovik.systemserver.config.DBConfig;
import com.pelvovik.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RoomDaoTest {
    private IPRoomDatabase mDb;

    @Before
    public void setUp() {
        // allowMainThreadQueries lets the DAO calls run directly on the test thread, and the
        // in-memory data is dropped on close, so tests never share rows.
        mDb = Room.inMemoryDatabaseBuilder(Utils.getApp(), IPRoomDatabase.class)
                .allowMainThreadQueries().build();
    }

    @After
    public void tearDown() {
        mDb.close();
    }

    @Test
    public void settingFindByNameAndUpdate() {
        SettingDao dao = mDb.getSettingDao();
        dao.insert(new Setting("version", "3"));
        // After update, findByName returns the new value for the same name, and it returns null
        // for a name that was never stored.
        dao.update(new Setting("version", "4"));
        assertEquals("4", dao.findByName("version").value);
        assertNull(dao.findByName("missing"));
    }

    @Test
    public void accountByTypeAndNameUpdateDelete() {
        AccountInfoDao dao = mDb.accountInfoDao();
        dao.insert(new AccountInfo("t", "a", ""));
        dao.insert(new AccountInfo("t", "b", ""));
        AccountInfo b = dao.getByTypeAndName("t", "b");
        // The test expects ids in insert order starting at 1, so b, inserted second, has id 2.
        assertEquals(2, b.id);
        b.data = "{\"token\":\"x\"}";
        dao.updateAppInfo(b);
        assertEquals("{\"token\":\"x\"}", dao.getByTypeAndName("t", "b").data);
        dao.delete(dao.getByTypeAndName("t", "a"));
        assertNull(dao.getByTypeAndName("t", "a"));
        assertEquals(1, dao.getAllAccounts().size());
    }

    @Test
    public void otaPendingAndByPath() {
        OtaUpdateInfoDao dao = mDb.getOtaUpdateInfoDao();
        OtaUpdateInfo done = new OtaUpdateInfo();
        done.packageName = "p.done";
        done.isUpdated = true;
        OtaUpdateInfo pending = new OtaUpdateInfo();
        pending.packageName = "p.pending";
        pending.filePath = "/ota/p.apk";
        // done has no filePath and isUpdated true, so only pending comes back from
        // getPendingUpdateInfos, and pending's path finds it again.
        dao.insert(done, pending);
        List<OtaUpdateInfo> list = dao.getPendingUpdateInfos();
        assertEquals(1, list.size());
        assertEquals("p.pending", list.get(0).packageName);
        assertEquals("p.pending", dao.getInfoByPath("/ota/p.apk").packageName);
    }

    @Test
    public void builderOpensNamedDatabaseOnMainThread() {
        // Uses the process-wide builder rather than the in-memory database, so the file name and
        // schema version can be checked against DBConfig.
        IPRoomDatabase db = IPRoomBuilder.getInstance().getRoomInstance();
        db.getSettingDao().insert(new Setting("k", "v"));
        assertEquals("v", db.getSettingDao().findByName("k").value);
        assertEquals(DBConfig.DB_VERSION, db.getOpenHelper().getReadableDatabase().getVersion());
        assertEquals(DBConfig.DB_NAME, db.getOpenHelper().getDatabaseName());
    }
}
