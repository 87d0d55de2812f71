/*
 * Starts the main activity under Robolectric and checks, through the Capacitor bridge, that the
 * expected plugins are registered and that MonitorLink.fleetPreferences stores and returns its
 * sort and mode pair. Each test launches the activity again in start. web.call returns the
 * plugin's answer as a JSON object with either a resolve or a reject member.
 */
package com.belvalor.pcmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.Bridge;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private Bridge bridge;
    private WebLayer web;

    @Before
    public void start() throws Exception {
        bridge = WebLayer.launch().get().getBridge();
        web = new WebLayer(bridge);
    }

    @Test(timeout = 60_000)
    public void bridgeHoldsTheThreePlugins() {
        for (String plugin : new String[] {"MonitorLink", "PairScanner", "TransferExport"}) {
            assertNotNull(plugin, bridge.getPlugin(plugin));
        }
    }

    @Test(timeout = 60_000)
    public void fleetPreferencesSavesAndReadsBackThePair() throws Exception {
        JSONObject saved = web.call("MonitorLink", "fleetPreferences", "{\"sort\":\"name\",\"mode\":\"compact\"}");
        assertTrue(saved.toString(), saved.has("resolve"));
        // Calling with an empty object reads back what the previous call stored.
        JSONObject read = web.call("MonitorLink", "fleetPreferences", "{}").getJSONObject("resolve");
        assertEquals("name", read.getString("sort"));
        assertEquals("compact", read.getString("mode"));
    }

    @Test(timeout = 60_000)
    public void fleetPreferencesRejectsOnlyOneOfThePair() throws Exception {
        assertTrue(web.call("MonitorLink", "fleetPreferences", "{\"sort\":\"name\"}").has("reject"));
        // The rejected half pair leaves nothing stored, so the read returns an empty object.
        assertEquals("{}", web.call("MonitorLink", "fleetPreferences", "{}").getJSONObject("resolve").toString());
    }
}
