/*
 * Checks that adapter settings survive a save and reload. It also checks that names and paths
 * containing XML special characters leave both the settings file and a reply parseable. The test
 * changes the shared demo adapter's configuration, so it restores the original file in finally.
 */
package SelbeLia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import AccuServerBase.Utility;

import IntegratorDataObjects.XmlResponse;

import java.io.File;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import org.junit.jupiter.api.Test;

class ConfigurationTest
{

    @Test
    void savedSettingsLoadTheSame() throws Exception
    {
        SelbeLia_2 adapter = Demo.adapter();
        // A snapshot of the settings file's text, written back in finally.
        String saved = Utility.getXml(new File(Demo.WORK, "ApPtAdapter.cfg").getPath());
        try {
            adapter.config.sites.add(new Site("Second Co", "C:\\Sage\\Second", "STORE2", "SECOND"));
            adapter.config.gratuityAccount = "24000";
            adapter.config.pretest = true;
            adapter.saveConfiguration();
            adapter.loadConfiguration();

            // Expects the lowercase "store2" to find the site saved as STORE2, and an empty site
            // to give the default company.
            assertEquals("C:\\Sage\\Second", adapter.config.getCompanyPath("store2"));
            assertEquals("DemoCompany", adapter.config.getCompanyPath(""));
            assertEquals("Demo Garden Supply", adapter.config.getCompanyName("DEFAULT"));
            assertEquals("24000", adapter.config.gratuityAccount);
            // Never changed by the test: this value comes from the demo file and shows that a save
            // keeps settings it did not touch.
            assertEquals("Demo50", adapter.config.odbcPassword);
            // Expects loading to copy the pre-test setting into the adapter's own field.
            assertTrue(adapter.pretest, "the pre-test setting reaches the checks");

            // names and paths with XML's special characters: the file and the replies stay well-formed
            adapter.config.sites.add(new Site("Smith & Sons <East>", "C:\\Sage\\Smith & Sons", "STORE3", "SMITH"));
            adapter.saveConfiguration();
            adapter.loadConfiguration();
            DocumentBuilder parser = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            // The file's elements are wrapped in a cfg root so they parse as one document. Parsing
            // throws if an & or < in the new site was written unescaped.
            parser.parse(new InputSource(new StringReader("<cfg>" + Utility.getXml(new File(Demo.WORK, "ApPtAdapter.cfg").getPath()) + "</cfg>")));
            assertEquals("Smith & Sons <East>", adapter.config.getCompanyName("STORE3"));
            XmlResponse response = new XmlResponse("", "");
            response.companyPath = adapter.config.getCompanyPath("STORE3");
            Document reply = parser.parse(new InputSource(new StringReader(response.toXml())));
            // The DOM parser decodes &amp;, so the text equals the raw path.
            assertEquals("C:\\Sage\\Smith & Sons", reply.getElementsByTagName("CompanyPath").item(0).getTextContent());
        } finally {
            // Puts back the demo settings and reloads them, so later tests see the file as it was.
            Utility.writeXml(new File(Demo.WORK, "ApPtAdapter.cfg").getPath(), saved);
            adapter.loadConfiguration();
        }
    }
}
