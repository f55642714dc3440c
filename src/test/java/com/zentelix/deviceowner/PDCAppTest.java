/*
 * Checks how application start-up fills the static bloatware registry: from the bundled asset by
 * default, from the list stored in preferences when one is present, and from the asset again when
 * the stored list is empty. Each test clears the registry first and then reruns onCreate on the
 * already-created application.
 */
package com.zentelix.deviceowner;


import com.zentelix.deviceowner.bloat.Bloatware;
import com.zentelix.deviceowner.utils.SessionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

import io.realm.Realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PDCAppTest {

    @Before
    public void emptyRegistry() {
        // The registry is static and outlives a test, so without clearing it, entries from an
        // earlier start would make these counts and lookups pass or fail depending on test order.
        Bloatware.bloatWareList.clear();
        Bloatware.bloatWareMapList = new HashMap<>();
    }

    private void restart() {
        RuntimeEnvironment.getApplication().onCreate();
    }

    @Test
    public void startReadsTheBundledListAndSetsUpTheSessionAndRealm() {
        restart();
        assertNotNull(PDCApp.Companion.getInstance());
        assertTrue(Bloatware.isBloatware("com.facebook.appmanager"));
        assertEquals("Recommended", Bloatware.bloatWareType("com.facebook.appmanager"));
        assertEquals("Unsafe", Bloatware.bloatWareType("com.android.systemui"));
        assertNotNull(Realm.getDefaultInstance());
    }

    @Test
    public void startRestoresTheListFromPreferencesBeforeTheAsset() {
        SessionManager session = SessionManager.getInstance(RuntimeEnvironment.getApplication());
        session.setString("bloatware_apps_list", "[{\"packageName\":\"com.example.stored\",\"bloatWareType\":\"Safe\"}]");
        session.setString("bloatware_maps_list", "{\"com.example.stored\":{\"packageName\":\"com.example.stored\",\"bloatWareType\":\"Safe\"}}");
        restart();
        assertEquals(1, Bloatware.bloatWareList.size());
        assertEquals("Safe", Bloatware.bloatWareType("com.example.stored"));
        // A package from the asset is absent, which shows the stored list replaced the asset
        // instead of being added to it.
        assertFalse(Bloatware.isBloatware("com.facebook.appmanager"));
    }

    @Test
    public void anEmptyStoredListFallsBackToTheAsset() {
        SessionManager.getInstance(RuntimeEnvironment.getApplication()).setString("bloatware_apps_list", "[]");
        restart();
        assertTrue(Bloatware.bloatWareList.size() > 5);
    }
}
