package SelbeLia;

import ApAdapterLive.ApAdapterLive_2;
import IntegratorDataObjects.XmlInventoryAdjustment;
import IntegratorDataObjects.XmlInventoryAdjustments;
import IntegratorDataObjects.XmlInventoryReceipts;
import IntegratorDataObjects.XmlInvoice;
import IntegratorDataObjects.XmlInvoices;
import IntegratorDataObjects.XmlLineItem;
import IntegratorDataObjects.XmlReceiptItem;
import IntegratorDataObjects.XmlReceiptList;
import IntegratorDataObjects.XmlSales;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

public class SelbeLia_2 extends ApAdapterLive_2 {
	public Configuration config = null;

	class PurchaseOrder {
		String poNumber;
		ArrayList lines = null;

		public PurchaseOrder(String poNumber) {
			this.poNumber = poNumber;
			lines = new ArrayList();
		}

		public void addLine(String itemCode, int line) {
			lines.add(new PurchaseOrderLine(itemCode, line));
		}

		public int getLineNumber(String itemCode) {
			int result = -1;
			result = lines.indexOf(new PurchaseOrderLine(itemCode, 1));
			if (result > -1) {
				PurchaseOrderLine thisLine = (PurchaseOrderLine) lines.get(result);
				if (thisLine != null)
					result = thisLine.line;
			}
			return result;

		}
	

		@Override
		public boolean equals(Object source) {
			if (source.getClass() == PurchaseOrder.class) {
				return (poNumber.compareToIgnoreCase(((PurchaseOrder) source).poNumber) == 0);
			} else {
				return false;
			}

		}
	}

	public void importInventoryReceipts(String datapath, String site, String xml)
	{
		String userDir = System.getProperty("user.dir");

		XmlInventoryReceipts inventoryReceipts = null;
		SimpleDateFormat format = new SimpleDateFormat("MM-dd-yy");
		SimpleDateFormat yyyyMMdd = new SimpleDateFormat("yyyyMMdd");
		DecimalFormat decimal = new DecimalFormat("######0.00");
		DecimalFormat decimalQuantity = new DecimalFormat("######0.0000");
		DecimalFormat zeroDecimal = new DecimalFormat("000");

		String headOutput = "<PAW_Purchases xmlns:paw=\"urn:schemas-peachtree-com/paw8.02-datatypes\" xmlns:xsi=\"http://www.w3.org/2000/10/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2000/10/XMLSchema-datatypes\">\r\n";
		String output = "";
		int distributions = 0;

		boolean logged = false;
		try {
			inventoryReceipts = new XmlInventoryReceipts(xml);
			String glClass = inventoryReceipts.getGlClass();
			ArrayList<XmlReceiptList> receiptsList = inventoryReceipts.getReceipts();
			final int len = receiptsList.size();
			GregorianCalendar date = inventoryReceipts.getDate();
			String receiptsPath = userDir + "\\tempfiles\\PtItemReceipts.xml";
			File tempFile = new File(receiptsPath);
			if (tempFile.exists()) {
				tempFile.delete();
			}
			Writer receiptsPt = new OutputStreamWriter(new FileOutputStream(receiptsPath), "UTF-8");
			handleResult("preparing to post inventory item receipts");
			int pass = 0;
			boolean containsSome = false;

			// receipts are taken in blocks of 100
			int end;
			for (int count = 0; count < len; count = end) {
				pass++;
				end = count + 100;
				if (end > len)
					end = len;
				for (int receiptsCount = count; receiptsCount < end; receiptsCount++) {
					XmlReceiptList receipt = receiptsList.get(receiptsCount);
					containsSome = true;
					headOutput += "<PAW_Purchase xsi:type=\"paw:purchase\">\r\n";
					headOutput += "   <VendorID xsi:type=\"paw:id\">" + insertSpecial(receipt.getVendorId()) + "</VendorID>\r\n";
					headOutput += "   <WaitingOnBill>TRUE</WaitingOnBill>\r\n";
					headOutput += "   <Date xsi:type=\"paw:date\">" + format.format(date.getTime()) + "</Date>\r\n";
					headOutput += "   <AP_Account xsi:type=\"paw:id\">" + getApAccount() + "</AP_Account>\r\n";
					List itemsList = receipt.getItems();
					int itemsLen = itemsList.size();
					output += "   <PurchaseLines>\r\n";
					String poNumber = receipt.getPurchaseOrder();
					getPoList(site, poNumber);
					distributions = itemsLen;

					for (int itemsCount = 0; itemsCount < itemsLen; ++itemsCount) {
						XmlReceiptItem item = (XmlReceiptItem) itemsList.get(itemsCount);
						String serialNumbers = item.getSerialNumber();

						if (serialNumbers != null && serialNumbers.length() > 0) {
							ArrayList<String> serialNumberList = getBracketList(serialNumbers);
							final int numbersLen = serialNumberList.size();
							if (numbersLen > 1)
								distributions += (numbersLen - 1);
							for (int n = 0; n < numbersLen; ++n) {
								String thisSerialNumber = serialNumberList.get(n);
								double total = item.getCost();
								output += "       <PurchaseLine>\r\n";
								output += "           <Quantity>1.00</Quantity>\r\n";
								String itemId = item.getItemId();
								output += "           <Item_ID xsi:type=\"paw:id\">" + insertSpecial(itemId)
										+ "</Item_ID>\r\n";
								output += "           <Description>"
										+ insertSpecial(item.getDescription()) + "</Description>\r\n";
								output += "           <GL_Account xsi:type=\"paw:id\">"
										+ insertSpecial(item.getGlAccount()) + "</GL_Account>\r\n";
								output += "           <Unit_Price>" + decimal.format(item.getCost()) + "</Unit_Price>\r\n";
								output += "           <Amount>" + total + "</Amount>\r\n";

								PurchaseOrder thisPo = this.getPo(poNumber);
								int lineNumber = -1;
								if (thisPo != null)
									lineNumber = thisPo.getLineNumber(itemId);
								if (lineNumber > 0)
									output += "           <PO_DistNumber>" + lineNumber + "</PO_DistNumber>\r\n";

								output += "           <Used_For_Reimbursable_Expense>FALSE</Used_For_Reimbursable_Expense>\r\n";

								if (lineNumber > 0)
									output += "           <AppliedToPO>TRUE</AppliedToPO>\r\n";
								else
									output += "           <AppliedToPO>FALSE</AppliedToPO>\r\n";

								output += "           <PO_Number>" + insertSpecial(poNumber) + "</PO_Number>\r\n";
								output += "           <Serial_Number xsi:type=\"paw:id\">" + insertSpecial(thisSerialNumber)
												+ "</Serial_Number>\r\n";
								output += "       </PurchaseLine>\r\n";
							}

						} else {
							double total = item.getCost() * item.getQuantity();
							output += "       <PurchaseLine>\r\n";
							output += "           <Quantity>" + decimalQuantity.format(item.getQuantity())
									+ "</Quantity>\r\n";
							String itemId = item.getItemId();
							output += "           <Item_ID xsi:type=\"paw:id\">" + insertSpecial(itemId)
									+ "</Item_ID>\r\n";
							output += "           <Description>" + insertSpecial(item.getDescription())
									+ "</Description>\r\n";
							output += "           <GL_Account xsi:type=\"paw:id\">"
									+ insertSpecial(item.getGlAccount()) + "</GL_Account>\r\n";
							output += "           <Unit_Price>" + decimal.format(item.getCost()) + "</Unit_Price>\r\n";
							output += "           <Amount>" + total + "</Amount>\r\n";
							
							PurchaseOrder thisPo = this.getPo(poNumber);
							int lineNumber = -1;
							if (thisPo != null)
								lineNumber = thisPo.getLineNumber(itemId);
							if (lineNumber > 0)
								output += "           <PO_DistNumber>" + lineNumber + "</PO_DistNumber>\r\n";

							
							output += "           <Used_For_Reimbursable_Expense>FALSE</Used_For_Reimbursable_Expense>\r\n";

							if (lineNumber > 0)
								output += "           <AppliedToPO>TRUE</AppliedToPO>\r\n";
							else
								output += "           <AppliedToPO>FALSE</AppliedToPO>\r\n";

							output += "           <PO_Number>" + insertSpecial(poNumber) + "</PO_Number>\r\n";
							output += "       </PurchaseLine>\r\n";
						}
					}

					output += "   </PurchaseLines>\r\n";
					output += " </PAW_Purchase>\r\n";
				}
			}

			output += "</PAW_Purchases>\r\n";

			headOutput += "   <Number_of_Distributions>" + distributions + "</Number_of_Distributions>\r\n";
			headOutput += output;
			receiptsPt.write(headOutput);
			receiptsPt.close();

		} catch (Exception ex) {
			handleException(ex);
		}
	}

	public void importInventoryAdjustments(String datapath, String site, String xml) {
		String userDir = System.getProperty("user.dir");
		SimpleDateFormat format = new SimpleDateFormat("MM/dd/yy");
		SimpleDateFormat yyyyMMdd = new SimpleDateFormat("yyyyMMdd");
		DecimalFormat decimalQuantity = new DecimalFormat("######0.0000");
		DecimalFormat decimal = new DecimalFormat("######0.00");
		DecimalFormat zeroDecimal = new DecimalFormat("000");

		boolean logged = false;
		try {
			XmlInventoryAdjustments inventoryAdjustments = new XmlInventoryAdjustments(xml);
			ArrayList<XmlInventoryAdjustment> adjustments = inventoryAdjustments.getAdjustments();
			String glClass = inventoryAdjustments.getGlClass();
			String reason = translateSpecial(inventoryAdjustments.getReason());
			ArrayList<XmlInventoryAdjustment> adjustmentsList = inventoryAdjustments.getAdjustments();
			final int len = adjustmentsList.size();
			GregorianCalendar date = inventoryAdjustments.getDate();
			String adjustmentsPath = userDir + "\\tempfiles\\PtInvAdj.csv";
			File tempFile = new File(adjustmentsPath);
			if (tempFile.exists()) {
				tempFile.delete();
			}
			Writer adjustmentsBw = new OutputStreamWriter(new FileOutputStream(adjustmentsPath), "ISO-8859-1");
			handleResult("preparing to make adjustments");

			for (int i = 0; i < len; i++) {
				XmlInventoryAdjustment adjustment = adjustmentsList.get(i);
				double quantity = adjustment.getQuantity();
				double cost = adjustment.getCost();
				double amount = quantity * cost;
				String serialNumbers = adjustment.getSerialNumbers();
				String adjustLine = "";
				if (serialNumbers != null && serialNumbers.length() > 0) {
					// one line per serial number, each with a quantity of one
					ArrayList<String> numbersList = getBracketList(serialNumbers);
					final int numbersLen = numbersList.size();
					int oneQuantity = 1;
					if (quantity < 0) oneQuantity = -1;
					for (int s = 0; s < numbersLen; s++) {
						String thisSerialNumber = numbersList.get(s);
						adjustLine = "\"" + translateSpecial(adjustment.getItemId()) + "\"," + format.format(date.getTime()) + ",\""
								+ reason + "\",1," + getInventoryAdjustmentsAccount() + "," + oneQuantity + ","
								+ decimal.format(amount * -1) + "," + thisSerialNumber +"\r\n";
						adjustmentsBw.write(adjustLine);
					}
				} else {
					adjustLine = "\"" + translateSpecial(adjustment.getItemId()) + "\"," + format.format(date.getTime()) + ",\""
							+ reason + "\",1," + getInventoryAdjustmentsAccount() + "," + decimalQuantity.format(quantity) + ","
							+ decimal.format(amount * -1) + ",\r\n";
					adjustmentsBw.write(adjustLine);
				}
			}
			adjustmentsBw.close();

		} catch (Exception ex) {
			handleException(ex);
		}
	}

	public void addNewItems0(XmlInvoice head, FileWriter itemsPt,
			String site) throws IOException {

		DecimalFormat decimal = new DecimalFormat("####0.00##;-####0.00##");

		List lineItemList = head.getLineItems();
		int itemsLen = lineItemList.size();
		for (int i = 0; i < itemsLen; i++) {
			XmlLineItem lineItem = (XmlLineItem) lineItemList.get(i);
			String accountingRef = lineItem.getItemAccountingRef();
			String itemId = lineItem.getItem();
			// only items not yet known to the accounting system
			if (accountingRef.isEmpty()) {
				boolean isStock = lineItem.isStock();

				if (itemId != null && itemId.length() > 0) {
					String itemClass = "0";
					if (isStock)
						itemClass = "1";
					String taxable = "FALSE";
					String taxType = "1";
					if (lineItem.isTaxable()) {
						taxType = "0";
						taxable = "TRUE";
					}
					double price = lineItem.getPrice();
					String priceText = decimal.format(price);
					String salesAccount = lineItem.getSalesAccount().trim();
					if (salesAccount.isEmpty())
						salesAccount = this.config.salesAccount;

					if (!isGoodGl(salesAccount, ""))
						addGlCode(salesAccount, 21, site);

					if (!isGoodGl(config.cogsAccount, ""))
						this.addGlCode(config.cogsAccount, 13, site);

					if (!isGoodGl(config.inventoryAdjustmentsGlAccount, ""))
						this.addGlCode(config.inventoryAdjustmentsGlAccount, 2, site);

					String thisItem = "\"" + itemId + "\",\"" + lineItem.getDescription() + "\","
							+ itemClass + ",\"" + lineItem.getDescription() + "\"," + priceText + ","
							+ "\"" + lineItem.getItemType() + "\","  
							+ "\"" + salesAccount + "\",\"" + config.inventoryAccount + "\",\""
							+ config.cogsAccount + "\"," + taxType + ",\"" + lineItem.getSku() + "\"\r\n"; 
					itemsPt.write(thisItem);

				}

			}
		}
	}

	public void addNewItems(XmlInvoice head, Writer itemsPt,
			String site) throws IOException {

		DecimalFormat decimal = new DecimalFormat("####0.00##;-####0.00##");

		List lineItemList = head.getLineItems();
		int itemsLen = lineItemList.size();
		for (int i = 0; i < itemsLen; i++) {
			XmlLineItem lineItem = (XmlLineItem) lineItemList.get(i);
			String accountingRef = lineItem.getItemAccountingRef();
			String itemId = lineItem.getItem();
			// only items not yet known to the accounting system
			if (accountingRef.isEmpty()) {
				boolean isStock = lineItem.isStock();

				if (itemId != null && itemId.length() > 0) {
					String itemClass = "0";
					if (isStock)
						itemClass = "1";
					String taxable = "FALSE";
					String taxType = "1";
					if (lineItem.isTaxable()) {
						taxType = "0";
						taxable = "TRUE";
					}
					double price = lineItem.getPrice();
					String priceText = decimal.format(price);
					String salesAccount = lineItem.getSalesAccount().trim();
					
					if (itemId.equals("AccuPOS Gratuity"))
						salesAccount = this.config.gratuityAccount;
				
					
					if (salesAccount.isEmpty())
						salesAccount = this.config.salesAccount;

					if (!isGoodGl(salesAccount, ""))
						addGlCode(salesAccount, 21, site);

					if (!isGoodGl(config.cogsAccount, ""))
						this.addGlCode(config.cogsAccount, 13, site);

					if (!isGoodGl(config.inventoryAdjustmentsGlAccount, ""))
						this.addGlCode(config.inventoryAdjustmentsGlAccount, 2, site);

					itemsPt.write("<PAW_Item xsi:type=\"paw:item\">\r\n");

					String thisItem = "   <ID xsi:type=\"paw:id\">" + translateSpecial(itemId) + "</ID>\r\n"
							+ "   <Description>" + translateSpecial(lineItem.getDescription()) + "</Description>\r\n"
							+ "   <Class>" + itemClass + "</Class>\r\n"
							+ "   <Description_for_Sales>" + translateSpecial(lineItem.getDescription())
							+ "</Description_for_Sales>\r\n"
							+ "   <Sales_Prices>\r\n"
							+ "       <Sales_Price_Info Key=\"1\">\r\n"
							+ "           <Sales_Price>" + priceText + "</Sales_Price>\r\n"
							+ "       </Sales_Price_Info>\r\n"
							+ "   </Sales_Prices>\r\n"
							+ "   <Tax_Type>" + taxType + "</Tax_Type>\r\n"
					; 
					if (!salesAccount.isEmpty())
						thisItem += "   <GL_Sales_Account xsi:type=\"paw:id\">" + salesAccount
								+ "</GL_Sales_Account>\r\n";
					if (!config.inventoryAccount.isEmpty())
						thisItem += "   <GL_Inventory_Account xsi:type=\"paw:id\">"
								+ config.inventoryAccount
								+ "</GL_Inventory_Account>\r\n";
					if (!config.cogsAccount.isEmpty())
						thisItem += "   <GL_COGSSalary_Acct xsi:type=\"paw:id\">"
								+ config.cogsAccount
								+ "</GL_COGSSalary_Acct>\r\n";
					thisItem += "   <UPC_SKU>" + translateSpecial(lineItem.getSku()) + "</UPC_SKU>\r\n";
					itemsPt.write(thisItem);
					itemsPt.write("</PAW_Item>\r\n");


				}

			}
		}
	}
	
	public boolean importItems(String datapath, String site, String xml)
	{
		boolean noErrors = true;
		String userDir = System.getProperty("user.dir");
		File salesFileXML = new File(userDir + datapath);
		try
		{
			this.loadTestData(site);
			XmlSales sales = null;
			XmlInvoice head = null;
			boolean logged = false;

				sales = new XmlSales(xml);

				XmlInvoices invoices = sales.getInvoices();
				List invoicesList = invoices.getInvoices();
				int len = invoicesList.size();
				String newItemsPath = userDir + "\\tempfiles\\PtNewItems.xml";
				File tempFile = new File(newItemsPath);
				if (tempFile.exists()) tempFile.delete();
				Writer itemsPt = new OutputStreamWriter(new FileOutputStream(newItemsPath), "UTF-8");
				itemsPt.write("<PAW_Items xmlns:paw=\"urn:schemas-peachtree-com/paw8.02-datatypes\" xmlns:xsi=\"http://www.w3.org/2000/10/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2000/10/XMLSchema-datatypes\">\r\n");
				for (int i = 0; i < len; i++) {
					head = (XmlInvoice) invoicesList.get(i);
					addNewItems(head, itemsPt, site);
					itemsPt.flush();
				}
				itemsPt.write("</PAW_Items>");
			
			
			if (!noErrors)
			{
				this.addToText(testResults);
				return false;
			}

			itemsPt.close();
			salesFileXML.delete(); // clean up
		}
		catch (Exception ex)
		{
			this.handleException(ex);
			return false;
		}
		
		return true;
	}

}
