/*
 * End-to-end tests of the adapter's export requests. Each test gets the running demo adapter from
 * Demo, sends a request through Demo.ask and reads the XML reply with Utility's element getters,
 * comparing it with the demo company's data. Several tests change the shared adapter or company:
 * they switch autoUpdateActive off so replies come from the company's CSV files, rename those
 * files away, or empty a table over a direct JDBC connection. Each such test undoes its change in
 * a finally block, because later tests use the same adapter and company. The last test runs the
 * periodic update loop with a short period and checks what it pushes to the integrator.
 */
package SelbeLia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import AccuServerBase.Utility;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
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
        // Checks each entry's child text in turn and returns the first match, so with duplicate
        // ids the earliest entry wins.
        for (Object entry : Utility.getElementList(element, list)) {
            if (Utility.getElement(child, (String) entry).equals(value)) {
                return (String) entry;
            }
        }
        // Failing with the whole list in the message shows what the reply held, instead of letting
        // a null cause a less telling failure later.
        throw new AssertionError("no " + element + " " + value + " in " + list);
    }

    static Connection database() throws Exception
    {
        // Loads the Pervasive JDBC driver by name so DriverManager can resolve the jdbc:pervasive
        // URL; DEMOGARDEN is the database name the finally block of the update test restores on
        // the adapter's first site.
        Class.forName("com.pervasive.jdbc.v2.Driver");
        return DriverManager.getConnection("jdbc:pervasive://localhost:1583/DEMOGARDEN", "Peachtree", "Demo50");
    }

    @Test
    void itemsFromTheDatabase() throws Exception
    {
        Demo.adapter();
        Connection conn = database();
        // The timestamp is taken just before the request, and this test's own connection opened
        // earlier, so it is not counted. Any session the export opens and that is still listed
        // when the query runs makes the count non-zero.
        PreparedStatement opened = conn.prepareStatement("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS WHERE SESSION_START > ?");
        opened.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
        String reply = Demo.ask("EXPORT_ITEMS", "ItemsDb", "<BlockNum>1</BlockNum>");
        // The query runs only after the reply has arrived, so it sees what the export left behind.
        ResultSet left = opened.executeQuery();
        left.next();
        assertEquals(0, left.getInt(1), "the adapter's connections are closed");
        conn.close();
        assertEquals("OK", Utility.getElement("Status", reply));
        // TotalBlocks and BlockNum both 1 mean the whole item list came back in the first and only
        // block.
        assertEquals("1", Utility.getElement("TotalBlocks", reply));
        assertEquals("1", Utility.getElement("BlockNum", reply));
        String items = Utility.getElement("Result", reply);
        // Six items come from the database, while the CSV-based test below expects five for the
        // same company.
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
        // KIT-PATIO is expected with no sales price and no sales account, which getElement reads
        // back as empty text.
        assertEquals("", Utility.getElement("ItemSalesPrice1", kit));
        assertEquals("", Utility.getElement("ItemGLSalesAccount", kit));

        // Past the last block
        reply = Demo.ask("EXPORT_ITEMS", "ItemsDbPast", "<BlockNum>2</BlockNum>");
        // An out-of-range block number gives ERROR but still echoes the requested number, so the
        // caller can tell which block failed.
        assertEquals("ERROR", Utility.getElement("Status", reply));
        assertEquals("2", Utility.getElement("BlockNum", reply));
    }

    @Test
    void itemsFromSagesCsvExport() throws Exception
    {
        SelbeLia_2 adapter = Demo.adapter();
        // With the flag cleared, the reply is expected to come from the company's CSV export. The
        // finally block turns the flag back on for the tests that follow, even when an assertion
        // fails.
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
            // Writing the block file by hand shows that block 2 is served from tempfiles under the
            // working directory, not rebuilt from the CSV. The backslashes make this a Windows
            // path.
            Utility.writeXml(block, "<Items><Item><ItemId>LATER</ItemId></Item></Items>");
            reply = Demo.ask("EXPORT_ITEMS", "ItemsCsv2", "<BlockNum>2</BlockNum>");
            assertEquals("LATER", Utility.getElement("ItemId", Utility.getElement("Result", reply)));
            assertEquals("2", Utility.getElement("BlockNum", reply));
            // Removing the file keeps a hand-written block 2 from being served to a later test.
            new File(block).delete();
        } finally {
            adapter.autoUpdateActive = true;
        }
    }

    @Test
    void customersBothWays() throws Exception
    {
        SelbeLia_2 adapter = Demo.adapter();
        // Taken while autoUpdateActive is still on. This reply is later held to the same
        // expectations as the CSV reply.
        String fromDb = Demo.ask("EXPORT_CUSTOMERS", "CustomersDb", "<BlockNum>1</BlockNum>");
        String fromCsv;

        // the customers' blocks are counted from the customers, in a company without items too
        Connection conn = database();
        // The LineItem rows are copied to LineItemSaved and then deleted, so the company has no
        // items while the customer block count is checked. The finally block copies the rows back
        // and drops the copy even if the assertion fails.
        conn.createStatement().execute("CREATE TABLE LineItemSaved AS SELECT * FROM LineItem");
        conn.createStatement().execute("DELETE FROM LineItem");
        try {
            // TotalBlocks 1 with an empty LineItem table shows the customer blocks are not derived
            // from the item count.
            assertEquals("1", Utility.getElement("TotalBlocks", Demo.ask("EXPORT_CUSTOMERS", "CustomersNoItems", "<BlockNum>1</BlockNum>")));
        } finally {
            conn.createStatement().execute("INSERT INTO LineItem SELECT * FROM LineItemSaved");
            conn.createStatement().execute("DROP TABLE LineItemSaved");
            conn.close();
        }

        adapter.autoUpdateActive = false;
        try {
            fromCsv = Demo.ask("EXPORT_CUSTOMERS", "CustomersCsv", "<BlockNum>1</BlockNum>");
        } finally {
            adapter.autoUpdateActive = true;
        }
        // Both replies must carry the same tax codes and customer fields, so a difference between
        // the database and CSV paths fails on whichever reply has it.
        for (String reply : new String[] {fromDb, fromCsv}) {
            assertEquals("OK", Utility.getElement("Status", reply));
            String result = Utility.getElement("Result", reply);
            // The TaxCodes element leads the Result, ahead of the Customer elements, which find
            // then searches in the whole result.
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
    void exportsThatSageFailsAreAnsweredWithAnError() throws Exception
    {
        SelbeLia_2 adapter = Demo.adapter();
        File items = new File(Demo.WORK, "DemoCompany/PtItems.csv");
        File customers = new File(Demo.WORK, "DemoCompany/PtCustomers.csv");
        // Moving both CSV files out of the company folder makes the exports fail while
        // autoUpdateActive is off. The finally block moves them back before later tests read them.
        items.renameTo(new File(Demo.WORK, "PtItems.saved"));
        customers.renameTo(new File(Demo.WORK, "PtCustomers.saved"));
        adapter.autoUpdateActive = false;
        try {
            // A failed export is answered with an ERROR status rather than left unanswered, for
            // items and customers alike.
            assertEquals("ERROR", Utility.getElement("Status", Demo.ask("EXPORT_ITEMS", "ItemsFailed", "<BlockNum>1</BlockNum>")));
            assertEquals("ERROR", Utility.getElement("Status", Demo.ask("EXPORT_CUSTOMERS", "CustomersFailed", "<BlockNum>1</BlockNum>")));
        } finally {
            adapter.autoUpdateActive = true;
            new File(Demo.WORK, "PtItems.saved").renameTo(items);
            new File(Demo.WORK, "PtCustomers.saved").renameTo(customers);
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
        Connection conn = database();
        String[] tables = {"LineItem", "Customers"};
        String[] ids = {"ItemID = 'FERT-20'", "CustomerID = 'DASH'"};
        try {
            // A period of 300, against the 60000 restored in the finally block, lets several
            // update rounds pass within the one-second sleeps below.
            adapter.autoUpdatePeriod = 300;
            adapter.startAutoUpdate();
            // Shifts the current instant by the zone offset, so that the Timestamp, shown in local
            // time, reads as the UTC wall-clock time. At UTC-05:00 the offset is -18000 s, so 5
            // hours are added.
            long utc = System.currentTimeMillis() - ZonedDateTime.now().getOffset().getTotalSeconds() * 1000L;
            for (int i = 0; i < 2; i++) {
                // One UPDATE per table stamps only FERT-20 and DASH, so exactly one item and one
                // customer have changed.
                PreparedStatement update = conn.prepareStatement("UPDATE " + tables[i] + " SET LastSavedAt = ? WHERE " + ids[i]);
                update.setTimestamp(1, new Timestamp(utc));
                update.executeUpdate();
            }
            // The pushed message is expected to hold just those two rows, with their current field
            // values.
            String pushed = Demo.integrator.next("ModifiedItemsCustomer");
            String result = Utility.getElement("Result", pushed);
            assertEquals(1, Utility.getElementList("Item", result).size());
            assertEquals(24.5, Utility.getDoubleElement("ItemSalesPrice1", find(result, "Item", "ItemId", "FERT-20")));
            assertEquals(1, Utility.getElementList("Customer", result).size());
            assertEquals("Mia Dash", Utility.getElement("CustomerContact", find(result, "Customer", "CustomerId", "DASH")));

            // Nothing changed since: nothing is pushed
            Thread.sleep(1000);
            // AutoUpdate.cfg keeps timestampModifedFrom. After a round with no changes it must lie
            // within the last 2 seconds, showing the window moves forward each round.
            Timestamp saved = Timestamp.valueOf(Utility.getElement("timestampModifedFrom", Utility.getXml("AutoUpdate.cfg")));
            assertTrue(saved.getTime() > System.currentTimeMillis() - 2000, "the timestamp moves on");
            // Clearing first drops anything already queued, so the poll sees only a push made
            // during the next 1.5 seconds, and none is expected.
            Demo.integrator.messages.clear();
            assertNull(Demo.integrator.messages.poll(1500, TimeUnit.MILLISECONDS));

            // A change made while the database can't be read is pushed once it can
            adapter.config.sites.get(0).databaseName = "GONE";
            utc = System.currentTimeMillis() - ZonedDateTime.now().getOffset().getTotalSeconds() * 1000L;
            // While the site names a database that does not exist, the rounds in the next second
            // cannot read this change. The literal uses Timestamp.toString's yyyy-mm-dd hh:mm:ss
            // form.
            conn.createStatement().executeUpdate("UPDATE LineItem SET LastSavedAt = TIMESTAMP '" + new Timestamp(utc) + "' WHERE " + ids[0]);
            Thread.sleep(1000);
            adapter.config.sites.get(0).databaseName = "DEMOGARDEN";
            // The test expects the change made during the outage to arrive once the name is
            // restored, so the failed rounds must not move the saved window past it.
            result = Utility.getElement("Result", Demo.integrator.next("ModifiedItemsCustomer"));
            assertEquals("FERT-20", Utility.getElement("ItemId", result));
        } finally {
            // Restoring the name here too covers a failure between the two assignments above.
            adapter.config.sites.get(0).databaseName = "DEMOGARDEN";
            adapter.stopAutoUpdate();
            for (int i = 0; i < 2; i++) {
                // Moves both rows' LastSavedAt back to a fixed old time, so the next update round
                // does not report them as changed.
                conn.createStatement().executeUpdate("UPDATE " + tables[i] + " SET LastSavedAt = TIMESTAMP '2020-01-01 00:00:00' WHERE " + ids[i]);
            }
            conn.close();
            // Puts back the 60000 period and restarts the loop, leaving the adapter as the other
            // tests expect to find it.
            adapter.autoUpdatePeriod = 60000;
            adapter.startAutoUpdate();
        }
    }
}
