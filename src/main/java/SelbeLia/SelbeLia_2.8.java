package SelbeLia;

import AccuServerBase.Utility;

import ApAdapterLive.ApAdapterLive_2;
import ApAdapterLive.ItemNode;
import ApAdapterLive.SalesSummary;
import ApAdapterLive.TaxNode;
import ApAdapterLive.TenderNode;
import IntegratorDataObjects.XmlCustomer;
import IntegratorDataObjects.XmlInvoice;
import IntegratorDataObjects.XmlLineItem;
import IntegratorDataObjects.XmlResponse;
import IntegratorDataObjects.XmlTax;
import IntegratorDataObjects.XmlTender;
import IntegratorDataObjects.XmlTendering;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Writer;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;

public class SelbeLia_2 extends ApAdapterLive_2 {
    boolean poaUsesCreditMemo = false;
    PtComBridge ptComBridge = null;
    Hashtable customerTaxCodes = null;

    public boolean createCustomerInvoiceLines(XmlInvoice inv, Writer invoiceSalesPT, Writer customersPT, Writer cashSalesPT, SalesSummary salesSummary, boolean serialNumbers, String cashSalesDefaultAccount, String glNumberDepartment, String taxCode, String site, XmlResponse log) {
        boolean ok = true;

        try {
            SimpleDateFormat df = new SimpleDateFormat("MM/dd/yy");
            java.text.DecimalFormat asDollar = new java.text.DecimalFormat("######0.00");
            int totalNumberOfLineItems = 0;                                 // Number of invoice lines
            long invoiceNumber = inv.getInvoiceNumber();
            XmlCustomer customer = inv.getCustomer();
            inv.getZTill();
            long zSequence = inv.getZSequence();
            String customerCode = "CashSales";
            if (customer != null){
                customerCode = customer.getCustomerId().trim();
                customerCode = translateSpecial(customerCode);
            }

            GregorianCalendar dateInvoiced = inv.getDateInvoiced();
            Timestamp timestampDue = inv.getDateDue();
            Timestamp timestampDiscountDue = inv.getDiscountDue();
            String dateDue = "";
            if (timestampDue != null){
                dateDue = df.format(timestampDue.getTime());
            }
            String discountDue = "";
            if (timestampDiscountDue != null){
                discountDue = df.format(timestampDiscountDue.getTime());
            }

            XmlTendering tendering = inv.getTendering();
            String creditMemo = "False";
            if (inv.isCreditMemo())
                creditMemo = "True";
            List tenders;
            List xmlTaxes = inv.getTaxes();
            int numberOfTaxes = xmlTaxes.size();
            List xmlLineItems = inv.getLineItems();
            int numberOfItems = xmlLineItems.size();
            totalNumberOfLineItems = numberOfTaxes + numberOfItems;

            //  Get Ar account to use on this invoice.
            String arAccountToUse = "";
            double amountOfPayments = 0.0;
            double amountOfInvoice = 0.0;
            tenders = tendering.getTenders();
            int numberTenders = tenders.size();
            for (int cntTen=0; cntTen < numberTenders; cntTen++){
                XmlTender xmlTender = (XmlTender)tenders.get(cntTen);
                if (arAccountToUse.length() == 0) {
                    if (xmlTender.isAccountsReceivable()) {
                        arAccountToUse = xmlTender.getGlAccountNumber();
                        break;
                    }
                }
            }
            if (arAccountToUse.length() == 0) {
                arAccountToUse = getArAccount();
            }

            if (!isGoodGl(arAccountToUse, "Ar account on invoice for customer " + customerCode)) {
                addGlAccount(arAccountToUse,"Ar account",1,site);
            }

            // Calculate amount of payments and store the tenders in the summary
            for (int cntTen=0; cntTen < numberTenders; cntTen++){
                XmlTender xmlTender = (XmlTender)tenders.get(cntTen);
                if (!xmlTender.isAccountsReceivable()) {
                    amountOfPayments = amountOfPayments + xmlTender.getAmount();
                    TenderNode tenderNode = new TenderNode(dateInvoiced,xmlTender.getTenderCode(),
                            xmlTender.getAmount(),xmlTender.getGlAccountNumber(),xmlTender.getTenderDescription());
                    if (!isGoodGl(xmlTender.getGlAccountNumber(),"Tendering GL number for " + tenderNode.code)) {
                        String description = xmlTender.getTenderDescription();
                        addGlAccount(xmlTender.getGlAccountNumber(),description,4,site);
                    }
                    salesSummary.addTenderNode(tenderNode);
                }
            }

            // Set Tax code to be used on this invoice
            if (numberOfItems > 0){
                XmlLineItem xmlLineItem = (XmlLineItem)xmlLineItems.get(0);
                if (taxCode == null){
                    taxCode = xmlLineItem.getTaxCode();
                }
            }

            //  Write out each of the tax lines of the invoice
            for (int cntLine=0; cntLine < numberOfTaxes; cntLine++){
                XmlTax xmlTax = (XmlTax)xmlTaxes.get(cntLine);
                TaxNode taxNode = new TaxNode(dateInvoiced,xmlTax.getTaxingAuthorityCode(),
                        xmlTax.getTax(),xmlTax.getGlAccountNumber());
                // Check for good gl number
                if (!isGoodGl(xmlTax.getGlAccountNumber(),"Tax Authority " + taxNode.code,log))
                    return false;
                if (!isGoodTaxAuthCode(taxNode.code,"Tax Authority for invoice for customer " + customerCode)) {
                    ok = false;
                }
                amountOfInvoice = amountOfInvoice + taxNode.total;      // Needed to work out the overpayment
                // Write line
                if (serialNumbers) {
                    String line = "\"" + customerCode + "\"," + invoiceNumber + "," + creditMemo + ","
                            + df.format(taxNode.date.getTime()) + ",";
                    line += dateDue + "," + discountDue + "," + arAccountToUse + "," + taxCode + "," + totalNumberOfLineItems
                            + ",,,,," + taxNode.glAccount + ",";
                    line += "0," + asDollar.format(taxNode.total * -1) + "," + taxNode.code + "\n";
                    invoiceSalesPT.write(line);
                }
                else {
                    String line = "\"" + customerCode + "\"," + invoiceNumber + "," + creditMemo + ","
                            + df.format(taxNode.date.getTime()) + ",";
                    line += dateDue + "," + discountDue + "," + arAccountToUse + "," + taxCode + "," + totalNumberOfLineItems
                            + ",,,," + taxNode.glAccount + ",";
                    line += "0," + asDollar.format(taxNode.total * -1) + "," + taxNode.code + "\n";
                    invoiceSalesPT.write(line);
                }
            }

            //  Now write out the items
            for (int cntLine=0; cntLine < numberOfItems; cntLine++){
                XmlLineItem xmlLineItem = (XmlLineItem)xmlLineItems.get(cntLine);
                ItemNode itemNode = new ItemNode(dateInvoiced,translateSpecial(xmlLineItem.getItem()),
                        translateSpecial(xmlLineItem.getDescription()),xmlLineItem.getQuantity(),xmlLineItem.getLineTotal()
                        ,translateSpecial(xmlLineItem.getSalesAccount()),xmlLineItem.isTaxable(),
                        translateSpecial(xmlLineItem.getSerialNumber()),xmlLineItem.getVat1(),xmlLineItem.getVat2(),translateSpecial(xmlLineItem.getItemType()));
                String dept = null;
                if (glNumberDepartment == null)
                    dept = itemNode.salesAccount;
                else
                    dept = itemNode.salesAccount + glNumberDepartment;
                int taxable = 25;
                if (itemNode.taxable)
                    taxable = 1;
                if (taxCode == null) {
                    taxCode = xmlLineItem.getTaxCode() ;
                }
                if (!isGoodTaxCode(taxCode,"Tax Code for invoice for customer " + customerCode,log)) {
                    ok = false;
                }

                //  Write line
                if (!isGoodGl(itemNode.salesAccount,"Sales account for item " + itemNode.code)) {
                    addGlAccount(itemNode.salesAccount,"Sales account for item " + itemNode.code,21,site);
                }
                amountOfInvoice = amountOfInvoice + itemNode.total;             //  Needed to work out the overpayment
                if (serialNumbers){
                    // Write serial number
                    String line = "\"" + customerCode + "\"," + invoiceNumber + "," + creditMemo + ","
                            + df.format(itemNode.date.getTime()) + ",";
                    line += dateDue + "," + discountDue + "," + arAccountToUse + "," + taxCode + "," + totalNumberOfLineItems + ","
                            + itemNode.quantity + ",\"" + itemNode.code + "\",";
                    line += "\"" + itemNode.serialNumber + "\",\"" + itemNode.description + "\","
                        + dept + "," + taxable + "," + asDollar.format(itemNode.total * -1) + ",";
                    line += "\n";
                    invoiceSalesPT.write(line);
                }
                else { // Write item number
                    String line = "\"" + customerCode + "\"," + invoiceNumber + "," + creditMemo + ","
                            + df.format(itemNode.date.getTime()) + ",";
                    line += dateDue + "," + discountDue + "," +arAccountToUse + "," + taxCode + ","
                            + totalNumberOfLineItems + "," + itemNode.quantity + ",\"" + itemNode.code + "\",";
                    line += "\"" + itemNode.description + "\"," + dept + ","
                        + taxable + "," + asDollar.format(itemNode.total * -1) + ",";
                    line += "\n";
                    invoiceSalesPT.write(line);
                }
            }

            // Write outs payments to cash sale import file as separate records if needed
            double prityPay = 0.0;
            // Place overpaid amount on account if positive
            if (amountOfPayments > 0.001){
                if (amountOfPayments > amountOfInvoice){
                    if (amountOfInvoice > -0.001){
                        prityPay = amountOfPayments - amountOfInvoice;
                        amountOfPayments = amountOfPayments - prityPay;
                    }
                }
            }
            // Place overpaid amount on account if negative (e.g. return of invoice)
            if (amountOfPayments < -0.001){
                if (amountOfPayments < amountOfInvoice){
                    if (amountOfInvoice < 0.001){
                        prityPay = amountOfPayments - amountOfInvoice;
                        amountOfPayments = amountOfPayments - prityPay;
                    }
                }
            }
            if ((amountOfPayments > 0.0001) || (amountOfPayments < -0.0001)) {
                //Write Incoming Cash Payment to PT
                totalNumberOfLineItems = 1;
                String line = ",\"" + customerCode + "\"," + invoiceNumber + ",";
                line += df.format(dateInvoiced.getTime()) + ",";
                line += ",";
                if (numberOfItems > 0) {
                    line += cashSalesDefaultAccount + ",,";
                    line += totalNumberOfLineItems + ",";
                    line += invoiceNumber + ",,,";      // Match to same invoice as debit above
                }
                else {
                    line += cashSalesDefaultAccount + ",,";
                    line += totalNumberOfLineItems + ",,,,";    // Just the dollar value of the tender
                }
                if (serialNumbers)
                    line += ",";
                line += ",";
                line += arAccountToUse + "," + 25 + ",";
                line += asDollar.format(amountOfPayments * -1) + ",";
                // Fill amount Forg
                line += ",";
                // Fill Invoice number
                line += "," + invoiceNumber;
                // Fill ForgAmount
                line += "," + asDollar.format(amountOfPayments * -1);
                line += ",False\n";
                cashSalesPT.write(line);
            }

            // Place the overpaid amount on account
            if (prityPay > 0.0001 || prityPay < -0.0001) {
                totalNumberOfLineItems = 1;
                // One credit for the overpaid amount
                creditMemo = "True";
                if (inv.isCreditMemo()){
                    creditMemo = "False";
                }
                int taxable = 25;
                String creditMemo2 = "Customer Payment";
                if (taxCode == null)
                    taxCode = "";
                if (serialNumbers){
                    if (poaUsesCreditMemo){
                        String line = "\"" + customerCode + "\",C" + invoiceNumber+ "," + creditMemo + ","
                                + df.format(dateInvoiced.getTime()) + ",";
                        line += dateDue + "," + discountDue + "," + arAccountToUse + ",,"
                                + totalNumberOfLineItems + ",,,";
                        line += "," + creditMemo2 + "," + cashSalesDefaultAccount + "," + taxable + ","
                                + asDollar.format(prityPay) + ",";
                        line += "\n";
                        invoiceSalesPT.write(line);
                        return ok;
                    }
                    String line = ",\"" + customerCode + "\"," + invoiceNumber+ "P,"
                            + df.format(dateInvoiced.getTime()) + ",";
                    line += "," + cashSalesDefaultAccount + ",," + totalNumberOfLineItems + ",,,,";
                    if (serialNumbers) line += ",";
                    line += "," + arAccountToUse + "," + 25 + ","
                            + asDollar.format(prityPay * -1) + ",";
                    // Fill amount Forg
                    line += ",";
                    // Fill Invoice number
                    line += "," + invoiceNumber + "P";
                    // Fill ForgAmount
                    line += "," + asDollar.format(prityPay * -1);
                    line += ",True\n";
                    cashSalesPT.write(line);
                }
            }

        } catch (Exception err) {
            ok = false;
            handleException(err);
        }
        return ok;
    }

    public boolean createCustomerCashSaleLines(XmlInvoice xmlInvoice, String cashAccount,FileWriter cashSalesPT,FileWriter customersPT,SalesSummary salesSummary, boolean serialNumbers, String site) {
        boolean ok = true;

        try {
            SimpleDateFormat df = new SimpleDateFormat("MM/dd/yy");
            java.text.DecimalFormat asDollar = new java.text.DecimalFormat("######0.00");
            String taxCode = null;
            int totalNumberOfLineItems = 0;                                 // Number of invoice lines
            long invoiceNumber = xmlInvoice.getInvoiceNumber();
            XmlCustomer customer = xmlInvoice.getCustomer();
            xmlInvoice.getZTill();
            long zSequence = xmlInvoice.getZSequence();
            String customerCode = customer.getCustomerId().trim();
            customerCode = translateSpecial(customerCode);

            GregorianCalendar dateInvoiced = xmlInvoice.getDateInvoiced();
            XmlTendering tendering = xmlInvoice.getTendering();
            boolean cashSale = tendering.isCashSale();
            List tenders;
            List xmlTaxes;
            List xmlLineItems;

            if (cashSale){                       //  Build a cash sale
                xmlTaxes = xmlInvoice.getTaxes();
                int numberOfTaxes = xmlTaxes.size();
                xmlLineItems = xmlInvoice.getLineItems();
                int numberOfItems = xmlLineItems.size();
                totalNumberOfLineItems = numberOfTaxes + numberOfItems;
                if (!isGoodGl(cashAccount,"Cash account for cash sale for customer " + customerCode)) {
                    ok = false;
                }
                for (int itm=0; itm< numberOfItems; itm++){
                    XmlLineItem xmlLineItem = (XmlLineItem)xmlLineItems.get(itm);
                    String item = xmlLineItem.getItem();
                    String description = xmlLineItem.getDescription();
                    String itemType = xmlLineItem.getItemType();
                    String accountNumber = xmlLineItem.getSalesAccount();
                    boolean taxable = xmlLineItem.isTaxable();
                    String serialNumber = xmlLineItem.getSerialNumber();
                    ItemNode itemNode = new ItemNode(dateInvoiced,translateSpecial(item),translateSpecial(description),xmlLineItem.getQuantity(),xmlLineItem.getLineTotal(),translateSpecial(accountNumber),taxable,translateSpecial(serialNumber),xmlLineItem.getVat1(),xmlLineItem.getVat2(),translateSpecial(itemType));
                    int taxFlag = 25;
                    if (itemNode.taxable)
                        taxFlag = 1;
                    if (taxCode == null) {
                        taxCode = xmlLineItem.getTaxCode();
                        if (!isGoodTaxCode(taxCode,"Tax Code for customer cash sale " + customerCode)) {
                            ok = false;
                        }
                    }
                    if (!isGoodGl(itemNode.salesAccount,"Sales account for item " + itemNode.code)) {
                        addGlAccount(itemNode.salesAccount,"Sales account for item " + itemNode.code,21,site);
                    }
                    if (serialNumbers) {
                        // Write serial number
                        String line = ",\"" + customerCode + "\"," + invoiceNumber + ","
                                + df.format(itemNode.date.getTime()) + ",";
                        line += "," + cashAccount + ",," + totalNumberOfLineItems + ",,";
                        line += itemNode.quantity + ",\"" + itemNode.code + "\",";
                        line += "\"" + itemNode.serialNumber + "\",\"" + itemNode.description + "\","
                            + itemNode.salesAccount + "," + taxFlag + "," + asDollar.format(itemNode.total * -1) + ",";
                        line += "," + invoiceNumber + "\n";
                        cashSalesPT.write(line);
                    }
                    else {
                        // Write item number
                        String line = ",\"" + customerCode + "\"," + invoiceNumber
                                + "," + df.format(itemNode.date.getTime()) + ",";
                        line += "," + cashAccount + ",,"
                            + totalNumberOfLineItems + ",," + itemNode.quantity + ",\"" + itemNode.code + "\",";
                        line += "\"" + itemNode.description + "\"," + itemNode.salesAccount
                            + "," + taxFlag + "," + asDollar.format(itemNode.total * -1) + ",";
                        line += "," + invoiceNumber + "\n";
                        cashSalesPT.write(line);
                    }
                }

                //  Write out each of the tax lines
                for (int tax=0; tax< numberOfTaxes; tax++){
                    XmlTax xmlTax = (XmlTax)xmlTaxes.get(tax);
                    String taxingAuthorityCode = xmlTax.getTaxingAuthorityCode();
                    String glAccount = xmlTax.getGlAccountNumber();
                    TaxNode taxNode = new TaxNode(dateInvoiced,translateSpecial(taxingAuthorityCode),xmlTax.getTax(),translateSpecial(glAccount));
                    if (!isGoodGl(taxNode.glAccount,"On sales tax code " + taxNode.code)) {
                        ok = false;
                    }
                    if (!isGoodTaxAuthCode(taxNode.code,"Tax Authority for cash sale for customer " + customerCode)) {
                        ok = false;
                    }
                    //  Write Line
                    if (serialNumbers){
                        String line = ",\"" + customerCode + "\"," + invoiceNumber + ","
                                + df.format(taxNode.date.getTime()) + ",";
                        line += "," + cashAccount + "," + taxCode + "," + totalNumberOfLineItems + ",,,"
                                + ",,," + taxNode.glAccount + ",";
                        line += "1," + asDollar.format(taxNode.total * -1) + "," + taxNode.code + "," + invoiceNumber + "\n";
                        cashSalesPT.write(line);
                    }
                    else {
                        String line = ",\"" + customerCode + "\"," + invoiceNumber + ","
                                + df.format(taxNode.date.getTime()) + ",";
                        line += "," + cashAccount + "," + taxCode + "," + totalNumberOfLineItems + ",,,,,"
                            + taxNode.glAccount + ",";
                        line += "1," + asDollar.format(taxNode.total * -1) + "," + taxNode.code + "," + invoiceNumber + "\n";
                        cashSalesPT.write(line);
                    }
                }
                //  Write out the tender information to the summary
                tenders = tendering.getTenders();
                int numberOfTenders = tenders.size();
                for (int cash=0; cash< numberOfTenders; cash++){
                    XmlTender xmlTender = (XmlTender)tenders.get(cash);
                    String tenderCode = xmlTender.getTenderCode();
                    String glAccountNumber = xmlTender.getGlAccountNumber();
                    String tenderDescription = xmlTender.getTenderDescription();
                    TenderNode tenderNode = new TenderNode(dateInvoiced,translateSpecial(tenderCode),xmlTender.getAmount(),translateSpecial(glAccountNumber),translateSpecial(tenderDescription));
                    salesSummary.addTenderNode(tenderNode);
                }
            }
        } catch (Exception err) {
            handleException(err);
        }

        return ok;
    }

    class PurchaseOrderLine{
        public String itemCode;
        public int line;
        public PurchaseOrderLine(String itemCode, int line){
            this.itemCode = itemCode;
            this.line = line;
        }
        @Override
        public boolean equals(Object object) {
            if (object.getClass() == PurchaseOrderLine.class) {
                return this.itemCode.compareToIgnoreCase(((PurchaseOrderLine)object).itemCode) == 0;
            }
            return false;
        }
    }

    //  Load the Hashtable of Customer Tax codes
    public void loadCustomerTaxCodes(String site) {
        try {
            String command = "<ACTION>EXPORT_CUSTOMER_TAXCODES</ACTION><SITE>" + site + "</SITE>";
            commandReply(command);
            //  get the file and build the hashtable
            File custCodeFile = new File(userDir + "\\tempfiles\\" + "PtCustomerTaxCodes.csv");
            FileReader custCodeFileReader = new FileReader(custCodeFile);
            BufferedReader custCodeReader = new BufferedReader(custCodeFileReader);
            //  For each line add to the Hashtable
            customerTaxCodes = new Hashtable();
            boolean done = false;
            while (!done){
                String custLine = custCodeReader.readLine();
                done = (custLine == null);
                if (!done){
                    int pos = custLine.indexOf(",");
                    if (pos > -1){
                        String customerCode = custLine.substring(0, pos);
                        if (pos < (custLine.length() + 1))
                            pos++;
                        String taxCode = custLine.substring(pos);
                        System.out.println(customerCode + "-" + taxCode);
                        if (taxCode == null || taxCode.length() == 0)
                            taxCode = "BLANK";
                        customerTaxCodes.put(customerCode, taxCode);
                    }
                }
            }
            //  Clean up
            custCodeReader.close();

        } catch (Exception err) {
            handleException(err);
        }
    }

    public String getItemAccountingRef(String itemCode, String siteId) {
        // Get accounting ref data address from database at PT
        String accountingRef = "";
        String command = "<ACTION>GET_ITEM_ACCOUNTING_REF</ACTION><ItemId>" +
                            itemCode + "</ItemId><SITE>" + siteId + "</SITE>";
        String xml = ptComBridge.commandReply(command);
        if (xml != null){
            accountingRef = Utility.getElement("GUID",xml);
        }
        return accountingRef;
    }

    public String getCustomerAccountingRef(String customerId, String siteId){
        // Get accounting ref data address from database at PT
        String accountingRef = "";
        String command = "<ACTION>GET_CUSTOMER_ACCOUNTING_REF</ACTION><CustomerId>" +
                customerId + "</CustomerId><SITE>" + siteId + "</SITE>";
        String xml = ptComBridge.commandReply(command);
        if (xml != null){
            accountingRef = Utility.getElement("GUID",xml);
        }
        return accountingRef;
    }

    public void loadTestData(String site){
        // Request export of the test data files and load them
        try {
            //  PtGlNumbers.csv
            //  PtTaxCodes.csv
            //  PtTaxAuthCodes.csv
            String command = "<ACTION>EXPORT_TESTDATA</ACTION><SITE>" + site + "</SITE>";
            commandReply(command);
            //  Load the files into the fields
            File glCodeFile = new File(userDir + "\\tempfiles\\" + "PtGlNumbers.csv");
            long glCodesLen = glCodeFile.length();
            char[] glCodeArray = new char[(int)glCodesLen];
            FileReader glCodeReader = new FileReader(glCodeFile);
            glCodeReader.read(glCodeArray,0,(int)glCodesLen);
            glCodes = new String(glCodeArray);
            glCodeReader.close();
            File taxCodeFile = new File(userDir + "\\tempfiles\\" + "PtTaxCodes.csv");
            long taxCodesLen = taxCodeFile.length();
            char[] taxCodeArray = new char[(int)taxCodesLen];
            FileReader taxCodeReader = new FileReader(taxCodeFile);
            taxCodeReader.read(taxCodeArray,0,(int)taxCodesLen);
            taxCodes = new String(taxCodeArray);
            taxCodeReader.close();
            File taxAuthCodeFile = new File(userDir + "\\tempfiles\\" + "PtTaxAuthCodes.csv");
            long taxAuthCodesLen = taxAuthCodeFile.length();
            char[] taxAuthCodeArray = new char[(int)taxAuthCodesLen];
            FileReader taxAuthCodeReader = new FileReader(taxAuthCodeFile);
            taxAuthCodeReader.read(taxAuthCodeArray,0,(int)taxAuthCodesLen);
            taxAuthorityCodes = new String(taxAuthCodeArray);
            taxAuthCodeReader.close();
            testResults = "";            //  To indicate that all is well
        } catch (Exception err) {
            handleException(err);
        }
    }
}
