package com.velsabex.c1952d.chery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.velsabex.c1952d.chery.database.AdvEntryDB;
import com.velsabex.c1952d.chery.entry.AdvEntry;
import com.velsabex.c1952d.chery.ui.MainActivity;
import com.velsabex.c1952d.chery.ui.common.BaseActivity;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Platform;

/**
 * Main takes one phone position and asks for the ads there; they are stored, and an empty
 * answer (no ads where the phone now is) clears them. The splash shows no stored ad.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    @Before
    public void install() throws Exception {
        Screens.install();
    }

    @Test
    public void theAdsForThePhonePositionAreStoredAndAnEmptyAnswerClearsThem() throws Exception {
        Screens.phoneAt(31.2404, 121.4837); // inside the seed ad's area
        Activity main = Screens.login(Screens.launch(), "13800000001", "abc12345");
        Screens.idle(12000); // past the location client's 10 s scan span

        List<Map<String, String>> asked = Platform.requests("GET_ADV");
        assertEquals(1, asked.size());
        assertEquals("31.2404", asked.get(0).get("lat"));
        assertEquals("121.4837", asked.get(0).get("lng"));
        List<AdvEntry> ads = ads(main);
        assertEquals(2, ads.size());
        assertEquals(Platform.baseUrl() + "adv/1.png", ads.get(0).imageurl);
        assertEquals(Platform.baseUrl() + "adv/2.png", ads.get(1).imageurl);

        Activity same = Screens.launch(); // the same ads again replace the stored ones
        Screens.idle(1000);
        assertEquals(2, ads(same).size());

        Screens.phoneAt(39.9087, 116.3975); // no ads there
        Activity again = Screens.launch();
        assertTrue("the splash passes without showing the stored ad", again instanceof MainActivity);
        Screens.idle(1000);
        assertEquals(0, ads(again).size());
    }

    private List<AdvEntry> ads(Activity screen) {
        AdvEntryDB db = ((BaseActivity) screen).getDatabase(AdvEntryDB.class);
        return db.findAll();
    }
}
