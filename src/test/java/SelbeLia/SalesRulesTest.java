/*
 * Exercises the adapter's sales-import rules on the adapter returned by Demo.adapter(). It covers
 * checking GL, tax and tax-authority codes against the loaded company lists, and folding cash
 * sales into one SalesSummary. It also covers writing overpayments as on-account receipt lines or
 * as a credit memo, and collecting unknown customer and item ids from an invoice CSV. Invoice XML
 * is built with the line, tender, tax and invoice helpers imported from SalesImportTest. Where a
 * test switches pretest or poaUsesCreditMemo on the adapter, it turns the flag back off in a
 * finally block so that later tests see the default behaviour.
 */
package SelbeLia;

import static SelbeLia.SalesImportTest.ALDRED;
import static SelbeLia.SalesImportTest.BIRD_BATH;
import static SelbeLia.SalesImportTest.invoice;
import static SelbeLia.SalesImportTest.line;
import static SelbeLia.SalesImportTest.tax;
import static SelbeLia.SalesImportTest.tender;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import AccuServerBase.Utility;

import ApAdapterLive.ItemNode;
import ApAdapterLive.SalesSummary;
import ApAdapterLive.TaxNode;

import IntegratorDataObjects.XmlInvoice;
import IntegratorDataObjects.XmlResponse;

import java.io.File;
import java.io.StringWriter;
import java.util.Hashtable;
import java.util.Set;

import org.junit.jupiter.api.Test;

class SalesRulesTest
{

    /**
     * Fertilizer line for the rejected import: one taxable unit at 24.50 on sales account 40000-GS
     * with tax code GA-FULTON; the argument order is code, id, description, quantity, amount,
     * account, taxable, tax code.
     */
    static final String FERT = line("FERT-20", "{A1000000-0000-4000-8000-000000000002}", "Fertilizer 20lb", 1, 24.50, "40000-GS", true, "GA-FULTON");

    @Test
    void glAndTaxCodesAreCheckedAgainstTheCompanyLists() throws Exception
    {
        SelbeLia_2 adapter = Demo.adapter();
        // Loads the company GL, tax code and tax authority lists that the checks below compare
        // against.
        adapter.loadTestData("");
        XmlResponse response = new XmlResponse("", "");

        // GL accounts are always checked; a code found only inside another is missing, and reported once
        assertTrue(adapter.isGoodGl("40200-GS", "sales"));
        // Only a whole account code matches, so 1000 is rejected.
        assertFalse(adapter.isGoodGl("1000", "sales"));
        // The overload that takes a response records the failure on it, naming both the code and
        // the label passed with it.
        assertFalse(adapter.isGoodGl("40000", "Tax Authority GA", response));
        assertEquals("PT_GL_ERROR", response.status);
        assertTrue(response.message.contains("GL code 40000 Tax Authority GA not found"));
        // After that failure, asking for the same code again under the sales label returns true.
        assertTrue(adapter.isGoodGl("40000", "sales"));

        // without pre-test every tax code passes
        assertTrue(adapter.isGoodTaxCode("GA-COBB", "invoice", response));
        assertTrue(adapter.isGoodTaxAuthCode("COBB", "invoice"));

        // The flag is set on both the adapter and its config, and the finally block clears both.
        adapter.pretest = adapter.config.pretest = true;
        try {
            // A fresh response, so the OK status asserted below comes only from the three passing
            // checks.
            response = new XmlResponse("", "");
            assertTrue(adapter.isGoodTaxCode("GA-FULTON", "invoice", response));
            assertTrue(adapter.isGoodTaxCode("EXEMPT", "invoice", response));
            assertTrue(adapter.isGoodTaxAuthCode("FULTON", "invoice", response));
            assertEquals("OK", response.status);
            // With pre-test on, COBB is not in the company's authority list; this overload has no
            // response to report into.
            assertFalse(adapter.isGoodTaxAuthCode("COBB", "invoice"));
            // GA is only the first part of GA-FULTON, so it fails as a tax code and sets
            // PT_TAX_ERROR on the response.
            assertFalse(adapter.isGoodTaxCode("GA", "invoice", response));
            assertEquals("PT_TAX_ERROR", response.status);
            assertTrue(response.message.contains("GA not found"));

            // a sale with a tax authority Sage lacks is not imported, and the Integrator is told so
            int logStart = Demo.importLog().length();
            // Invoice 1011 for ALDRED is charged to account 11000 for 26.40: the 24.50 fertilizer
            // plus 1.90 of COBB tax, which the company lacks.
            String reply = Demo.ask("IMPORT_SALES", "ImportSalesBadTax", "<zTill>3</zTill><zSequence>42</zSequence>"
                    + "<Invoices><CashAccount>10200</CashAccount>" + invoice(1011, false, false, ALDRED,
                            tender("ACCOUNT", "11000", 26.40, true), FERT, tax("COBB", 1.90)) + "</Invoices>");
            assertEquals("ERROR", Utility.getElement("Status", reply));
            // No Sales Journal line appears after the log offset, so nothing was posted.
            assertFalse(Demo.importLog().substring(logStart).contains("Sales Journal"));
        } finally {
            adapter.pretest = adapter.config.pretest = false;
        }
    }

    @Test
    void cashSalesFoldIntoOneSummary()
    {
        SalesSummary summary = new SalesSummary();
        // Invoice 1 is paid 160.00 in cash plus 10.00 charged to account, and sells the bird bath
        // and one taxed seed at 24.50, with taxes GA 5.20 and FULTON 4.87; "-01" is appended to
        // each sales account.
        summary.add(new XmlInvoice(invoice(1, false, true, "", tender("CASH", "10200", 160.00, false)
                + tender("ACCOUNT", "11000", 10.00, true), BIRD_BATH + line("SEED-FEED", "", "Seed &amp; Feed", 1, 24.50,
                        "40000-GS", true, "GA-FULTON"), tax("GA", 5.20) + tax("FULTON", 4.87))), "-01");
        // Invoice 2 returns the bird bath and sells two taxed seeds (49.00) and one untaxed seed
        // (24.50). It also carries a discount of -5.00 with quantity 0, and taxes GA -5.20 and
        // FULTON -2.00.
        summary.add(new XmlInvoice(invoice(2, false, true, "", tender("VISA", "10300", -80.00, false),
                line("BIRD-BATH", "", "Stone Bird Bath", -1, -129.99, "40000-GS", true, "GA-FULTON")
                + line("SEED-FEED", "", "Seed &amp; Feed", 2, 49.00, "40000-GS", true, "GA-FULTON")
                + line("SEED-FEED", "", "Seed &amp; Feed", 1, 24.50, "40000-GS", false, "GA-FULTON")
                + line("DISCOUNT", "", "Discount", 0, -5.00, "40000-GS", false, ""), tax("GA", -5.20) + tax("FULTON", -2.00))), "-01");
        // Dropping zero items first removes the bird bath, whose sale and return net to zero,
        // before the discount's quantity is fixed; removing zero taxes then drops GA, since 5.20 -
        // 5.20 = 0.
        summary.removeZeroItems();
        summary.fixZeroQuantityItems();
        summary.removeZeroTaxes();

        assertEquals("GA-FULTON", summary.taxCode);
        assertEquals(3, summary.getItemCount(), "the sale and return of the bird bath cancel out");
        ItemNode seed = (ItemNode) summary.items.get(0);
        // Taxed seed lines merge: quantity 1 + 2 = 3.0 and total 24.50 + 49.00 = 73.5, with the
        // entity decoded to "&" and the account given the "-01" suffix.
        assertEquals("SEED-FEED|Seed & Feed|40000-GS-01|true|3.0|73.5", seed.code + "|" + seed.description + "|"
                + seed.salesAccount + "|" + seed.taxable + "|" + seed.quantity + "|" + seed.total);
        assertEquals(1.0, ((ItemNode) summary.items.get(1)).quantity, "untaxed sales of the item stay apart");
        // The discount's zero quantity becomes -1.0, taking the sign of its -5.00 amount.
        assertEquals(-1.0, ((ItemNode) summary.items.get(2)).quantity, "an amount without quantity counts as one");
        assertEquals(1, summary.getTaxesCount());
        // FULTON nets 4.87 - 2.00 = 2.87.
        assertEquals(2.87, ((TaxNode) summary.taxes.get(0)).total, 0.001);
        // CASH and VISA remain; the ACCOUNT tender is left out.
        assertEquals(2, summary.getTenderCount(), "a charge to account is no payment");
    }

    @Test
    void overpaymentGoesOnAccount() throws Exception
    {
        SelbeLia_2 adapter = Demo.adapter();
        adapter.loadTestData("");
        // An untaxed 45.00 labor line, reused for invoices 2001 and 2003.
        String sale = line("LABOR-INST", "{A1000000-0000-4000-8000-000000000004}", "Installation Labor", 1, 45.00, "40200-GS", false, "");
        StringWriter invoices = new StringWriter();
        StringWriter receipts = new StringWriter();

        // 50.00 paid on a 45.00 invoice, 30.00 refunded on a 24.50 return: the difference goes on account
        adapter.createCustomerInvoiceLines(new XmlInvoice(invoice(2001, false, false, ALDRED, tender("CASH", "10200", 50.00, false), sale, "")),
                invoices, null, receipts, new SalesSummary(), true, "10200", "", null, "", new XmlResponse("", ""));
        adapter.createCustomerInvoiceLines(new XmlInvoice(invoice(2002, true, false, ALDRED, tender("CASH", "10200", -30.00, false),
                line("FERT-20", "", "Fertilizer 20lb", -1, -24.50, "40000-GS", false, ""), "")),
                invoices, null, receipts, new SalesSummary(), true, "10200", "", null, "", new XmlResponse("", ""));
        assertEquals(",\"ALDRED\",2001,03/14/26,,10200,,1,2001,,,,,11000,25,-45.00,,,2001,-45.00,False\n"
                + ",\"ALDRED\",2001P,03/14/26,,10200,,1,,,,,,11000,25,-5.00,,,2001P,-5.00,True\n"
                + ",\"ALDRED\",2002,03/14/26,,10200,,1,2002,,,,,11000,25,24.50,,,2002,24.50,False\n"
                + ",\"ALDRED\",2002P,03/14/26,,10200,,1,,,,,,11000,25,5.50,,,2002P,5.50,True\n", receipts.toString());

        // or as a credit memo
        adapter.poaUsesCreditMemo = true;
        // A fresh writer, so the endsWith check below sees only invoice 2003.
        invoices = new StringWriter();
        try {
            adapter.createCustomerInvoiceLines(new XmlInvoice(invoice(2003, false, false, ALDRED, tender("CASH", "10200", 50.00, false), sale, "")),
                    invoices, null, new StringWriter(), new SalesSummary(), true, "10200", "", null, "", new XmlResponse("", ""));
        } finally {
            adapter.poaUsesCreditMemo = false;
        }
        // The 5.00 overpayment becomes credit memo C2003 on account 11000, paid from 10200.
        assertTrue(invoices.toString().endsWith("\"ALDRED\",C2003,True,03/14/26,,,11000,,1,,,,Customer Payment,10200,25,5.00,\n"),
                invoices.toString());
    }

    @Test
    void itemsAndCustomersMissingInSageAreReportedByTheirIds() throws Exception
    {
        SelbeLia_2 adapter = Demo.adapter();
        String file = new File(Demo.WORK, "tempfiles/PTInvoiceSalesMissing.csv").getPath();
        // Customer id is the first column and item id the eleventh; only the ALDRED and FERT-20
        // values are meant to exist in the company.
        Utility.writeXml(file, "\"NEW-1\",3001,False,03/14/26,,,11000,,2,1.0,\"ROSE-1\",\"\",\"Rose\",40000-GS,1,-9.00,\n"
                + "\"NEW-2\",3001,False,03/14/26,,,11000,,2,1.0,\"ROSE-2\",\"\",\"Rose\",40000-GS,1,-9.00,\n"
                + "\"ALDRED\",3001,False,03/14/26,,,11000,,2,1.0,\"FERT-20\",\"\",\"Fertilizer\",40000-GS,1,-24.50,\n");
        Hashtable items = new Hashtable();
        Hashtable customers = new Hashtable();
        // Both scans read the same file, and each fills its table keyed by the missing id.
        adapter.getMissingItemsFromInvoice(file, items, "");
        adapter.getMissingCustomersFromInvoice(file, customers, "");
        // ROSE-1 sits on the first line, so that line is read as data and not skipped as a header.
        assertEquals(Set.of("ROSE-1", "ROSE-2"), items.keySet(), "the first line of the file too");
        assertEquals(Set.of("NEW-1", "NEW-2"), customers.keySet());
    }
}
