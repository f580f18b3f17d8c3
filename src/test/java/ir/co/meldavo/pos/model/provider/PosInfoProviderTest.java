/*
 * Checks that another app can read the terminal id, merchant id and shop name through the content
 * provider. The values are first written to AppPreferences. The authority is then resolved through
 * the package manager to confirm it is exported. Finally the provider is registered under that
 * authority and queried through the ordinary ContentResolver, which must return exactly one row.
 */
package ir.co.meldavo.pos.model.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.pm.ProviderInfo;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


import app.prefs.AppPreferences;
import ir.co.meldavo.pos.model.Application;

/**
 * Another app reads the terminal's ids and name from the exported PosInfoProvider.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PosInfoProviderTest {

    @Test
    public void anotherAppReadsTheTerminalIdsAndName() throws Exception {
        start.StartApp.newProcess();
        // These preference values are what the provider reports, so they are set before any query.
        AppPreferences.getInstance().setSwitchType(1);
        AppPreferences.getInstance().setTerminalId("12345678");
        AppPreferences.getInstance().setMerchantId("000000123456789");
        AppPreferences.getInstance().setStoryName("Shop");

        ProviderInfo info = Application.getAppContext().getPackageManager()
                .resolveContentProvider("ir.co.meldavo.pos.d300.posInfo", 0);
        assertTrue(info.exported);
        // Registers a PosInfoProvider instance under the same authority so the resolver query
        // below reaches it.
        Robolectric.setupContentProvider(PosInfoProvider.class, "ir.co.meldavo.pos.d300.posInfo");

        ContentResolver resolver = Application.getAppContext().getContentResolver();
        Cursor cursor = resolver.query(PosInfoProvider.CONTENT_URI, null, null, null, null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("12345678", cursor.getString(cursor.getColumnIndex("terminalId")));
        assertEquals("000000123456789", cursor.getString(cursor.getColumnIndex("merchantId")));
        // The value stored through setStoryName comes back under the column merchantName.
        assertEquals("Shop", cursor.getString(cursor.getColumnIndex("merchantName")));
        cursor.close();
    }
}
