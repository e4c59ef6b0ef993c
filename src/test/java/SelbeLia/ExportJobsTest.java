package SelbeLia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import AccuServerBase.Utility;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.time.ZonedDateTime;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ExportJobsTest
{

    /**
     * The element list's entry whose child element holds the value.
     */
    static String find(String list, String element, String child, String value)
    {
        for (Object entry : Utility.getElementList(element, list)) {
            if (Utility.getElement(child, (String) entry).equals(value)) {
                return (String) entry;
            }
        }
        throw new AssertionError("no " + element + " " + value + " in " + list);
    }

    @Test
    void itemsFromTheDatabase() throws Exception
    {
        Demo.adapter();
        String reply = Demo.ask("EXPORT_ITEMS", "ItemsDb", "<BlockNum>1</BlockNum>");
        assertEquals("OK", Utility.getElement("Status", reply));
        assertEquals("1", Utility.getElement("TotalBlocks", reply));
        assertEquals("1", Utility.getElement("BlockNum", reply));
        String items = Utility.getElement("Result", reply);
        assertEquals(6, Utility.getElementList("Item", items).size());
        String fert = find(items, "Item", "ItemId", "FERT-20");
        assertEquals("{A1000000-0000-4000-8000-000000000002}", Utility.getElement("AccountingRef", fert));
        assertEquals(24.5, Utility.getDoubleElement("ItemSalesPrice1", fert));
        assertEquals(20.0, Utility.getDoubleElement("ItemSalesPrice3", fert));
        assertEquals(11.0, Utility.getDoubleElement("LastUnitCost", fert));
        assertEquals(40.0, Utility.getDoubleElement("QuantityOnHand", fert));
        assertEquals("40000-GS", Utility.getElement("ItemGLSalesAccount", fert));
        assertEquals("12000", Utility.getElement("ItemGLInventoryAccount", fert));
        assertEquals("50000-GS", Utility.getElement("ItemGLCOGSAccount", fert));
        assertEquals("TAXABLE", Utility.getElement("ItemTaxType", fert));
        assertEquals("Size", Utility.getElement("ChoiceGroup", fert));
        assertEquals("Bag", Utility.getElement("UnitOfMeasure", fert));
        assertEquals(12.0, Utility.getDoubleElement("QuantityOnHand", find(items, "Item", "ItemId", "BIRD-BATH")), "the latest count");
        assertEquals("EXEMPT", Utility.getElement("ItemTaxType", find(items, "Item", "ItemId", "LABOR-INST")));
        assertEquals("Serialized", Utility.getElement("ItemClass", find(items, "Item", "ItemId", "MOWER-SN")));
        assertEquals("false", Utility.getElement("Active", find(items, "Item", "ItemId", "SEED-OLD")));
        String kit = find(items, "Item", "ItemId", "KIT-PATIO");
        assertEquals("", Utility.getElement("ItemSalesPrice1", kit));
        assertEquals("", Utility.getElement("ItemGLSalesAccount", kit));

        // Past the last block
        reply = Demo.ask("EXPORT_ITEMS", "ItemsDbPast", "<BlockNum>2</BlockNum>");
        assertEquals("ERROR", Utility.getElement("Status", reply));
        assertEquals("2", Utility.getElement("BlockNum", reply));
    }

    @Test
    void itemsFromSagesCsvExport() throws Exception
    {
        SelbeLia_2 adapter = Demo.adapter();
        adapter.autoUpdateActive = false;
        try {
            String reply = Demo.ask("EXPORT_ITEMS", "ItemsCsv", "<BlockNum>1</BlockNum>");
            assertEquals("OK", Utility.getElement("Status", reply));
            assertEquals("1", Utility.getElement("TotalBlocks", reply));
            String items = Utility.getElement("Result", reply);
            assertEquals(5, Utility.getElementList("Item", items).size(), "the master stock item stays out");
            String bath = find(items, "Item", "ItemId", "BIRD-BATH");
            assertEquals(129.99, Utility.getDoubleElement("ItemSalesPrice1", bath));
            assertEquals("{A1000000-0000-4000-8000-000000000001}", Utility.getElement("AccountingRef", bath));

            // A later block is read from its block file
            String block = System.getProperty("user.dir") + "\\tempfiles\\ApItems.2.xml";
            Utility.writeXml(block, "<Items><Item><ItemId>LATER</ItemId></Item></Items>");
            reply = Demo.ask("EXPORT_ITEMS", "ItemsCsv2", "<BlockNum>2</BlockNum>");
            assertEquals("LATER", Utility.getElement("ItemId", Utility.getElement("Result", reply)));
            assertEquals("2", Utility.getElement("BlockNum", reply));
            new File(block).delete();
        } finally {
            adapter.autoUpdateActive = true;
        }
    }

    @Test
    void customersBothWays() throws Exception
    {
        SelbeLia_2 adapter = Demo.adapter();
        String fromDb = Demo.ask("EXPORT_CUSTOMERS", "CustomersDb", "<BlockNum>1</BlockNum>");
        String fromCsv;
        adapter.autoUpdateActive = false;
        try {
            fromCsv = Demo.ask("EXPORT_CUSTOMERS", "CustomersCsv", "<BlockNum>1</BlockNum>");
        } finally {
            adapter.autoUpdateActive = true;
        }
        for (String reply : new String[] {fromDb, fromCsv}) {
            assertEquals("OK", Utility.getElement("Status", reply));
            String result = Utility.getElement("Result", reply);
            assertTrue(result.startsWith("<TaxCodes>"), result);
            String fulton = find(Utility.getElement("TaxCodes", result), "Tax", "TaxingAuthorityCode", "FULTON");
            assertEquals(3.75, Utility.getDoubleElement("Rate", fulton));
            assertEquals("GA-FULTON", Utility.getElement("TaxCode", fulton));
            assertEquals("23100", Utility.getElement("GlAccountNumber", fulton));
            String aldred = find(result, "Customer", "CustomerId", "ALDRED");
            assertEquals("Tony Aldred", Utility.getElement("CustomerContact", aldred));
            assertEquals("Suite 4", Utility.getElement("CustomerAddress2", aldred));
            assertEquals("30092", Utility.getElement("CustomerZip", aldred));
            assertEquals(30, Utility.getIntElement("CustomerDueDays", aldred));
            assertEquals(2.0, Utility.getDoubleElement("CustomerDiscountPercent", aldred));
            assertEquals(1, Utility.getIntElement("CustomerPriceLevel", aldred));
            assertEquals("true", Utility.getElement("Taxable", aldred));
            String dash = find(result, "Customer", "CustomerId", "DASH");
            assertEquals(2, Utility.getIntElement("CustomerPriceLevel", dash));
            assertEquals("false", Utility.getElement("Active", find(result, "Customer", "CustomerId", "HOLT")));
        }
    }

    @Test
    void employees() throws Exception
    {
        Demo.adapter();
        String reply = Demo.ask("EXPORT_EMPLOYEES", "Employees", "");
        assertEquals("OK", Utility.getElement("Status", reply));
        String employees = Utility.getElement("Result", reply);
        assertEquals(2, Utility.getElementList("Employee", employees).size(), "the inactive one is left out");
        String anna = find(employees, "Employee", "EmployeeId", "EMP-001");
        assertEquals("Anna Reyes", Utility.getElement("EmployeeName", anna));
        assertEquals("true", Utility.getElement("PayLevel2", anna));
        assertEquals("false", Utility.getElement("PayLevel2", find(employees, "Employee", "EmployeeId", "EMP-002")));
    }

    @Test
    void automaticUpdatePushesWhatChanged() throws Exception
    {
        SelbeLia_2 adapter = Demo.adapter();
        Class.forName("com.pervasive.jdbc.v2.Driver");
        Connection conn = DriverManager.getConnection("jdbc:pervasive://localhost:1583/DEMOGARDEN", "Peachtree", "Demo50");
        String[] tables = {"LineItem", "Customers"};
        String[] ids = {"ItemID = 'FERT-20'", "CustomerID = 'DASH'"};
        try {
            adapter.autoUpdatePeriod = 300;
            adapter.startAutoUpdate();
            long utc = System.currentTimeMillis() - ZonedDateTime.now().getOffset().getTotalSeconds() * 1000L;
            for (int i = 0; i < 2; i++) {
                PreparedStatement update = conn.prepareStatement("UPDATE " + tables[i] + " SET LastSavedAt = ? WHERE " + ids[i]);
                update.setTimestamp(1, new Timestamp(utc));
                update.executeUpdate();
            }
            String pushed = Demo.integrator.next("ModifiedItemsCustomer");
            String result = Utility.getElement("Result", pushed);
            assertEquals(1, Utility.getElementList("Item", result).size());
            assertEquals(24.5, Utility.getDoubleElement("ItemSalesPrice1", find(result, "Item", "ItemId", "FERT-20")));
            assertEquals(1, Utility.getElementList("Customer", result).size());
            assertEquals("Mia Dash", Utility.getElement("CustomerContact", find(result, "Customer", "CustomerId", "DASH")));
            Timestamp saved = Timestamp.valueOf(Utility.getElement("timestampModifedFrom", Utility.getXml("AutoUpdate.cfg")));
            assertTrue(saved.getTime() > System.currentTimeMillis() - 2000, "the timestamp moves on");

            // Nothing changed since: nothing is pushed
            Thread.sleep(1000);
            Demo.integrator.messages.clear();
            assertNull(Demo.integrator.messages.poll(1500, TimeUnit.MILLISECONDS));
        } finally {
            adapter.stopAutoUpdate();
            for (int i = 0; i < 2; i++) {
                conn.createStatement().executeUpdate("UPDATE " + tables[i] + " SET LastSavedAt = TIMESTAMP '2020-01-01 00:00:00' WHERE " + ids[i]);
            }
            conn.close();
            adapter.autoUpdatePeriod = 60000;
            adapter.startAutoUpdate();
        }
    }
}
