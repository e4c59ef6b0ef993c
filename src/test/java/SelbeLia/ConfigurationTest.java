package SelbeLia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import AccuServerBase.Utility;

import java.io.File;

import org.junit.jupiter.api.Test;

class ConfigurationTest
{

    @Test
    void savedSettingsLoadTheSame() throws Exception
    {
        SelbeLia_2 adapter = Demo.adapter();
        String saved = Utility.getXml(new File(Demo.WORK, "ApPtAdapter.cfg").getPath());
        try {
            adapter.config.sites.add(new Site("Second Co", "C:\\Sage\\Second", "STORE2", "SECOND"));
            adapter.config.gratuityAccount = "24000";
            adapter.config.pretest = true;
            adapter.saveConfiguration();
            adapter.loadConfiguration();

            assertEquals("C:\\Sage\\Second", adapter.config.getCompanyPath("store2"));
            assertEquals("DemoCompany", adapter.config.getCompanyPath(""));
            assertEquals("Demo Garden Supply", adapter.config.getCompanyName("DEFAULT"));
            assertEquals("24000", adapter.config.gratuityAccount);
            assertEquals("Demo50", adapter.config.odbcPassword);
            assertTrue(adapter.pretest, "the pre-test setting reaches the checks");
        } finally {
            Utility.writeXml(new File(Demo.WORK, "ApPtAdapter.cfg").getPath(), saved);
            adapter.loadConfiguration();
        }
    }
}
