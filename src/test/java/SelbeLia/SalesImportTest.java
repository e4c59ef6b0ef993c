/*
 * Tests of the sales imports. Static helpers build invoice XML from a few values: line() derives
 * the prices from the line total and quantity, invoice() fixes the till, sequence and date, and
 * tax() and tender() fill in the accounts. The first test sends a live sale and then a day's five
 * invoices. It compares each journal the accounting program imported, read from the import log
 * through imported(), with the expected CSV lines. The second test sends live sales alone and
 * checks the live invoice recorded in the company's LiveInvoices.xml.
 */
package SelbeLia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import AccuServerBase.Utility;

import java.io.File;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class SalesImportTest
{

    /**
     * Every invoice built here shares this date, which the journals expect as 03/14/26.
     */
    static final String DATE = "<DateInvoiced>2026-03-14 10:30:00</DateInvoiced>";

    static String line(String item, String ref, String description, double quantity, double total, String account,
            boolean taxable, String taxCode)
    {
        // Price is |total / quantity|, so 49.00 over 2 gives 24.5, and a credit line of -24.50
        // over -1 also gives 24.5. Quantity and total keep their signs and print as Java doubles,
        // e.g. 2.0.
        return "<LineItem><Item>" + item + "</Item><ItemAccountingRef>" + ref + "</ItemAccountingRef><Description>"
                + description + "</Description><Quantity>" + quantity + "</Quantity><Price>" + Math.abs(total / quantity)
                + "</Price><ListPrice>" + Math.abs(total / quantity) + "</ListPrice><LineTotal>" + total
                + "</LineTotal><SalesAccount>" + account + "</SalesAccount><Taxable>" + taxable + "</Taxable><TaxCode>"
                + taxCode + "</TaxCode><Stock>true</Stock></LineItem>";
    }

    static String tax(String authority, double amount)
    {
        // Tax is not computed here: callers pass each authority's share, and every tax posts to
        // 23100.
        return "<Tax><TaxingAuthorityCode>" + authority + "</TaxingAuthorityCode><TaxAmount>" + amount
                + "</TaxAmount><GlAccountNumber>23100</GlAccountNumber></Tax>";
    }

    static String tender(String code, String gl, double amount, boolean ar)
    {
        // ar marks a tender charged to the customer's account, as for ALDRED's ACCOUNT tender.
        return "<Tender><TenderCode>" + code + "</TenderCode><TenderDescription>" + code + " tender</TenderDescription>"
                + "<GlAccountNumber>" + gl + "</GlAccountNumber><Amount>" + amount + "</Amount><AccountsReceivable>" + ar
                + "</AccountsReceivable></Tender>";
    }

    static String invoice(int number, boolean creditMemo, boolean cashSale, String customer, String tenders,
            String lines, String taxes)
    {
        // Till 3 and sequence 41 are fixed, so every invoice built here belongs to one till close.
        // A test needing another till replaces the text afterwards.
        return "<Invoice><zTill>3</zTill><zSequence>41</zSequence><InvoiceNumber>" + number + "</InvoiceNumber>" + DATE
                + "<CreditMemo>" + creditMemo + "</CreditMemo>" + customer + "<Tendering><CashSale>" + cashSale
                + "</CashSale><Tenders>" + tenders + "</Tenders></Tendering><LineItems>" + lines + "</LineItems><Taxes>"
                + taxes + "</Taxes></Invoice>";
    }

    /**
     * ALDRED has an AccountingRef and so is known already. GREENE, below, has none and carries
     * every field needed to create it.
     */
    static final String ALDRED = "<Customer><CustomerId>ALDRED</CustomerId><AccountingRef>{C1000000-0000-4000-8000-000000000001}</AccountingRef></Customer>";

    static final String GREENE = "<Customer><CustomerId>GREENE</CustomerId><AccountingRef></AccountingRef>"
            + "<CustomerName>Greene Yard Care</CustomerName><CustomerContact>Rita Greene</CustomerContact>"
            + "<CustomerAddress1>12 Elm St</CustomerAddress1><CustomerCity>Marietta</CustomerCity><CustomerState>GA</CustomerState>"
            + "<CustomerZip>30060</CustomerZip><CustomerTaxCode>GA-FULTON</CustomerTaxCode><CustomerPhone>770-555-0199</CustomerPhone>"
            + "<CustomerPriceLevel>1</CustomerPriceLevel><CustomerCreditLimit>1000</CustomerCreditLimit></Customer>";

    /**
     * One bird bath at 129.99, taxable under GA-FULTON, reused in several invoices.
     */
    static final String BIRD_BATH = line("BIRD-BATH", "{A1000000-0000-4000-8000-000000000001}", "Stone Bird Bath", 1, 129.99,
            "40000-GS", true, "GA-FULTON");

    /**
     * The text Sage 50 imported from the file of this name, as the log of imports records it.
     */
    static String imported(String log, String importer, String file)
    {
        // The returned text starts after the header line and runs to the next "=== " or the end of
        // the log. If the header is missing, the assertion fails before the offsets are used.
        int start = log.indexOf("=== " + importer + " " + file + " ===\n");
        assertTrue(start >= 0, importer + " " + file + " imported");
        start = log.indexOf('\n', start) + 1;
        int end = log.indexOf("=== ", start);
        return log.substring(start, end < 0 ? log.length() : end);
    }

    @Test
    void salesOfADayReachSage() throws Exception
    {
        // L341 is the live invoice reference expected for till 3, sequence 41.
        String liveInvoices = new File(Demo.WORK, "DemoCompany/LiveInvoices.xml").getPath();
        // the sale was sent live during the day
        Demo.ask("IMPORT_LIVE_SALES", "LiveBeforeImport", "<zTill>3</zTill><zSequence>41</zSequence><Invoices>"
                + invoice(1001, false, true, "", tender("CASH", "10200", 140.06, false), BIRD_BATH, "") + "</Invoices>");
        assertTrue(Utility.getXml(liveInvoices).contains("<InvoiceRefNum>L341</InvoiceRefNum>"));
        // Only log text written after this point is examined.
        int logStart = Demo.importLog().length();

        // The day's import uses the same till 3 and sequence 41 as the live sale sent above.
        String sales = "<zTill>3</zTill><zSequence>41</zSequence><LiveAccounting>true</LiveAccounting><IsResend>false</IsResend>"
                + "<Invoices><GlDepartment></GlDepartment><CashAccount>10200</CashAccount>"
                // a walk-in cash sale
                + invoice(1001, false, true, "", tender("CASH", "10200", 140.06, false), BIRD_BATH,
                        tax("GA", 5.20) + tax("FULTON", 4.87))
                // a cash sale to a customer new to Sage, of an item new to Sage, paid by card (account 10300 not in Sage)
                + invoice(1002, false, true, GREENE, tender("VISA", "10300", 95.90, false),
                        line("BENCH-01", "", "Garden Bench", 1, 89.00, "40000-GS", true, "GA-FULTON"),
                        tax("GA", 3.56) + tax("FULTON", 3.34))
                // a charge to a customer's account
                + invoice(1003, false, false, ALDRED,
                        tender("ACCOUNT", "11000", 97.80, true),
                        line("FERT-20", "{A1000000-0000-4000-8000-000000000002}", "Fertilizer 20lb", 2, 49.00, "40000-GS", true, "GA-FULTON")
                        + line("LABOR-INST", "{A1000000-0000-4000-8000-000000000004}", "Installation Labor", 1, 45.00, "40200-GS", false, "GA-FULTON"),
                        tax("GA", 1.96) + tax("FULTON", 1.84))
                // a credit memo refunded in cash
                + invoice(1004, true, false, "<Customer><CustomerId>DASH</CustomerId><AccountingRef>{C1000000-0000-4000-8000-000000000002}</AccountingRef></Customer>",
                        tender("CASH", "10200", -24.50, false),
                        line("FERT-20", "{A1000000-0000-4000-8000-000000000002}", "Fertilizer 20lb", -1, -24.50, "40000-GS", false, "EXEMPT"), "")
                // another walk-in cash sale
                + invoice(1005, false, true, "", tender("VISA", "10300", 185.06, false),
                        BIRD_BATH + line("LABOR-INST", "{A1000000-0000-4000-8000-000000000004}", "Installation Labor", 1, 45.00, "40200-GS", false, "GA-FULTON"),
                        tax("GA", 5.20) + tax("FULTON", 4.87))
                + "</Invoices>";
        String reply = Demo.ask("IMPORT_SALES", "ImportSales", sales);
        String log = Demo.importLog().substring(logStart);

        assertEquals("OK|3|41", Utility.getElement("Status", reply) + "|" + Utility.getElement("Till", reply) + "|"
                + Utility.getElement("Sequence", reply));
        // 10300, the VISA tender's account, is expected to be created through a chart-of-accounts
        // import.
        assertTrue(log.contains("=== Chart of Accounts PtNewGlAccounts.csv ===\n\"10300\",4\n"), "the card account is added");
        // GREENE, sent without an AccountingRef, is created from its request fields. The empty
        // quoted fields are the ones the request leaves out.
        assertTrue(imported(log, "Customer List", "PtNewCustomers.csv").startsWith("\"GREENE\",\"Greene Yard Care\",\"Rita Greene\","
                + "\"12 Elm St\",\"\",\"Marietta\",\"GA\",\"30060\",\"GA-FULTON\",\"\",\"770-555-0199\",\"\",\"\",0,1000.00,"));
        // Only BENCH-01 lacks an ItemAccountingRef, so it is the single new item, with price 89.00
        // and its line's sales account.
        String items = imported(log, "Inventory Item List", "PtNewItems.xml");
        assertEquals(1, Utility.getElementList("PAW_Item", items).size());
        assertEquals("BENCH-01|89.00|40000-GS", Utility.getElement("ID", items) + "|" + Utility.getElement("Sales_Price", items)
                + "|" + Utility.getElement("GL_Sales_Account", items));
        // Walk-in sales 1001 and 1005 are summed under CashSales and reference 341-0, from till 3
        // and sequence 41. Bird baths: 2 × 129.99 = 259.98. GA tax: 5.20 + 5.20 = 10.40. FULTON
        // tax: 4.87 + 4.87 = 9.74. Sale amounts are written negative.
        String cashSales = imported(log, "Sales Journal", "PTInvoiceSales.csv");
        for (String summarized : new String[] {"23100,0,-10.40,GA,", "23100,0,-9.74,FULTON,",
                "4,2.0,\"BIRD-BATH\",\"\",\"Stone Bird Bath\",40000-GS,1,-259.98,", "4,1.0,\"LABOR-INST\",\"\",\"Installation Labor\",40200-GS,25,-45.00,"}) {
            // Each summarized line is checked on its own, together with the shared header fields,
            // so the order of the lines does not matter.
            assertTrue(cashSales.contains("\"CashSales\",341-0,False,03/14/26,") && cashSales.contains(summarized), summarized);
        }
        // Cash sale 1002 has a customer, so it gets its own journal file, with one line per tax
        // and per item, taxes first.
        assertEquals("\"GREENE\",1002,False,03/14/26,,,11000,GA-FULTON,3,,,,,23100,0,-3.56,GA\n"
                + "\"GREENE\",1002,False,03/14/26,,,11000,GA-FULTON,3,,,,,23100,0,-3.34,FULTON\n"
                + "\"GREENE\",1002,False,03/14/26,,,11000,GA-FULTON,3,1.0,\"BENCH-01\",\"\",\"Garden Bench\",40000-GS,1,-89.00,\n",
                imported(log, "Sales Journal", "PTInvoiceSales1002.csv"));
        // The field after the tax code matches the number of lines in the file: 3 for 1002, 4 for
        // ALDRED's 1003 and 1 for 1004.
        assertEquals("\"ALDRED\",1003,False,03/14/26,,,11000,GA-FULTON,4,,,,,23100,0,-1.96,GA\n"
                + "\"ALDRED\",1003,False,03/14/26,,,11000,GA-FULTON,4,,,,,23100,0,-1.84,FULTON\n"
                + "\"ALDRED\",1003,False,03/14/26,,,11000,GA-FULTON,4,2.0,\"FERT-20\",\"\",\"Fertilizer 20lb\",40000-GS,1,-49.00,\n"
                + "\"ALDRED\",1003,False,03/14/26,,,11000,GA-FULTON,4,1.0,\"LABOR-INST\",\"\",\"Installation Labor\",40200-GS,25,-45.00,\n",
                imported(log, "Sales Journal", "PTInvoiceSales1003.csv"));
        // The credit memo 1004 is flagged True with quantity -1.0 and a positive 24.50, the
        // reverse of the sale lines' signs, and has no tax lines.
        assertEquals("\"DASH\",1004,True,03/14/26,,,11000,EXEMPT,1,-1.0,\"FERT-20\",\"\",\"Fertilizer 20lb\",40000-GS,25,24.50,\n",
                imported(log, "Sales Journal", "PTInvoiceSales1004.csv"));
        // 1002 and 1004 are listed under their own numbers, and the walk-ins together as 341-0:
        // 140.06 + 185.06 = 325.12. The refund shows as +24.50 against the negative receipts.
        // ALDRED's charge to the account has no line.
        assertEquals(",\"GREENE\",1002,03/14/26,,10200,,1,1002,,,,,11000,25,-95.90,,,1002,-95.90,False\n"
                + ",\"DASH\",1004,03/14/26,,10200,,1,1004,,,,,11000,25,24.50,,,1004,24.50,False\n"
                + ",\"CashSales\",341-0,03/14/26,,10200,,1,341-0,,,,,11000,25,-325.12,,341-0,-325.12,False\n",
                imported(log, "Cash Receipts Journal", "PtCashSales.csv"));
        // All receipts above post to 10200, so the VISA tenders, 95.90 + 185.06 = 280.96, are
        // moved to 10300 by a general journal pair that nets to zero.
        assertEquals("03/14/26,341,2,10300,VISA tender,280.96\n03/14/26,341,2,10200,VISA tender,-280.96\n",
                imported(log, "General Journal", "PTCashJournal.csv"));
        // Importing the day removes the live invoice L341 recorded earlier.
        assertFalse(Utility.getXml(liveInvoices).contains("<InvoiceRefNum>L341</InvoiceRefNum>"), "the live invoice is voided");
    }

    @Test
    void liveSaleReachesTheApi() throws Exception
    {
        // The text of both invoices is rewritten from till 3, sequence 41 to till 4, sequence 7,
        // matching the request's zTill and zSequence.
        String reply = Demo.ask("IMPORT_LIVE_SALES", "LiveSale", "<zTill>4</zTill><zSequence>7</zSequence><Invoices>"
                + (invoice(1100, false, true, "", tender("CASH", "10200", 24.50, false), SalesRulesTest.FERT, "")
                + invoice(1101, false, true, "", tender("CASH", "10200", 298.98, false),
                        BIRD_BATH + line("BIRD-BATH", "", "Stone Bird Bath", 1, 119.99, "40000-GS", true, "GA-FULTON")
                        + line("FERT-20", "", "Fertilizer 20lb", 2, 49.00, "40000-GS", true, "GA-FULTON"), ""))
                        .replace("<zTill>3</zTill><zSequence>41<", "<zTill>4</zTill><zSequence>7<") + "</Invoices>");

        assertEquals("OK", Utility.getElement("Status", reply));
        // 323.48 equals the two invoices' tenders, 24.50 + 298.98.
        assertEquals("2 live invoice(s) recorded in Demo Garden Supply, total 323.48", Utility.getElement("Message", reply),
                "every sale of the request");
        assertEquals("DemoCompany", Utility.getElement("CompanyPath", reply));
        String live = null;
        // Keeps the last LiveInvoice with reference L47, built from till 4 and sequence 7. live
        // stays null if none matches.
        for (Object invoice : Utility.getElementList("LiveInvoice", Utility.getXml(new File(Demo.WORK, "DemoCompany/LiveInvoices.xml").getPath()))) {
            if (Utility.getElement("InvoiceRefNum", (String) invoice).equals("L47")) {
                live = (String) invoice;
            }
        }
        assertEquals("{C1000000-0000-4000-8000-000000000003}", Utility.getElement("CustomerRef", live), "the cash sales customer");
        // one line per item, the refs looked up in Sage
        String lines = "";
        // Each line is written as "ref quantity amount;" with Locale.US, so decimals use a dot
        // whatever the default locale.
        for (Object line : Utility.getElementList("LiveLineItem", live)) {
            lines += String.format(Locale.US, "%s %.1f %.2f;", Utility.getElement("ItemRef", (String) line),
                    Utility.getDoubleElement("Quantity", (String) line), Utility.getDoubleElement("Amount", (String) line));
        }
        // The two BIRD-BATH lines, one with a ref and one without, are expected as one entry of
        // quantity 2 and 129.99 + 119.99 = 249.98.
        assertTrue(lines.contains("{A1000000-0000-4000-8000-000000000001} 2.0 249.98;"), lines);
        assertTrue(lines.contains("{A1000000-0000-4000-8000-000000000002} 2.0 49.00;"), lines);
        // Exactly two entries, FERT-20 and the merged BIRD-BATH. split drops the empty piece after
        // the final ";".
        assertEquals(2, lines.split(";").length, lines);
    }
}
