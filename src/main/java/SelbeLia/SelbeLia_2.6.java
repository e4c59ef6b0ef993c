package SelbeLia;

import AccuServerBase.Utility;

import ApAdapterLive.ApAdapterLive_2;
import ApAdapterLive.ItemNode;
import ApAdapterLive.SalesSummary;
import ApAdapterLive.TenderNode;
import IntegratorDataObjects.XmlCustomer;
import IntegratorDataObjects.XmlInvoice;
import IntegratorDataObjects.XmlInvoices;
import IntegratorDataObjects.XmlResponse;
import IntegratorDataObjects.XmlSales;
import IntegratorDataObjects.XmlTendering;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

public class SelbeLia_2 extends ApAdapterLive_2 {

    public ArrayList csvList = new ArrayList();
    
    Hashtable customerTaxCodes = null;
    
    public boolean importSales(String datapath, boolean hasSerialNumbers, String site, String xml, XmlResponse response) {
        boolean result = true;
        String userDir = System.getProperty("user.dir") + "\\tempfiles";
        File salesFileXML = new File(userDir + datapath);
        XmlSales sales = null;
        boolean summarizeAllCashSales = false;
        boolean summarizeAllCashSalesExcludeCustomers = false;
        boolean logged = false;
        try {
            summarizeAllCashSales = Utility.getBooleanElement("SummarizeAllCashSales", xml);
            summarizeAllCashSalesExcludeCustomers = Utility.getBooleanElement("SummarizeAllCashSalesExcludeCustomers", xml);
            boolean neverSummarize = Utility.getBooleanElement("NeverSummarizeCashSales", xml);
            addCustomerCode("CashSales", site);
            loadTestData(site);
            loadCustomerTaxCodes(site);
            sales = new XmlSales(xml);
            XmlInvoices invoices = sales.getInvoices();
            String taxCode = sales.getTaxCode();
            String glDepartment = invoices.getGlDepartment();
            String cashAccount = invoices.getCashAccount();
            addGlCode(cashAccount, 0, site);
            List invoicesList = invoices.getInvoices();
            int len = invoicesList.size();
            String till = "";
            int sequence = 0;
            long invoiceNumber = 0;
            String invoiceSalesPath;
            String cashJournalPath;
            String cashSalesPath;
            String customersPath;
            String newItemsPath;
            cashSalesPath = userDir + "\\PTCashSales.csv";
			Writer cashSalesPT = new OutputStreamWriter(new FileOutputStream(cashSalesPath), "ISO-8859-1");
			cashJournalPath = userDir + "\\PTCashJournal.csv";
			Writer cashJournalPT = new OutputStreamWriter(new FileOutputStream(cashJournalPath), "ISO-8859-1");
			invoiceSalesPath = userDir + "\\PTInvoiceSales.csv";
			Writer invoiceSalesPT = new OutputStreamWriter(new FileOutputStream(invoiceSalesPath), "ISO-8859-1");
			Writer singleInvoiceSalesPT;
			csvList = new ArrayList();
			csvList.add(invoiceSalesPath);

			customersPath = userDir + "\\PTNewCustomers.csv";
			Writer customersPT = new OutputStreamWriter(new FileOutputStream(customersPath), "ISO-8859-1");
			newItemsPath = userDir + "\\PtNewItems.xml";
			File tempFile = new File(newItemsPath);
			if (tempFile.exists()) {
				tempFile.delete();
			}
			Writer itemsPt = new OutputStreamWriter(new FileOutputStream(newItemsPath), "UTF-8");
			itemsPt.write("<PAW_Items xmlns:paw=\"urn:schemas-peachtree-com/paw8.02-datatypes\" xmlns:xsi=\"http://www.w3.org/2000/10/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2000/10/XMLSchema-datatypes\">\r\n");

			ArrayList summaryList = new ArrayList();
			SalesSummary summary = new SalesSummary();
			SalesSummary invoicesSummary = new SalesSummary();


			int MAX_ITEMS = 400;
			if (debug) MAX_ITEMS = 3;
			for (int invoiceCount = 0; invoiceCount < len; invoiceCount++) {
				XmlInvoice head = (XmlInvoice) invoicesList.get(invoiceCount);
				addNewItems(head, itemsPt, site);
				XmlTendering tendering = head.getTendering();
				XmlCustomer customer = head.getCustomer();
				invoiceNumber = head.getInvoiceNumber();
				setStatus("working on "+invoiceNumber+" ...");

				till = head.getZTill();
				sequence = head.getZSequence();
				String customerAccountingRef = "";
				if (customer != null) customerAccountingRef = customer.getAccountingRef();
				if (!logged) {
					handleResult("preparing to import till " + till + " sequence " + sequence);
					logged = true;
				}


				boolean isCash = tendering.isCashSale();
				if (isCash) {
					if (!neverSummarize && (!summarizeAllCashSalesExcludeCustomers || customer == null)) {
						if (customer != null && !summarizeAllCashSales) {
							if (customer != null && customerAccountingRef.isEmpty()) {
								createNewCustomerLines(customer, customersPT);
							}
							invoiceSalesPath = userDir + "\\PTInvoiceSales" + invoiceNumber + ".csv";
							singleInvoiceSalesPT = new OutputStreamWriter(new FileOutputStream(invoiceSalesPath), "ISO-8859-1");
							csvList.add(invoiceSalesPath);


							if (!createCustomerInvoiceLines(head, singleInvoiceSalesPT, customersPT, cashSalesPT, invoicesSummary, hasSerialNumbers, cashAccount, glDepartment, taxCode, site, response)) {
								result = false;
							}
							singleInvoiceSalesPT.close();
						} else {
							if (summary.getIncludedItemCount(head) > MAX_ITEMS) {
								summaryList.add(summary);
								summary = new SalesSummary();
							}

							summary.add(head, glDepartment);
						}
					} else {
						if (customer != null && customerAccountingRef.isEmpty()) {
							createNewCustomerLines(customer, customersPT);
						}
						invoiceSalesPath = userDir + "\\PTInvoiceSales" + invoiceNumber + ".csv";
						singleInvoiceSalesPT = new OutputStreamWriter(new FileOutputStream(invoiceSalesPath), "ISO-8859-1");
						csvList.add(invoiceSalesPath);

						if (!createCustomerInvoiceLines(head, singleInvoiceSalesPT, customersPT, cashSalesPT, invoicesSummary, hasSerialNumbers, cashAccount, glDepartment, taxCode, site, response)) {
							result = false;
						}
						singleInvoiceSalesPT.close();
					}
				} else {
					if (customer != null && customerAccountingRef.isEmpty()) {
						createNewCustomerLines(customer, customersPT);
					}
					invoiceSalesPath = userDir + "\\PTInvoiceSales" + invoiceNumber + ".csv";
					singleInvoiceSalesPT = new OutputStreamWriter(new FileOutputStream(invoiceSalesPath), "ISO-8859-1");
					csvList.add(invoiceSalesPath);

					if (!createCustomerInvoiceLines(head, singleInvoiceSalesPT, customersPT, cashSalesPT, invoicesSummary, hasSerialNumbers, cashAccount, glDepartment, taxCode, site, response)) {
						result = false;
					}

					singleInvoiceSalesPT.close();
				}
			}
			
			itemsPt.write("</PAW_Items>");
			
			Hashtable journalTendersTable = new Hashtable();

			summaryList.add(summary);
			int summaryLen = summaryList.size();
			SimpleDateFormat format = new SimpleDateFormat("MM/dd/yy");
			DecimalFormat decimal = new DecimalFormat("######0.00");
			for (int s = 0; s < summaryLen; s++) {
				summary = (SalesSummary) summaryList.get(s);
				summary.removeZeroItems();
				summary.fixZeroQuantityItems();
				summary.removeZeroTaxes();
				int itemsLen = summary.getItemCount();
				int taxesLen = summary.getTaxesCount();
				int distributions = itemsLen + taxesLen;
				if (!isGoodGl(cashAccount, "Cash account for summarized cash sales.")) return false;
				if (summary.taxCode == null || summary.taxCode.isEmpty()) summary.taxCode = taxCode;
				if (taxesLen > 0 && !isGoodTaxCode(summary.taxCode, "Tax Code for summarized cash sales.", response)) {
					result = false;
				}
				Date now = new Date();
				if (itemsLen > 0) {
					ItemNode itemNode = (ItemNode) summary.items.get(0);
					now = itemNode.date.getTime();
				}
				if (distributions > 0 && !createCashCustomerInvoiceLines(till, sequence, s, invoiceSalesPT, customersPT, cashSalesPT, summary, hasSerialNumbers, cashAccount, site, response)) {
					result = false;
				}
				int tenderLen = summary.getTenderCount();
				for (int i = 0; i < tenderLen; i++) {
					TenderNode tenderNode = (TenderNode) summary.tender.get(i);
					summarizeTenderByCode(journalTendersTable, tenderNode);
				}
			}
			int tenderLen = invoicesSummary.getTenderCount();
			for (int i = 0; i < tenderLen; i++) {
				TenderNode tenderNode = (TenderNode) invoicesSummary.tender.get(i);
				summarizeTenderByCode(journalTendersTable, tenderNode);
			}

			ArrayList journalTendersSummary = new ArrayList(journalTendersTable.values());
			int tenderLen2 = journalTendersSummary.size();
			for (int i = 0; i < tenderLen2; i++) {
				TenderNode tenderNode = (TenderNode) journalTendersSummary.get(i);
				if (!isGoodGl(tenderNode.glAccount, "Tender gl account for " + tenderNode.code)) {
					addGlAccount(tenderNode.glAccount, tenderNode.description, 4, site);
				}				
				if (!isGoodGl(cashAccount, "Cash account for summarized invoice tendering.")) return false;

				if (cashAccount.compareToIgnoreCase(tenderNode.glAccount) != 0) {
					String output = "";
					output = format.format(tenderNode.date.getTime()) + "," + till + sequence + "," + 2 + "," + tenderNode.glAccount + "," + tenderNode.description + "," + decimal.format(tenderNode.total) + "\n";
					cashJournalPT.write(output);
					output = format.format(tenderNode.date.getTime()) + "," + till + sequence + "," + 2 + "," + cashAccount + "," + tenderNode.description + "," + decimal.format(tenderNode.total * -1) + "\n";
					cashJournalPT.write(output);
				}
			}


			invoiceSalesPT.close();
			itemsPt.close();
			customersPT.close();
			cashSalesPT.close();
			cashJournalPT.close();
			salesFileXML.delete();
		} catch (IOException e) {
			addToText(e.getMessage());
			e.printStackTrace();

			result = false;
		}catch (Exception e) {
			handleException(e);
			result = false;
		}
		return result;
	}

	public void summarizeTenderByCode(Hashtable table, TenderNode tender) {
		TenderNode tenderSummaryByCode = (TenderNode) table.get(tender.code);
		if (tenderSummaryByCode == null) {
			tenderSummaryByCode = tender;
		} else {
			tenderSummaryByCode.total += tender.total;
		}
		table.put(tender.code, tenderSummaryByCode);
	}
        
    public boolean isGoodGl(String glCode, String description) {
        return isGoodGl(glCode, description, null);
    }
	public boolean isGoodGl(String glCode, String description, XmlResponse response) {
		boolean good = true;
		if (glCodes.length() == 0 || glCode.isEmpty()) {
			return good;
		}
		good = false;
		int loc = 0;
		int end = 0;
		while (good == false && end > -1) {
			loc = glCodes.indexOf(glCode + "\r\n", end);
			good = loc >= 0;
			end = loc + glCode.length();
			if (loc < 0) {
				end = -1;
				break;
			}
			if (glCodes.length() > end && Character.isLetterOrDigit(glCodes.charAt(end)))good = false;
			if (loc > 0 && Character.isLetterOrDigit(glCodes.charAt(loc - 1)))good = false;
		}
		if (glCode.length() == 0) good = false;
		if (!good) {
			testResults += "GL code " + glCode + " | " + description + " not found \r\n";
			glCodes += glCode + "\r\n";
		}
				
		if (glCode == null || glCode.length() == 0) {
			good = false;
			testResults += "Blank GL code " + description + "\r\n";
			if (response != null) response.message += "Blank GL code "+description+" <br>\r\n";
		}
		if (!good && response != null) {
			response.message += "GL code " + glCode + " " + description + " not found <br>\r\n";
                        if (description.toLowerCase().contains("tax authority")) {
                            response.status = "PT_GL_ERROR";
                        }
		}
                
		return good;
	}
  
	public boolean isGoodGl2(String glCode, String description) {
		boolean good = true;
		int loc = glCodes.indexOf(glCode);
		good = loc >= 0;
		int end = loc + glCode.length();
		if (glCodes.length() > end && Character.isLetterOrDigit(glCodes.charAt(end)))good = false;
		if (loc > 0 && Character.isLetterOrDigit(glCodes.charAt(loc - 1)))good = false;
		if (!good) {
			testResults += "Gl code " + glCode + " not found: " + description + "\r\n";
			glCodes += glCode + "\r\n";
		}
				
		if (glCode == null || glCode.length() == 0) {
			good = false;
			testResults += "Blank GL code " + description + "\r\n";
		}
		return good;
	}
 
    public boolean isGoodTaxCode(String taxCode, String description) {
        return isGoodTaxCode(taxCode, description, null);
    }
	public boolean isGoodTaxCode(String taxCode, String description, XmlResponse response) {
		boolean firstPass = true;
		boolean good = true;
		if (pretest) {
			if (taxCode.length() == 0) return true;
			good = false;
			int loc = 0;
			int end = 0;
			while (good == false && end > -1) {
				loc = taxCodes.indexOf(taxCode + "\r\n", end);
				good = loc >= 0;
				end = loc + taxCode.length();
				if (loc < 0) {
					end = -1;
					break;
				}
				if (taxCodes.length() > end && Character.isLetterOrDigit(taxCodes.charAt(end)))good = false;
				if (loc > 0 && Character.isLetterOrDigit(taxCodes.charAt(loc - 1)))good = false;
			}
			if (taxCode.length() == 0) good = false;
			
			if (!good) {
				testResults += "Tax code " + taxCode + " not found \r\n";
				taxCodes += taxCode + "\r\n";
			}
					
			if (taxCode == null || taxCode.length() == 0) {
				good = false;
				testResults += "Blank tax code " + description + "\r\n";
			}
			// retry once with the code in quotes; an already quoted code is not wrapped again
			if (!good && firstPass && !taxCode.startsWith("\"")) {
				firstPass = false;
				boolean thisGood = isGoodTaxCode('"' + taxCode + '"', description);
				good = thisGood;
			}
			if (!good && response != null) {
				response.status = "PT_TAX_ERROR";
			   
				if  (taxCode != null && !taxCode.trim().isEmpty()) {
					response.message += "Tax Authority code " + taxCode + " not found <br>\r\n";
				} else {
					response.message += "Blank Tax code " + description + " <br>\r\n";
				}
			}
			return good;
		}
		return good;
	}

    public boolean isGoodTaxAuthCode(String taxCode, String description) {
        return isGoodTaxAuthCode(taxCode, description, null);
    }
	public boolean isGoodTaxAuthCode(String taxCode, String description, XmlResponse response) {
		boolean good = true;
		boolean firstPass = true;
		if (pretest) {
			good = false;
			int loc = 0;
			int end = 0;
			while (good == false && end > -1) {
				loc = taxAuthorityCodes.indexOf(taxCode + "\r\n", end);
				good = loc >= 0;
				end = loc + taxCode.length();
				if (loc < 0) {
					end = -1;
					break;
				}
				if (taxAuthorityCodes.length() > end && Character.isLetterOrDigit(taxAuthorityCodes.charAt(end)))good = false;
				if (loc > 0 && Character.isLetterOrDigit(taxAuthorityCodes.charAt(loc - 1)))good = false;
			}
			if (taxCode.length() == 0) good = false;
			
			if (!good) {
				testResults += "Tax Authority code " + taxCode + " not found \r\n";
				taxAuthorityCodes += taxCode + "\r\n";
			}
					
			if (taxCode == null || taxCode.length() == 0) {
				good = false;
				testResults += "Blank Tax code " + description + "\r\n";
			}
			if (!good && firstPass) {
				firstPass = false;
				boolean thisGood = isGoodTaxAuthCode2('"' + taxCode + '"', description);
				good = thisGood;
			}
			if (!good && response != null) {
				response.status = "PT_TAX_ERROR";
                                
				if  (taxCode != null && !taxCode.trim().isEmpty()) {
					response.message += "Tax Authority code " + taxCode + " not found <br>\r\n";
				} else {
					response.message += "Blank Tax code " + description + " <br>\r\n";
				}
			}			
			return good;
		}
		return good;
	}

	public boolean isGoodTaxAuthCode2(String taxCode, String description) {
		boolean good = true;
		if (pretest) {
			int loc = taxAuthorityCodes.indexOf(taxCode);
			good = loc >= 0;
			int end = loc + taxCode.length();
			if (taxAuthorityCodes.length() > end && Character.isLetterOrDigit(taxAuthorityCodes.charAt(end)))good = false;
			if (loc > 0 && Character.isLetterOrDigit(taxAuthorityCodes.charAt(loc - 1)))good = false;
			if (!good) {
				testResults += "Tax Authority Code " + taxCode + " not found: " + description + "\r\n";
				taxAuthorityCodes += taxCode + "\r\n";
			}
					
			if (taxCode == null || taxCode.length() == 0) {
				good = false;
				testResults += "Blank tax authority code " + description + "\r\n";
			}
		}
		return good;
	}
    
    public void createNewCustomerLines(XmlCustomer customer, Writer customersPT) {
        DecimalFormat decimal = new DecimalFormat("######0.00");
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yy");
        try {
            String customerCode = fixString(customer.getCustomerId().trim());
            String posTaxCode = customer.getCustomerTaxCode().trim();
            String taxCode = (String) customerTaxCodes.get(customerCode);
            if (taxCode == null || taxCode.length() == 0) taxCode = "\"" + fixString(posTaxCode) + "\"";
            if (taxCode.compareToIgnoreCase("BLANK") == 0) taxCode = "";
            if (posTaxCode.compareToIgnoreCase("Exempt") == 0) taxCode = "";
            if (customerCode.length() > 0) {
                Date now = new Date();
                String customerName = customer.getCustomerName().trim();
                if (customerName.length() == 0) customerName = customer.getCustomerCompanyName().trim();
                String output = "";
                output = "\"" + translateSpecial(customerCode) + "\",\"" + translateSpecial(fixString(customerName)) + "\",\"" + translateSpecial(fixString(customer.getCustomerContact().trim())) + "\",";
                output += "\"" + translateSpecial(fixString(customer.getCustomerAddress1().trim())) + "\",\"" + translateSpecial(fixString(customer.getCustomerAddress2().trim())) + "\",\"" + translateSpecial(fixString(customer.getCustomerCity().trim())) + "\",";
                output += "\"" + translateSpecial(fixString(customer.getCustomerState().trim())) + "\",\"" + translateSpecial(fixString(customer.getCustomerZip().trim())) + "\",";
                output += taxCode.trim() + ",";
                output += "\"" + translateSpecial(fixString(customer.getCustomerType().trim())) + "\",";
                output += "\"" + translateSpecial(fixString(customer.getCustomerPhone().trim())) + "\",\"" + translateSpecial(fixString(customer.getCustomerFax().trim())) + "\",\"" + translateSpecial(fixString(customer.getCustomerEmail().trim())) + "\"," + (customer.getCustomerPriceLevel() - 1) + ",";
                output += decimal.format(customer.getCustomerCreditLimit()) + ",\"" + format.format(now) + "\"";
                output += "\n";
                customersPT.write(output);
            }
        } catch (Exception e) {
            handleException(e);
        }
    }
}
