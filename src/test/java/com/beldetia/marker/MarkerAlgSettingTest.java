/*
 * Checks that marker algorithm settings load from asset files and from raw JSON bytes, using the
 * return codes of setConfig and setParam and the fields that parseConfig fills into a CardDefine.
 * The second test covers inputs that are expected to fail: the asset marker_no_calib.json, missing
 * assets, and JSON without the expected card keys.
 */
package com.beldetia.marker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.beldetia.sdk.XDeviceConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

/** Marker settings from assets. */
@RunWith(RobolectricTestRunner.class)
public class MarkerAlgSettingTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void singleAndGroupConfigsLoadFromAssets() {
        assertEquals(0, MarkerAlgSetting.setConfig(app, "marker_single.json"));
        // A group setting asset is expected to return 7, not 0, so the success value of setParam
        // differs by setting type.
        assertEquals(7, MarkerAlgSetting.setParam(app, XDeviceConstants.MarkerGroupSetting, "marker_group.json", 0));
        assertEquals(0, MarkerAlgSetting.setParam(app, XDeviceConstants.CameraParams, "marker_calib.txt", 0));
        // A missing asset under POS_SMOOTH still returns 0, while a missing card setting or camera
        // params file returns -1 in the next test, so only some setting types tolerate an absent
        // file.
        assertEquals(0, MarkerAlgSetting.setParam(app, XDeviceConstants.POS_SMOOTH, "absent.json", 0));

        MarkerAlgSetting.CardDefine card = new MarkerAlgSetting.CardDefine();
        // MarkersSize has fewer entries than Markers; num_valid_markers follows the Markers array
        // (2), markers keeps the ids in order, and markersSize[0] holds 0.5.
        assertTrue(MarkerAlgSetting.parseConfig(
                "{\"CARD_SINGLE\": {\"CalibFile\": \"c.txt\", \"Markers\": [1, 2], \"MarkersSize\": [0.5]}}"
                        .getBytes(StandardCharsets.UTF_8), card));
        assertTrue(card.is_single);
        assertEquals(2, card.card_single.num_valid_markers);
        assertEquals(2, card.card_single.markers[1]);
        assertEquals(0.5, card.card_single.markersSize[0], 0);
    }

    @Test
    public void configsThatDoNotLoadFail() {
        assertEquals(-1, MarkerAlgSetting.setConfig(app, "marker_no_calib.json"));
        assertEquals(-1, MarkerAlgSetting.setParam(app, XDeviceConstants.MarkerCardSetting, "absent.json", 0));
        assertEquals(-1, MarkerAlgSetting.setParam(app, XDeviceConstants.CameraParams, "absent.txt", 0));
        MarkerAlgSetting.CardDefine card = new MarkerAlgSetting.CardDefine();
        // None of these gives parseConfig what it needs: the key is CARD rather than CARD_SINGLE
        // or CARD_GROUP, the group has only CalibFile, and the last is not JSON, so all three
        // return false.
        assertFalse(MarkerAlgSetting.parseConfig("{\"CARD\": {}}".getBytes(StandardCharsets.UTF_8), card));
        assertFalse(MarkerAlgSetting.parseConfig("{\"CARD_GROUP\": {\"CalibFile\": \"c\"}}".getBytes(StandardCharsets.UTF_8), card));
        assertFalse(MarkerAlgSetting.parseConfig("not json".getBytes(StandardCharsets.UTF_8), card));
    }
}
