package com.wr.compassvault;

import com.wr.compassvault.CompassUtils.AdsManager;
import com.wr.compassvault.CompassUtils.PreferenceStore;
import com.wr.compassvault.database.NoteDatabase;
import com.wr.compassvault.database.NoteDatabaseHelper;

import java.lang.reflect.Field;

/**
 * Test support: the app keeps state in statics that a fresh process would start empty, while
 * Robolectric reuses loaded classes across tests (each test gets a new emulated storage).
 */
public final class TestVault {
    private TestVault() {
    }

    /** Clears the statics a new app process starts without. Call it in @Before. */
    public static void freshProcess() throws Exception {
        setStatic(PreferenceStore.class, "instance", null);
        setStatic(NoteDatabase.class, "instance", null);
        // NoteDatabaseHelper reads its file path once, when the class loads: read it again
        // for this test's storage (the vault folders must exist first).
        setStatic(NoteDatabaseHelper.class, "databaseName", AdsManager.getNotesDbPath());
        AdsManager.decoyMode = false;
        AdsManager.adShown = false;
        AdsManager.currentFolderPath = "";
    }

    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
