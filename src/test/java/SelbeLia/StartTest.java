/*
 * Checks that the started adapter has logged its settings and selected company and reports itself
 * as running. It also checks that a request carrying a lower version is turned away with a
 * PT_VERSION_MISMATCH reply that echoes the request id.
 */
package SelbeLia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import AccuServerBase.Utility;

import java.io.File;

import org.junit.jupiter.api.Test;

class StartTest
{

    @Test
    void startedAdapterShowsItsSettingsAndAnswersTheIntegrator() throws Exception
    {
        SelbeLia_2 adapter = Demo.adapter();
        String log = Utility.getXml(new File(Demo.WORK, "ApAdapterLive.log").getPath());
        assertTrue(log.contains("Adapter Settings"));
        assertTrue(log.contains("Selected Company: Demo Garden Supply | DemoCompany"));
        assertTrue(adapter.isRunning(), "a second start finds the first");

        // An AccuPOS older than the Sage 50 it talks to (2025, version 25) is turned away
        String request = Demo.request("EXPORT_ITEMS", "OldPos", "").replace("<Version>25.0<", "<Version>24.5<");
        String reply = Demo.send(request, "OldPos");
        assertEquals("PT_VERSION_MISMATCH", Utility.getElement("Status", reply));
        assertEquals("OldPos", Utility.getElement("RequestId", reply));
        assertTrue(Utility.getElement("Message", reply).contains("requires a newer version of AccuPOS"));
    }
}
