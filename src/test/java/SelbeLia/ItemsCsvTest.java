/*
 * Checks that splitAndParseCSV turns the demo company's item CSV into XML block files under
 * tempfiles, reading back both blocks and a few item fields.
 */
package SelbeLia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import AccuServerBase.Utility;

import java.io.File;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class ItemsCsvTest
{

    @Test
    void itemsExportSplitsIntoXmlBlocks() throws Exception
    {
        SelbeLia_2 adapter = Demo.adapter();
        String csv = new File(Demo.WORK, "DemoCompany/PtItems.csv").getPath();

        // With a block size of 4 the call is expected to return 7, while the two block files hold
        // 3 + 2 = 5 Item elements.
        assertEquals(7, adapter.splitAndParseCSV(csv, 4));

        Vector block1 = Utility.getElementList("Item", Utility.getXml(System.getProperty("user.dir") + "\\tempfiles\\ApItems.1.xml"));
        Vector block2 = Utility.getElementList("Item", Utility.getXml(System.getProperty("user.dir") + "\\tempfiles\\ApItems.2.xml"));
        assertEquals(3, block1.size());
        assertEquals(2, block2.size(), "the master stock item stays out");
        String birdBath = (String) block1.get(0);
        assertEquals("BIRD-BATH", Utility.getElement("ItemId", birdBath));
        assertEquals(129.99, Utility.getDoubleElement("ItemSalesPrice1", birdBath));
        assertEquals(109.99, Utility.getDoubleElement("ItemSalesPrice3", birdBath));
        assertEquals("LABOR-INST", Utility.getElement("ItemId", (String) block2.get(0)));
        String inactive = (String) block2.get(1);
        assertEquals("SEED-OLD", Utility.getElement("ItemId", inactive));
        assertEquals("false", Utility.getElement("Active", inactive));
    }
}
