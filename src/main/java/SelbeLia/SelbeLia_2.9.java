package SelbeLia;

import AccuServerBase.Utility;

import ApAdapterLive.ApAdapterLive_2;
import ApAdapterLive.CSVFileParser;

import IntegratorDataObjects.XmlARCustomers;
import IntegratorDataObjects.XmlInventory;
import IntegratorDataObjects.XmlLineItem;
import IntegratorDataObjects.XmlTax;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

public class SelbeLia_2 extends ApAdapterLive_2 
{
    class PurchaseOrderLine
    {
	public PurchaseOrderLine(String itemCode, int line)
	{
	    this.itemCode = itemCode;
	    this.line = line;
	}

        public String itemCode;
        public int line;

        @Override
	public boolean equals(Object source)
	{
	    if (source.getClass() == PurchaseOrderLine.class)
	    {
		return itemCode.compareToIgnoreCase(((PurchaseOrderLine)source).itemCode) == 0;
	    }
	    else
	    {
		return false;
	    }
	}
    }

    class PurchaseOrder
    {
	String poNumber;
	ArrayList lines = null;

	public PurchaseOrder(String poNumber)
	{
	    this.poNumber = poNumber;
	    lines = new ArrayList();
	}

	public void addLine(String itemCode, int line)
	{
	    lines.add(new PurchaseOrderLine(itemCode, line));
	}

	public int getLineNumber(String itemCode)
	{
	    int result = -1;
	    result =  lines.indexOf(new PurchaseOrderLine(itemCode, 1));
	    if (result > -1)
	    {
		PurchaseOrderLine thisLine = (PurchaseOrderLine)lines.get(result);
		if (thisLine != null)
		{
		    result = thisLine.line;
		}
	    }
	    return result;
	}

	@Override
	public boolean equals(Object source)
	{
	    if (source.getClass() == PurchaseOrder.class)
	    {
		return poNumber.compareToIgnoreCase(((PurchaseOrder)source).poNumber) == 0;
	    }
	    else
	    {
		return false;
	    }
	}
    }

    private class RequestQueueData
    {
	String queueFileName = "";
	String requestXml;

        public RequestQueueData()
        {  
        }

	private RequestQueueData(String requestXml)
	{
	    this.queueFileName = requestXml;
	}
    }
    
    class LiveInvoice {
        String invoiceRefNum;
        Timestamp date;
        Vector liveLineItems = new Vector();
        String note;
        String customerRef;
        
        private void addLineItem(XmlLineItem lineItem)
	{
            LiveLineItem liveLineItem = new LiveLineItem(lineItem);
            liveLineItems.add(liveLineItem);
        }
        
        String toXml() {
            String xml = "<LiveInvoice>";
            xml = xml + "<InvoiceRefNum>" + this.invoiceRefNum + "</InvoiceRefNum>";
            xml = xml + "<Date>" + date + "</Date>";
            xml = xml + "<Note>" + this.note + "</Note>";
            xml = xml + "<CustomerRef>" + this.customerRef + "</CustomerRef>";
            xml = xml + "<LineItemsList>";
            int len = liveLineItems.size();
            for (int i = 0; i < len; i++)
            {
                LiveLineItem thisLineItem = (LiveLineItem)liveLineItems.get(i); 
                xml = xml + thisLineItem.toXml();
            }
            
            xml = xml + "</LineItemsList>";
            xml = xml + "</LiveInvoice>";
            return xml;
        }
    }
    
    class LiveLineItem
    {
        double amount;
        double price;
        double quantity;
        String accountingRef;
        String description;
        
        LiveLineItem(XmlLineItem lineItem)
	{
            this.amount = lineItem.getLineTotal();
            this.price = lineItem.getListPrice();
            this.quantity = lineItem.getQuantity();
            this.accountingRef = lineItem.getItemAccountingRef();
            this.description = lineItem.getDescription();
        }
        
        String toXml() {
            return "<LiveLineItem>" +
                    "<ItemRef>" + accountingRef + "</ItemRef>" + 
                    "<Description>" + description + "</Description>" + 
                    "<Amount>" + amount + "</Amount>" + 
                    "<Price>" + price + "</Price>" + 
                    "<Quantity>" + quantity + "</Quantity>" +
                    "</LiveLineItem>";
        }
        
    }
    
    // Splits the CSV export into blocks of blockSize lines, each starting with the header,
    // and converts each block to an XML file; returns the number of lines read.
    int splitAndParseCSV(String csvFileName, int blockSize) 
    {
        String header = "";
        
        int totalLines = 0;
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = null;
        int linesCount = 0;
        int blockCount = 0;

        try 
        {
            String exportedBlockFilePath = userDir + "\\tempfiles\\exportedBlock.csv";
	    FileInputStream fileInputStream = new FileInputStream(csvFileName);
	    InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream, "ISO-8859-1");
	    reader = new BufferedReader(inputStreamReader);
            String line;
            
            while ((line = reader.readLine()) != null) 
            {
                // Check if we have reached the block size
                if (linesCount == blockSize) 
                {
                    // Process the current block
                    blockCount++;
                    linesCount = 0;

                    Utility.writeXml(exportedBlockFilePath, sb.toString(), "ISO-8859-1", false);
                    if (csvFileName.contains("PtItems"))
                    {
                        XmlInventory invenotry = parseCSVItems(new File(exportedBlockFilePath));
                        Utility.writeXml(userDir + "\\tempfiles\\ApItems." + blockCount + ".xml", invenotry.toXml());
                    }
                    else if (csvFileName.contains("PtCustomers"))
                    {
                        XmlARCustomers customers = parseCSVCustomers(new File(exportedBlockFilePath));
                        Utility.writeXml(userDir + "\\tempfiles\\ApCustomers." + blockCount + ".xml", customers.toXml(false));
                    }

                    sb.setLength(0); // Reset the StringBuilder for the next block
                    sb.append(header);
                }

                linesCount++;
                totalLines++;
                sb.append(line).append("\r\n"); // Accumulate the current line

                if (totalLines == 1)
                {
                    header = line + "\r\n";
                }
            }

            // Process the remaining lines of the last block
            if (sb.length() > 0) 
            {
                blockCount++;
                Utility.writeXml(userDir + "\\tempfiles\\exportedBlock.csv", sb.toString(), "ISO-8859-1", false);
                if (csvFileName.contains("PtItems"))
                {
                    XmlInventory invenotry = parseCSVItems(new File(exportedBlockFilePath));
                    Utility.writeXml(userDir + "\\tempfiles\\ApItems." + blockCount + ".xml", invenotry.toXml());
                }
                else if (csvFileName.contains("PtCustomers"))
                {
                    XmlARCustomers customers = parseCSVCustomers(new File(exportedBlockFilePath));
                    Utility.writeXml(userDir + "\\tempfiles\\ApCustomers." + blockCount + ".xml", customers.toXml(false));
                }
            }
        } 
        catch (IOException e) 
        {
            System.err.println("Error reading file: " + e.getMessage());
        } finally 
        {
            // Close resources in the finally block to ensure they are always closed
            try 
            {
                if (reader != null) 
                {
                    reader.close();
                }
            } catch (IOException ex) 
            {
                ex.printStackTrace();
            }
        }
        
        return totalLines;
    }

    void getMissingItemsFromInvoice(String filepath, Hashtable missingItemsList, String site)
    {
        CSVFileParser csvParser = new CSVFileParser();
	File file = new File(filepath);
        
        try 
        {
	    ArrayList csvLines = csvParser.parse(file, "ISO-8859-1", textOut);
            int len = csvLines.size();
            for (int i = 1; i < len; i++)
            {
                ArrayList csvLine = (ArrayList)csvLines.get(i);
                String itemId = (String)csvLine.get(10);
                if (!itemId.isEmpty())
                {
                    String accountingRef = this.getItemAccountingRef(itemId, site);
                    if (accountingRef.isEmpty())
                    {
                        missingItemsList.put(accountingRef, itemId);
                    }
                }
            }
        } 
        catch (IOException ex) 
        {
            logger.log(ex);
            ex.printStackTrace();
        }
    }
    
    void getMissingCustomersFromInvoice(String filepath, Hashtable missingCustomersList, String site)
    {
        CSVFileParser csvParser = new CSVFileParser();
	File file = new File(filepath);
        
        try 
        {
	    ArrayList csvLines = csvParser.parse(file, "ISO-8859-1", textOut);
            int len = csvLines.size();
            for (int i = 0; i < len; i++)
            {
                ArrayList csvLine = (ArrayList)csvLines.get(i);
                String customerId = (String)csvLine.get(0);
                if (!customerId.isEmpty())
                {
                    String accountingRef = this.getCustomerAccountingRef(customerId, site);
                    if (accountingRef.isEmpty())
                    {
                        missingCustomersList.put(accountingRef, customerId);
                    }
                }
            }
        } 
        catch (IOException ex) 
        {
            logger.log(ex);
            ex.printStackTrace();
        }        
    }
    
    String getTaxCodesXml(String site) 
    {
        StringBuilder result = new StringBuilder();
        StringBuilder request = new StringBuilder();
        request.append("<ACTION>EXPORT_TAX_CODES</ACTION>");
        request.append("<SITE>").append(site).append("</SITE>");
        
        String reply = commandReply(request.toString());
        result.append("<TaxCodes>\r\n");
        
        if (reply.endsWith("completed successfully"))
        {
            addToText(reply);
            String path = userDir + "\\tempfiles\\PtTaxCodes.xml";
            String ptTaxCodesXml = Utility.getXml(path);
            if (!ptTaxCodesXml.isEmpty())
            {
		Vector ptTaxCodesList = Utility.getElementList("PAW_Sales_Tax_Code", ptTaxCodesXml);
                int len = ptTaxCodesList.size();
                for (int i = 0; i < len; i++)
                {
                    String thisPtTaxCode = (String)ptTaxCodesList.get(i);
                    String taxCode = Utility.getElement("ID", thisPtTaxCode);
                    Vector ptAuthorities = Utility.getElementList("Authority", thisPtTaxCode);
                    int authoritiesCount = ptAuthorities.size();
                    for (int j = 0; j < authoritiesCount; j++)
                    {
                        String thisPtAuthority = (String)ptAuthorities.get(j);
                        String authorityCode = Utility.getElement("ID", thisPtAuthority);
                        double rate = Utility.getDoubleElement("Rate", thisPtAuthority);
                        String gl = Utility.getElement("AccountID", thisPtAuthority);
                        XmlTax xmlTax = new XmlTax(authorityCode, 0.0, rate, gl, taxCode);
                        result.append(xmlTax.toXml(false));
                    }
                }               
            }
        }
        else
        {
            addToText("Could not get tax codes");
        }
        
        result.append("</TaxCodes>\r\n");
        
        return result.toString();
    }
}
