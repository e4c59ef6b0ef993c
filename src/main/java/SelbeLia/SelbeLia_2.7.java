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
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class SelbeLia_2 extends ApAdapterLive_2 {
    public String customerArAccount;
    String cashSalesAccountingRef = "";
    PtComBridge ptComBridge = null;

    public void addCustomerCode(String customerCode, String site) {
	boolean addCustomerCode = true;
	if (customerCode.equals("CashSales")) {
	    getCashSalesAccountingRef(site);
	    if (!cashSalesAccountingRef.isEmpty())
		addCustomerCode = false;
	}
	if (addCustomerCode) {
	    try {
		if (customerCode.length() > 0) {
		    String path = "";
		    path = System.getProperty("user.dir");
		    path = path + "\\tempfiles\\PtNewCustomerCode.csv";
		    Writer writer = new OutputStreamWriter(new FileOutputStream(path), "ISO-8859-1");
		    String output="";
		    output = "\"" + customerCode + "\"";
		    output += "\n";
		    writer.write(output);
		    writer.close();
		}

	    } catch (Exception e) {
		handleException(e);
	    }
	    String command = "<ACTION>IMPORT_CUSTOMER_CODE</ACTION>";
	    command += "<SITE>" + site + "</SITE>";
	    String reply = commandReply(command);
	    handleResult(reply + " customer code: " + customerCode);
	    if (customerCode.equals("CashSales"))
		getCashSalesAccountingRef(site);
	}
    }

    public void getCashSalesAccountingRef(String site) {
	String command = "<ACTION>GET_CASHSALES_CUSTOMER</ACTION>";
	command += "<SITE>" + site + "</SITE>";
	String xml = ptComBridge.commandReply(command);
	if (xml != null)
	    cashSalesAccountingRef = Utility.getElement("GUID", xml);
	System.out.println("cashSalesAccountingRef=" + cashSalesAccountingRef);
    }

    public void addGlAccount(String glCode, String description, int type, String site) {
	addGlCode(glCode, type, site);
    }

    public void addGlCode(String glCode, int type, String site) {
	try {
	    if (glCode.length() > 0) {
		String filePath = userDir + "\\tempfiles\\PtNewGlAccounts.csv";
		Writer writer;
		writer = new OutputStreamWriter(new FileOutputStream(filePath), "ISO-8859-1");
		String output = "\"" + glCode + "\",";
		output = output + type;
		output += "\n";
		writer.write(output);
		writer.flush();
		writer.close();
	    }
	} catch (Exception e) {
	    handleException(e);
	}
	String command = "<ACTION>IMPORT_GL_ACCOUNTS</ACTION>";
	command += "<SITE>" + site + "</SITE>";
	String result = commandReply(command);
	if (!result.equals("Add new GL account"))
	    addToText("GL Code " + glCode + " not added!");
    }

    public boolean createMissingCustomerLines(String customerCode, FileWriter customersPT) {
	boolean result = true;
	if (customerArAccount.length() == 0) {
	    customerArAccount = getArAccount();
	    if (customerArAccount.length() == 0) {
		result = false;
		return result;
	    }
	}
	try {
	    String posTaxCode = "";
	    String taxCode = "\"" + fixString(posTaxCode) + "\"";
	    if (posTaxCode.compareToIgnoreCase("Exempt") == 0)
		taxCode = "";
	    if (customerCode.length() > 0) {
		String output = "";
		output = "\"" + customerCode + "\",\"Missing customer added by POS\",\"\",";
		output = output + "\"\",\"\",\"\",";
		output = output + "\"\",\"\",\"\",";
		output = output + "\"\",\"\",\"\",,";
		output = output + "";
		output = output + "\n";
		customersPT.write(output);
	    }
	} catch (Exception e) {
	    handleException(e);
	    result = false;
	}
	return result;
    }
    
    public boolean createCashCustomerInvoiceLines(
	    String till, long sequence, int count, 
	    Writer invoiceSalesPT, Writer customersPT, Writer cashSalesPT, 
	    SalesSummary summary,
	    boolean useSerialNumbers, String cashAccount, String site, XmlResponse response) {

	boolean result = true;
	try {
	    SimpleDateFormat format = new SimpleDateFormat("MM/dd/yy");
	    DecimalFormat decimal = new DecimalFormat("######0.00");

	    Date now = new java.util.Date();
	    String taxCode = null;
	    String reference = till + sequence + "-" + count;
	    String customerCode = "CashSales";
	    GregorianCalendar date = new GregorianCalendar();

	    GregorianCalendar dateDue = date;
	    GregorianCalendar discountDue = date;
	    String dateDueString = "";
	    if (dateDue != null)
		dateDueString = format.format(dateDue.getTime());
	    String discountDueString = "";
	    if (discountDue != null)
		discountDueString = format.format(discountDue.getTime());

	    boolean isCash = true;
	    String creditMemo = "False";

	    int taxLen = summary.taxes.size();
	    int itemsLen = summary.items.size();
	    int distributions = taxLen + itemsLen;
	    String arAccount = "";
	    double paymentAmount = 0.0;

	    int tenderLen = summary.tender.size();
	    arAccount = getArAccount();

	    for (int i = 0; i < tenderLen; i++) {
		TenderNode tenderNode = (TenderNode) summary.tender.get(i);
		paymentAmount += tenderNode.total;

		if (isGoodGl(tenderNode.glAccount, "Tendering GL number for " + tenderNode.code) == false)
		    addGlAccount(tenderNode.glAccount, tenderNode.description, 4, site);
		now = tenderNode.date.getTime();
	    }
	    for (int i = 0; i < taxLen; i++) {
		if (taxCode == null)
		    taxCode = summary.taxCode;

		TaxNode taxNode = (TaxNode) summary.taxes.get(i);

		if (!isGoodGl(taxNode.glAccount, "Tax Authority " + taxNode.code, response))
		    return false;
		if (!isGoodTaxAuthCode(taxNode.code, "Tax Authority for invoice for customer " + customerCode, response))
		    result = false;

		if (useSerialNumbers) {
		    String output = "\"" + customerCode + "\"," + reference + "," + creditMemo + "," + format.format(taxNode.date.getTime()) + ",";
		    output = output + dateDueString + "," + discountDueString + "," + arAccount + "," + taxCode + "," + distributions + ",,,,," + taxNode.glAccount + ",";
		    output = output + "0," + decimal.format(taxNode.total * -1) + ","
			    + taxNode.code + ",,,\n";
		    invoiceSalesPT.write(output);
		} else {
		    String output = "\"" + customerCode + "\"," + reference + "," + creditMemo + "," + format.format(taxNode.date.getTime()) + ",";
		    output = output + dateDueString + "," + discountDueString + "," + arAccount + "," + taxCode + ","
			    + distributions + ",,,," + taxNode.glAccount + ",";
		    output = output + "0," + decimal.format(taxNode.total * -1) + ","
			    + taxNode.code + ",,,\n";
		    invoiceSalesPT.write(output);
		}
	    }
	    for (int i = 0; i < itemsLen; i++) {
		ItemNode itemNode = (ItemNode) summary.items.get(i);

		int tax = 25; // non taxable
		if (itemNode.taxable)
		    tax = 1;

		if (taxCode == null)
		    taxCode = summary.taxCode;

		if (!isGoodTaxCode(taxCode, "Tax Code for invoice for customer " + customerCode, response))
		    result = false;

		if (isGoodGl(itemNode.salesAccount, "Sales account for item " + itemNode.code) == false)
		    addGlAccount(itemNode.salesAccount, "Sales account for item " + itemNode.code, 21, site);

		if (useSerialNumbers) {
		    String output = "\"" + customerCode + "\"," + reference + "," + creditMemo + "," + format.format(itemNode.date.getTime()) + ",";
		    output = output + dateDueString + "," + discountDueString + "," + arAccount + "," + taxCode + "," + distributions + ","	+ itemNode.quantity + ",\"" + itemNode.code + "\",";
		    output = output + "\"" + itemNode.serialNumber + "\",\"" + itemNode.description + "\"," + itemNode.salesAccount + "," + tax + "," + decimal.format(itemNode.total * -1) + ",";
		    output = output + "\n";
		    invoiceSalesPT.write(output);
		} else {
		    String output = "\"" + customerCode + "\"," + reference + "," + creditMemo + "," + format.format(itemNode.date.getTime()) + ",";
		    output = output + dateDueString + "," + discountDueString + "," + arAccount + "," + taxCode + "," + distributions + "," + itemNode.quantity + ",\"" + itemNode.code + "\",";
		    output = output + "\"" + itemNode.description + "\"," + itemNode.salesAccount + "," + tax + "," + decimal.format(itemNode.total * -1) + ",";
		    output = output + "\n";
		    invoiceSalesPT.write(output);
		}
	    }

	    // write cash invoice
	    if (paymentAmount > 0.0001d || paymentAmount < -0.0001d) {
		distributions = 1;
		String invoiceNumber = reference;
		String output = ",\"" + customerCode + "\"," + invoiceNumber + "," + format.format(now.getTime()) + ",,";
		output = output + cashAccount + ",," + distributions + "," + reference + ",,,";
		if (useSerialNumbers)
		    output = output + ",";
		output = output + "," + arAccount + ",25," + decimal.format(paymentAmount * -1) + ",";
		output = output + "," + invoiceNumber;
		output = output + "," + decimal.format(paymentAmount * -1);
		output = output + ",False\n";
		cashSalesPT.write(output);
	    }
	} catch (Exception e) {
	    handleException(e);
	}
	return result;
    }

    public boolean createCustomerInvoiceLinesWithPayment(
	    XmlInvoice head, 
	    FileWriter invoiceSalesPT, FileWriter customersPT, FileWriter cashSalesPT,  
	    SalesSummary summary, boolean useSerialNumbers, 
	    String cashAccount, 
	    String site) {

	boolean result = true;
	try {
	    SimpleDateFormat format = new SimpleDateFormat("MM/dd/yy");
	    DecimalFormat decimal = new DecimalFormat("######0.00");

	    String till = "";
	    String taxCode = null;

	    till = head.getZTill();
	    long sequence = head.getZSequence();
	    XmlCustomer customer = head.getCustomer();
	    long invoiceNumber = head.getInvoiceNumber();
	    String customerCode = translateSpecial(customer.getCustomerId().trim());

	    GregorianCalendar date = head.getDateInvoiced();
	    Timestamp dateDue = head.getDateDue();
	    Timestamp discountDue = head.getDiscountDue();
	    String dateDueString = "";
	    if (dateDue != null)
		dateDueString = format.format(dateDue.getTime());
	    String discountDueString = "";
	    if (discountDue != null)
		discountDueString = format.format(discountDue.getTime());

	    XmlTendering tendering = head.getTendering();
	    boolean isCash = tendering.isCashSale();
	    String creditMemo = "False";
	    if (head.isCreditMemo())
		creditMemo = "True";

	    List taxesList = head.getTaxes();
	    int taxLen = taxesList.size();

	    List lineItemList = head.getLineItems();
	    int itemsLen = lineItemList.size();
	    int distributions = taxLen + itemsLen;
	    String arAccount = "";
	    double paymentAmount = 0.0;

	    List tenderList = tendering.getTenders();
	    int tenderLen = tenderList.size();
	    for (int i = 0; i < tenderLen; i++) {
		XmlTender tender = (XmlTender) tenderList.get(i);
		if (arAccount.length() == 0 && tender.isAccountsReceivable())
		    arAccount = tender.getGlAccountNumber();
	    }
	    if (arAccount.length() == 0)
		arAccount = getArAccount();
	    
	    if (isGoodGl(arAccount, "Ar account on invoice for customer " + customerCode) == false)
		addGlAccount(arAccount, "Accounts Receivable", 1, site);

	    for (int i = 0; i < tenderLen; i++) {
		XmlTender tender = (XmlTender) tenderList.get(i);
		if (tender.isAccountsReceivable() == false) {
		    paymentAmount += tender.getAmount();

		    TenderNode tenderNode = new TenderNode(date, tender.getTenderCode(), tender.getAmount(), tender.getGlAccountNumber(), tender.getTenderDescription());

		    if (isGoodGl(tender.getGlAccountNumber(), "Tendering GL number for " + tenderNode.code) == false)
			addGlAccount(tender.getGlAccountNumber(), tenderNode.description, 4, site);

		    summary.addTenderNode(tenderNode);
		}
	    }
	    for (int i = 0; i < itemsLen; i++) {
		XmlLineItem lineItem = (XmlLineItem) lineItemList.get(i);

		ItemNode itemNode = new ItemNode(date,
			translateSpecial(lineItem.getItem()), 
			translateSpecial(lineItem.getDescription()), 
			lineItem.getQuantity(), 
			lineItem.getLineTotal(), 
			translateSpecial(lineItem.getSalesAccount()), 
			lineItem.isTaxable(), 
			translateSpecial(lineItem.getSerialNumber()),
			lineItem.getVat1(),
			lineItem.getVat2(),
			translateSpecial(lineItem.getItemType()));

		int tax = 25; // non taxable
		if (itemNode.taxable)
		    tax = 1;

		if (taxCode == null)
		    taxCode = lineItem.getTaxCode();

		if (!isGoodTaxCode(taxCode, "Tax Code for invoice for customer " + customerCode))
		    result = false;
		if (isGoodGl(itemNode.salesAccount, "Sales account for item " + itemNode.code) == false)
		    addGlAccount(itemNode.salesAccount, "Sales account for item " + itemNode.code, 21, site);

		if (useSerialNumbers) {
		    String output = "\"" + customerCode + "\"," + invoiceNumber + "," + format.format(itemNode.date.getTime()) + ",";
		    output = output + dateDueString + "," + discountDueString + "," + arAccount + ",," + distributions + "," + itemNode.quantity + ",\"" + itemNode.code + "\",";
		    output = output + "\"" + itemNode.serialNumber + "\",\"" + itemNode.description + "\"," + itemNode.salesAccount + "," + tax + "," + decimal.format(itemNode.total * -1) + ",," + creditMemo;
		    output = output + "\n";
		    invoiceSalesPT.write(output);
		} else {
		    String output = "\"" + customerCode + "\"," + invoiceNumber + "," + format.format(itemNode.date.getTime()) + ",";
		    output = output + dateDueString + "," + discountDueString + "," + arAccount + ",," + distributions + "," + itemNode.quantity + ",\"" + itemNode.code + "\",";
		    output = output + "\"" + itemNode.description + "\"," + itemNode.salesAccount + "," + tax + "," + decimal.format(itemNode.total * -1) + ",," + creditMemo;
		    output = output + "\n";
		    invoiceSalesPT.write(output);
		}
	    }

	    for (int i = 0; i < taxLen; i++) {
		XmlTax tax = (XmlTax) taxesList.get(i);
		TaxNode taxNode = new TaxNode(date, tax.getTaxingAuthorityCode(), tax.getTax(), tax.getGlAccountNumber());

		if (!isGoodGl(tax.getGlAccountNumber(), "Tax Authority " + taxNode.code))
		    return false;
		if (!isGoodTaxAuthCode(taxNode.code, "Tax Authority for invoice for customer " + customerCode))
		    result = false;

		if (useSerialNumbers) {
		    String output = "\"" + customerCode + "\"," + invoiceNumber + "," + format.format(taxNode.date.getTime()) + ",";
		    output = output + dateDueString + "," + discountDueString + "," + arAccount + "," + taxCode + "," + distributions + ",,,,," + taxNode.glAccount + ",";
		    output = output + "1," + decimal.format(taxNode.total * -1) + "," + taxNode.code + "," + creditMemo + "\n";
		    invoiceSalesPT.write(output);
		} else {
		    String output = "\"" + customerCode + "\"," + invoiceNumber + "," + format.format(taxNode.date.getTime()) + ",";
		    output = output + dateDueString + "," + discountDueString + "," + arAccount + "," + taxCode + "," + distributions + ",,,," + taxNode.glAccount + ",";
		    output = output + "1," + decimal.format(taxNode.total * -1) + "," + taxNode.code + "," + creditMemo + "\n";
		    invoiceSalesPT.write(output);
		}
	    }

	    // write cash invoice
	    if (paymentAmount > 0.0001d || paymentAmount < -0.0001d) {
		distributions = 1;
		String output = ",\"" + customerCode + "\"," + invoiceNumber + "," + format.format(date.getTime()) + ",,";
		output = output + cashAccount + ",," + distributions + "," + invoiceNumber + ",,,";
		if (useSerialNumbers)
		    output = output + ",";
		output = output + "," + arAccount + ",25," + decimal.format(paymentAmount * -1) + ",";
		output = output + "," + invoiceNumber;
		output = output + "," + decimal.format(paymentAmount * -1);
		output = output + ",True\n";
		cashSalesPT.write(output);
	    }
	} catch (Exception e) {
	    handleException(e);
	}
	return result;
    }
}
