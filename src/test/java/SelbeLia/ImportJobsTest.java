/*
 * Tests of the adapter's import requests. Each test sends a request and checks the reply status
 * and the files the accounting program imported. Those files are read from the demo import log, a
 * growing text in which each imported file starts with a line "=== importer file ===". A test
 * notes the log's length before its request, and imports() splits only what came after, so imports
 * by earlier tests do not interfere. ADJUSTMENTS is a request body shared by the adjustments test
 * and the spooling test.
 */
package SelbeLia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import AccuServerBase.Utility;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ImportJobsTest
{

    /**
     * Two adjustments, each removing two units: FERT-20 without serial numbers, and MOWER-SN with
     * two bracketed serial numbers that the import is expected to split into one line each.
     */
    static final String ADJUSTMENTS = "<Reason>Count 03/14</Reason><Date>2025-03-14 18:00:00</Date><Adjustments>"
            + "<Adjustment><ItemId>FERT-20</ItemId><Quantity>-2</Quantity><Cost>11.00</Cost><SerialNumbers></SerialNumbers></Adjustment>"
            + "<Adjustment><ItemId>MOWER-SN</ItemId><Quantity>-2</Quantity><Cost>210.00</Cost><SerialNumbers>[MW-100][MW-101]</SerialNumbers></Adjustment>"
            + "</Adjustments>";

    /**
     * The files Sage 50 imported after the import log had the passed length, one "=== importer file ===" text each.
     */
    static List<String> imports(int from)
    {
        List<String> files = new ArrayList<String>();
        // The lookahead at a line start splits just before each "===" header without consuming it,
        // so every piece keeps its own header line.
        for (String file : Demo.importLog().substring(from).split("(?m)^(?====)")) {
            // Splitting an empty string yields one empty piece, so this check makes "nothing
            // imported" an empty list.
            if (!file.isEmpty()) {
                files.add(file);
            }
        }
        return files;
    }

    @Test
    void newItemsAreImportedWithTheConfiguredAccounts() throws Exception
    {
        Demo.adapter();
        // The log length before the request marks where this test's imports begin.
        int from = Demo.importLog().length();
        // HOSE-50 and PRUNING have an empty ItemAccountingRef while BIRD-BATH carries one, so only
        // the first two are expected as new items.
        String reply = Demo.ask("IMPORT_ITEMS", "ImportItems", "<Invoices><Invoice><LineItems>"
                + "<LineItem><Item>HOSE-50</Item><ItemAccountingRef></ItemAccountingRef><Description>Garden Hose 50ft</Description>"
                + "<Price>29.95</Price><Stock>true</Stock><Taxable>true</Taxable><Sku>0123456</Sku></LineItem>"
                + "<LineItem><Item>BIRD-BATH</Item><ItemAccountingRef>BIRD-BATH</ItemAccountingRef><Description>Stone Bird Bath</Description>"
                + "<Price>129.99</Price><Stock>true</Stock><Taxable>true</Taxable></LineItem>"
                + "<LineItem><Item>PRUNING</Item><ItemAccountingRef></ItemAccountingRef><Description>Tree Pruning</Description>"
                + "<Price>60</Price><Stock>false</Stock><Taxable>false</Taxable><SalesAccount>40200-GS</SalesAccount></LineItem>"
                + "</LineItems></Invoice></Invoices>");

        assertEquals("OK", Utility.getElement("Status", reply));
        assertEquals("ImportItems", Utility.getElement("RequestId", reply));
        List<String> files = imports(from);
        assertEquals(1, files.size());
        // All new items go into one PtNewItems.xml import, with PAW_Item elements in request
        // order.
        assertTrue(files.get(0).startsWith("=== Inventory Item List PtNewItems.xml ==="));
        Vector items = Utility.getElementList("PAW_Item", files.get(0));
        assertEquals(2, items.size(), "BIRD-BATH is in Sage already");
        String hose = (String) items.get(0);
        assertEquals("HOSE-50", Utility.getElement("ID", hose));
        // Class and Tax_Type follow the Stock and Taxable flags: HOSE-50, a taxable stock item,
        // gets Class 1 and Tax_Type 0, while PRUNING, neither, gets 0 and 1.
        assertEquals("1", Utility.getElement("Class", hose));
        assertEquals("29.95", Utility.getElement("Sales_Price", hose));
        assertEquals("0", Utility.getElement("Tax_Type", hose));
        // HOSE-50 names no accounts, so it gets the configured ones, the same three the database
        // export reports for FERT-20. PRUNING's own SalesAccount 40200-GS is kept.
        assertEquals("40000-GS", Utility.getElement("GL_Sales_Account", hose));
        assertEquals("12000", Utility.getElement("GL_Inventory_Account", hose));
        assertEquals("50000-GS", Utility.getElement("GL_COGSSalary_Acct", hose));
        String pruning = (String) items.get(1);
        assertEquals("PRUNING", Utility.getElement("ID", pruning));
        assertEquals("0", Utility.getElement("Class", pruning));
        assertEquals("1", Utility.getElement("Tax_Type", pruning));
        assertEquals("40200-GS", Utility.getElement("GL_Sales_Account", pruning));
    }

    @Test
    void employeeTimesAreImportedOneFilePerEmployee() throws Exception
    {
        Demo.adapter();
        int from = Demo.importLog().length();
        // Three tickets for two employees. Total is in milliseconds, so 28800000 is 8 hours,
        // 16200000 is 4.5 hours and 14400000 is 4 hours.
        String reply = Demo.ask("IMPORT_EMPLOYEE_TIMES", "ImportTimes", "<EmployeeTimes>"
                + "<EmployeeTime><EmployeeId>EMP-001</EmployeeId><ClockOut>2025-03-14 17:00:00</ClockOut><PayLevel>1</PayLevel><Total>28800000</Total></EmployeeTime>"
                + "<EmployeeTime><EmployeeId>EMP-002</EmployeeId><ClockOut>2025-03-14 13:30:00</ClockOut><PayLevel>1</PayLevel><Total>16200000</Total></EmployeeTime>"
                + "<EmployeeTime><EmployeeId>EMP-001</EmployeeId><ClockOut>2025-03-15 12:00:00</ClockOut><PayLevel>2</PayLevel><Total>14400000</Total></EmployeeTime>"
                + "</EmployeeTimes>");

        assertEquals("OK", Utility.getElement("Status", reply));
        List<String> files = imports(from);
        // Tickets are grouped by EmployeeId into one PtTimes file per employee, EMP-001's file
        // first, so its two tickets share that file.
        assertEquals(2, files.size());
        assertTrue(files.get(0).startsWith("=== Time Ticket Register PtTimesEMP-001.xml ==="));
        assertTrue(files.get(1).startsWith("=== Time Ticket Register PtTimesEMP-002.xml ==="));
        String anna = files.get(0);
        assertEquals(2, Utility.getElementList("RecordedById", anna).size());
        assertFalse(anna.contains("EMP-002"));
        // The second ticket's ClockOut 2025-03-15 12:00:00 becomes TicketDate 03/15/25, and its
        // 14400000 ms total becomes Duration 04:00:00.
        assertEquals("03/15/25", Utility.getElementList("TicketDate", anna).get(1));
        assertEquals("2", Utility.getElementList("PayLevel", anna).get(1));
        assertEquals("04:00:00", Utility.getElementList("Duration", anna).get(1));
        // EMP-002's 16200000 ms is 4.5 hours, written as 04:30:00.
        assertEquals("04:30:00", Utility.getElement("Duration", files.get(1)));
    }

    @Test
    void inventoryAdjustmentsAreImportedALinePerSerialNumber() throws Exception
    {
        Demo.adapter();
        int from = Demo.importLog().length();
        String reply = Demo.ask("IMPORT_INVENTORY_ADJUSTMENTS", "ImportAdjustments", ADJUSTMENTS);

        assertEquals("OK", Utility.getElement("Status", reply));
        List<String> files = imports(from);
        assertEquals(1, files.size());
        // lines[0] is the log header. Three data lines follow: one for FERT-20 and one for each
        // MOWER-SN serial number.
        String[] lines = files.get(0).split("\r?\n");
        assertEquals("=== Inventory Adjustments Journal PtInvAdj.csv ===", lines[0]);
        assertEquals(4, lines.length);
        // FERT-20's quantity -2 stays on one line with four decimals, and its amount is 2 × 11.00
        // = 22.00. Having no serial number leaves the last field empty.
        assertEquals("\"FERT-20\",03/14/25,\"Count 03/14\",1,89000,-2.0000,22.00,", lines[1]);
        // MOWER-SN's -2 becomes two lines of -1, each with one unit's 210.00 and one serial number
        // from [MW-100][MW-101].
        assertEquals("\"MOWER-SN\",03/14/25,\"Count 03/14\",1,89000,-1,210.00,MW-100", lines[2], "one unit's amount");
        assertEquals("\"MOWER-SN\",03/14/25,\"Count 03/14\",1,89000,-1,210.00,MW-101", lines[3]);
    }

    @Test
    void inventoryReceiptsAreImportedAgainstThePurchaseOrder() throws Exception
    {
        Demo.adapter();
        int from = Demo.importLog().length();
        // PO-1001's receipt is to be applied to that order. VND-GREEN's has an empty PurchaseOrder
        // and two serial numbers for its two units.
        String reply = Demo.ask("IMPORT_INVENTORY_RECEIPTS", "ImportReceipts", "<Date>2025-03-14 10:00:00</Date><Receipts>"
                + "<Receipt><VendorId>VND-STONE</VendorId><PurchaseOrder>PO-1001</PurchaseOrder><Items>"
                + "<Item><ItemId>FERT-20</ItemId><Description>Fertilizer 20lb</Description><GlAccount>12000</GlAccount><Cost>11.00</Cost><Quantity>5</Quantity></Item>"
                + "</Items></Receipt><Receipt><VendorId>VND-GREEN</VendorId><PurchaseOrder></PurchaseOrder><Items>"
                + "<Item><ItemId>MOWER-SN</ItemId><Description>Lawn Mower</Description><GlAccount>12000</GlAccount><Cost>210.00</Cost><Quantity>2</Quantity><SerialNumber>[MW-200][MW-201]</SerialNumber></Item>"
                + "</Items></Receipt></Receipts>");

        assertEquals("OK", Utility.getElement("Status", reply));
        List<String> files = imports(from);
        assertEquals(1, files.size());
        // Both receipts go into one PtItemReceipts.xml, one PAW_Purchase each, in request order.
        assertTrue(files.get(0).startsWith("=== Purchase Journal PtItemReceipts.xml ==="));
        Vector purchases = Utility.getElementList("PAW_Purchase", files.get(0));
        assertEquals(2, purchases.size());
        String stone = (String) purchases.get(0);
        assertEquals("VND-STONE", Utility.getElement("VendorID", stone));
        // The date 2025-03-14 is written 03-14-25 here, with dashes, unlike the slashes of the
        // other journals.
        assertEquals("03-14-25", Utility.getElement("Date", stone));
        assertEquals("20000", Utility.getElement("AP_Account", stone));
        assertEquals("1", Utility.getElement("Number_of_Distributions", stone));
        assertEquals("FERT-20", Utility.getElement("Item_ID", stone));
        // Quantity 5 is written with four decimals.
        assertEquals("5.0000", Utility.getElement("Quantity", stone));
        // The distribution number comes from the order's lines, not from the receipt, where
        // FERT-20 is the only item.
        assertEquals("2", Utility.getElement("PO_DistNumber", stone), "FERT-20 is line 2 of PO-1001");
        assertEquals("TRUE", Utility.getElement("AppliedToPO", stone));
        String green = (String) purchases.get(1);
        assertEquals("VND-GREEN", Utility.getElement("VendorID", green));
        // The two serial numbers give two distributions and two Serial_Number elements for the
        // single MOWER-SN item.
        assertEquals("2", Utility.getElement("Number_of_Distributions", green));
        assertEquals(new Vector(List.of("MW-200", "MW-201")), Utility.getElementList("Serial_Number", green));
        // Without a purchase order, PO_DistNumber stays empty and AppliedToPO is FALSE.
        assertEquals("", Utility.getElement("PO_DistNumber", green));
        assertEquals("FALSE", Utility.getElement("AppliedToPO", green));
    }

    @Test
    void requestsArrivingMeanwhileAreSpooledAndRunInTurn() throws Exception
    {
        SelbeLia_2 adapter = Demo.adapter();
        int from = Demo.importLog().length();
        File tempfiles = new File(Demo.WORK, "tempfiles");
        FilenameFilter spoolFiles = (dir, name) -> name.startsWith("IMPORT_INVENTORY_ADJUSTMENTS");
        // Counts the spool files already present, so only those this test adds are compared later.
        int spooled = tempfiles.list(spoolFiles).length;
        // Sent straight over the socket instead of through Demo.ask, so the test does not wait for
        // the reply and can send more requests while the adapter is busy.
        Demo.integrator.adapterSocket.send(Demo.request("IMPORT_INVENTORY_RECEIPTS", "FirstReceipt", "<Receipts><Receipt>"
                + "<VendorId>VND-STONE</VendorId><PurchaseOrder>PO-1001</PurchaseOrder><Items>"
                + "<Item><ItemId>BIRD-BATH</ItemId><Cost>60.00</Cost><Quantity>1</Quantity></Item></Items></Receipt></Receipts>"));
        // Waits at most 100 × 20 ms = 2 s for the adapter to take up the receipt. If it never
        // does, the test goes on and the later checks decide.
        for (int i = 0; i < 100 && adapter.currentRequest == null; i++) {
            Thread.sleep(20);
        }
        // While the receipt is imported (it waits for Sage's purchase order export): a site without company, then a good one
        Demo.integrator.adapterSocket.send(Demo.request("IMPORT_INVENTORY_ADJUSTMENTS", "NoCompany", ADJUSTMENTS)
                .replace("<Site></Site>", "<Site>NOWHERE</Site>"));
        // The NoCompany request above only gets its unknown site NOWHERE if Demo.request writes an
        // empty Site element. This request keeps the demo site.
        Demo.integrator.adapterSocket.send(Demo.request("IMPORT_INVENTORY_ADJUSTMENTS", "Spooled", ADJUSTMENTS));

        List<String> answered = new ArrayList<String>();
        // Replies are collected by IntegratorAction until Spooled is answered. Each wait lasts up
        // to 60 s, and a null means no reply came.
        while (!answered.contains("Spooled")) {
            String reply = Demo.integrator.messages.poll(60, TimeUnit.SECONDS);
            assertNotNull(reply, "answered so far: " + answered);
            assertEquals("OK", Utility.getElement("Status", reply));
            answered.add(Utility.getElement("IntegratorAction", reply));
        }
        // The running receipt is answered first, then the spooled request. NoCompany is aborted
        // between them.
        assertEquals(List.of("FirstReceipt", "Spooled"), answered, "the request for an unknown site is not answered");
        // Both adjustment requests, NoCompany included, are expected as new spool files.
        assertEquals(2, tempfiles.list(spoolFiles).length - spooled);
        // The live log must record why NoCompany was dropped.
        String log = Utility.getXml(new File(Demo.WORK, "ApAdapterLive.log").getPath());
        assertTrue(log.contains("Could not find company for site: NOWHERE ."));
        assertTrue(log.contains("Aborting IMPORT_INVENTORY_ADJUSTMENTS"));
        List<String> files = imports(from);
        // Two imports, in order: the receipt's purchase journal, then the spooled adjustments
        // journal.
        assertEquals(2, files.size());
        assertTrue(files.get(0).startsWith("=== Purchase Journal PtItemReceipts.xml ==="));
        assertTrue(files.get(1).startsWith("=== Inventory Adjustments Journal PtInvAdj.csv ==="));
    }
}
