package SelbeLia;

import AccuServerBase.Utility;

import ApAdapterLive.ApAdapterLive_2;
import ApAdapterLive.CSVFileParser;
import IntegratorDataObjects.XmlEmployeeTime;
import IntegratorDataObjects.XmlEmployeeTimes;
import IntegratorDataObjects.XmlInventory;
import IntegratorDataObjects.XmlInventoryItem;
import IntegratorDataObjects.XmlInvoice;
import IntegratorDataObjects.XmlInvoices;
import IntegratorDataObjects.XmlLineItem;
import IntegratorDataObjects.XmlResponse;
import IntegratorDataObjects.XmlSales;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import javax.swing.JOptionPane;

public class SelbeLia_2 extends ApAdapterLive_2
{
    ApPtAdapterAPI liveApi;

    public Configuration config = null;
    String cashSalesAccountingRef = "";
    class LiveLineItem { double amount, price, quantity; String accountingRef, description;
                    LiveLineItem(XmlLineItem lineItem){ amount = lineItem.getLineTotal(); price = lineItem.getListPrice();
                    quantity = lineItem.getQuantity(); accountingRef = lineItem.getItemAccountingRef(); description = lineItem.getDescription();}

                    String toXml(){ return "<LiveLineItem>" + "<ItemRef>" + accountingRef + "</ItemRef>" + "<Description>" + description + "</Description>" + "<Amount>" + amount + "</Amount>" + "<Price>" + price + "</Price>" + "<Quantity>" + quantity + "</Quantity>" + "</LiveLineItem>"; } }


        public int getFieldPosition(String name, ArrayList headings)
        {
            int len = headings.size();
            for(int i = 0; i < len; i++)
            {
                String headingName = (String)headings.get(i);
                if (headingName.compareToIgnoreCase(name) == 0) return i;
            }
            return -1;
        }


        public boolean importLiveSales(String path, String site, String requestXml)
        {
            boolean success = false;

            XmlSales sales = new XmlSales(requestXml);

            XmlInvoices invoices = sales.getInvoices();
            java.util.List invoiceList = invoices.getInvoices();
            int ordersLen = invoiceList.size();

            // Detect if any new items were added

            importItems(path, site, requestXml);

                                  String command = "<ACTION>IMPORT_ITEMS</ACTION>"
                                        + "<SITE>" + site + "</SITE>";


                                  String result = commandReply(command);
                                  if(result.contains("ERROR"))
                                  {

                                        addToText("Could not add new items.");
                                  }
            // Process the sales request, summerize all invoices
            addCustomerCode("CashSales", site);

             // Create the obj and setup std stuff first
            LiveInvoice liveInvoice = new LiveInvoice();
            for(int i = 0; i < ordersLen; i++)
            {
                XmlInvoice head = (XmlInvoice)invoiceList.get(i);
                String invoiceRefNum = "L" + head.getZTill() + head.getZSequence();
                // Create the obj and setup std stuff first
                liveInvoice = new LiveInvoice();
                liveInvoice.invoiceRefNum = invoiceRefNum;
                liveInvoice.date = new Timestamp(System.currentTimeMillis());
                liveInvoice.note = "AccuPOS Live Accounting Invoice";
                liveInvoice.customerRef = cashSalesAccountingRef;

                ArrayList lineItems = head.getLineItems();
                int len2 = lineItems.size();

                HashMap summerizedLiveLineItems = new HashMap();

                // add the line items to the invoice
                for(int j = 0; j < len2; j++)
                {

                    XmlLineItem lineItem = (XmlLineItem)lineItems.get(j);

                    if ((lineItem.getItemAccountingRef()).isEmpty())
                    {
                        String accountringRef = getItemAccountingRef(lineItem.getItem(), site);
                        lineItem.setItemAccountingRef(accountringRef);
                    }

                    LiveLineItem liveLineItem;
                    if(summerizedLiveLineItems.containsKey(lineItem.getItemAccountingRef()))
                    {
                        liveLineItem = (LiveLineItem)summerizedLiveLineItems.get(lineItem.getItemAccountingRef());
                        liveLineItem.quantity += lineItem.getQuantity();
                    }
                    else
                    {
                        liveLineItem = new LiveLineItem(lineItem);
                    }

                    summerizedLiveLineItems.put(lineItem.getItemAccountingRef(), liveLineItem);
                }
                liveInvoice.liveLineItems.addAll(summerizedLiveLineItems.values());
            }
            StringBuilder sb = new StringBuilder();

            if (liveInvoice.liveLineItems.size() > 0)   // don't send if no line items
                {
                String company = config.getCompanyPath(site);

                sb.append("<Action>ImportLiveSales</Action>");

                sb.append("<LiveInvoicesList>");
                sb.append(liveInvoice.toXml());
                sb.append("</LiveInvoicesList>");


                sb.append("<Company>"+company+"</Company>");
                String xml = liveApi.sendLiveApiRequest(sb.toString());


                XmlResponse response = new XmlResponse(xml);
                sendResponse(response);

                                if(response.success)success = true;
                                else addToText(response.message);


                response.integratorAction = Utility.getElement("IntegratorAction", requestXml);

                }
            else success = false;

            return success;
        }


        String removeIllegalChars(String str)
        {
            String retVal = str;
           if(str.contains("\"")||str.contains(",")||str.contains("+")||str.contains("-")||str.contains("$"))
            {

                    retVal = retVal.replaceAll("\"", "");
                    retVal = retVal.replaceAll(",", "");
                    retVal = retVal.replaceAll("\\+", "");
                    retVal = retVal.replaceAll("\\-", "");
                    retVal = retVal.replaceAll("\\$", "");
            }
           return retVal;
        }



     public void getItems()
     {

           if(debug) JOptionPane.showMessageDialog(null,"swap files","swap",JOptionPane.INFORMATION_MESSAGE);
            String userDir = System.getProperty("user.dir");

            File itemsFile = new File(userDir + "\\tempfiles\\PtItems.csv");

          long fileLen = itemsFile.length();

            try {
                     Thread.currentThread().sleep(1000);
                     setStatus(" waiting for Peachtree . . . ");
                      } catch(Exception e){handleException(e);}


            while(fileLen != itemsFile.length())
            {
                fileLen = itemsFile.length();
                try {
                     Thread.currentThread().sleep(1000);

                      } catch(Exception e){handleException(e);}

            }

            int timeout = 30;

            while(!itemsFile.canWrite()&&(timeout>0))
            {

                try {
                     Thread.currentThread().sleep(1000);

                      } catch(Exception e){handleException(e);}
                timeout--;
            }

            if(!itemsFile.canWrite())
            {
               logger.log("timeout waiting for access to PtItems.csv ");

               return;
            }

            XmlInventory inventory = parseCSVItems(itemsFile);

            try
                     {
                         Utility.writeXml("ApItems.xml", inventory.toXml());

                         }
                     catch(IOException ex){handleException(ex);}

     }

     XmlInventory parseCSVItems(File file)
            {
                XmlInventory inventory = new XmlInventory();
                inventory.setItems(new ArrayList());
                CSVFileParser parser = new CSVFileParser();
                ArrayList itemsList = null;
                int trys = 3;
                boolean done = false;
                while(!done&&(trys>0))
                {
                    try{ startCounter("parsing record ");
                        itemsList = parser.parse(file, "ISO-8859-1", textOut);
                        done = true;

                    } catch (Exception e){ if(trys>0)
                     {
                       trys--;
                       setStatus("problem reading input file, retrying ....");
                       addToText(e.getMessage() + "\r\n");
                       try
                        {
                            Thread.currentThread().sleep(3000);
                            }
                        catch(Exception sleepException){handleException(sleepException);}
                    }
                    else handleException(e);
                    }

                }



                try
                {
                    if(itemsList == null)
                    {
                        addToText("\r\nCould not parse csv file exported by PT\r\n");
                        return inventory;
                    }

                    int len = itemsList.size();
                    if(len > 0)
                    {
                        ArrayList headings = (ArrayList)itemsList.get(0);
                        ArrayList itemList = new ArrayList();
                        startCounter("adding to XML record ");
                        for(int i = 1; i < len; i++)
                        {

                               incrementCounter(1);


                            ArrayList aLine = (ArrayList)itemsList.get(i);

                            XmlInventoryItem itemType = new XmlInventoryItem();
                            int pos = getFieldPosition("Item ID", headings);
                            if(pos >= 0)
                            {
                                String itemCode = insertSpecial((String)aLine.get(pos));
                                itemType.setItemId(itemCode);
                                itemType.setItemName(itemCode);
                          }
                          itemType.setIsStock(false);
                          String itemClass = "";
                          pos = getFieldPosition("Class Description", headings);
                          if(pos >= 0)
                          {
                              itemClass = (String)aLine.get(pos);
                              itemType.setItemClass(insertSpecial(itemClass));

                              if(itemClass.compareToIgnoreCase("Stock Item") == 0)
                              {
                                  itemType.setIsStock(true);
                              }
                              if(itemClass.compareToIgnoreCase("Assembly") == 0)
                              {

                                  itemType.setIsStock(true);
                              }
                              if(itemClass.compareToIgnoreCase("Substock Item") == 0)
                              {

                                  itemType.setIsStock(true);
                              }
                              if(itemClass.compareToIgnoreCase("Serialized Stock item") == 0)
                              {
                                  itemType.setItemClass("Serialized");
                              }

                              if(itemClass.compareToIgnoreCase("Serialized Assembly") == 0)
                              {
                                  itemType.setItemClass("Serialized");
                              }


                              }

                          boolean isExcludedType = false;


                           if(itemClass.compareToIgnoreCase("Description only") == 0)
                              {
                                  isExcludedType = true;
                            }

                            if(itemClass.compareToIgnoreCase("Master Stock item") == 0)
                              {
                                  isExcludedType = true;
                            }

                            if(!isExcludedType)
                            {
                                pos = getFieldPosition("UPC / SKU", headings);
                                if(pos >= 0)
                                {
                                    String sku = (String)aLine.get(pos);
                                    if(sku.length() > 0)
                                    {
                                        itemType.setItemId(insertSpecial(sku));
                                    }
                              }





                            pos = getFieldPosition("Item Description", headings);
                            if(pos >= 0)
                            {
                                itemType.setItemDescription(insertSpecial((String)aLine.get(pos)));
                            }


                            pos = getFieldPosition("Description for Sales", headings);
                            if(pos >= 0)
                            {
                                itemType.setItemSalesDescription(insertSpecial((String)aLine.get(pos)));
                            }

                            pos = getFieldPosition("Sales Price 1", headings);
                            if(pos >= 0)
                            {
                                itemType.setItemSalesPrice1(new BigDecimal((String)aLine.get(pos)));
                            }

                            pos = getFieldPosition("Sales Price 2", headings);
                            if(pos >= 0)
                            {
                                itemType.setItemSalesPrice2(new BigDecimal((String)aLine.get(pos)));
                            }

                            pos = getFieldPosition("Sales Price 3", headings);
                            if(pos >= 0)
                            {
                                itemType.setItemSalesPrice3(new BigDecimal((String)aLine.get(pos)));
                            }

                            pos = getFieldPosition("Sales Price 4", headings);
                            if(pos >= 0)
                            {
                                itemType.setItemSalesPrice4(new BigDecimal((String)aLine.get(pos)));
                            }

                            pos = getFieldPosition("Sales Price 5", headings);
                            if(pos >= 0)
                            {
                                itemType.setItemSalesPrice5(new BigDecimal((String)aLine.get(pos)));
                            }

                            pos = getFieldPosition("Unit of Measure", headings);
                            if(pos >= 0)
                            {
                                itemType.setUnitOfMeasure(insertSpecial((String)aLine.get(pos)));
                            }
                            else itemType.setUnitOfMeasure("");

                            pos = getFieldPosition("Item Type", headings);
                            if(pos >= 0)
                            {
                                String type = (String)aLine.get(pos);

                                int scalePos = type.indexOf("/#");
                                itemType.setScale(scalePos >= 0);

                                boolean noDiscount = (type.contains("/D") || type.contains("/d"));
                                itemType.setDiscountable(!noDiscount);

                                itemType.setItemType(insertSpecial(type));
                            }

                            pos = getFieldPosition("G/L Sales Account", headings);
                            if(pos >= 0)
                            {
                                itemType.setItemGLSalesAccount(insertSpecial((String)aLine.get(pos)));
                            }

                            pos = getFieldPosition("G/L Inventory Account", headings);
                            if(pos >= 0)
                            {
                                itemType.setItemGLInventoryAccount(insertSpecial((String)aLine.get(pos)));
                            }

                            pos = getFieldPosition("G/L COGS/Salary Acct", headings);
                            if(pos >= 0)
                            {
                                itemType.setItemGLCOGSAccount(insertSpecial((String)aLine.get(pos)));
                            }

                            pos = getFieldPosition("Last Unit Cost", headings);
                            if(pos >= 0)
                            {
                                itemType.setLastUnitCost(new BigDecimal((String)aLine.get(pos)));
                            }

                            pos = getFieldPosition("Quantity On Hand", headings);
                            if(pos >= 0)
                            {
                                    itemType.setQuantityOnHand(new BigDecimal((String)aLine.get(pos)));
                            }

                            pos = getFieldPosition("Is Taxable", headings);
                            if(pos >= 0)
                            {
                                 String taxable = (String)aLine.get(pos);

                                 if(taxable.compareToIgnoreCase("FALSE") == 0)
                                 {
                                     itemType.setItemTaxType("EXEMPT");
                                 }
                                 else itemType.setItemTaxType("TAXABLE");

                            }

                            pos = getFieldPosition("Location", headings);
                            if(pos >= 0)
                            {
                                itemType.setLocation(insertSpecial((String)aLine.get(pos)));
                            }

                            pos = getFieldPosition("Vendor ID", headings);
                            if(pos >= 0)
                            {
                                itemType.setVendor(insertSpecial((String)aLine.get(pos)));
                                itemType.setVendorName(insertSpecial((String)aLine.get(pos)));
                            }

                            itemType.setActive(true);
                            pos = getFieldPosition("Inactive", headings);
                            if(pos >= 0)
                            {
                                String inactive = (String)aLine.get(pos);

                                 if(inactive.compareToIgnoreCase("TRUE") == 0)
                                 {
                                     itemType.setActive(false);
                                 }
                                 else itemType.setActive(true);

                            }


                            pos = getFieldPosition("Choices", headings);
                            if(pos >= 0)
                            {
                                itemType.setChoiceGroup(insertSpecial((String)aLine.get(pos)));
                            }

                                itemList.add(itemType);

                                pos = getFieldPosition("Items GUID", headings);
                                if(pos >= 0)
                                {
                                    itemType.setAccountingRef(insertSpecial((String)aLine.get(pos)));
                                }

                            itemType.setmanufacturerPartNumber("");
                            itemType.setProductCategory("");
                            }

                        }

                        inventory.setItems(itemList);
                    }

                }
                catch(Exception e){handleException(e);}


                return inventory;


            }
            public void importEmployeeTimes(String datapath, String site, String xml)
            {
                String userDir = System.getProperty("user.dir");
                File timesFileXML = new File(userDir + datapath);

                SimpleDateFormat format = new SimpleDateFormat("MM/dd/yy");

                     SimpleDateFormat durationFormat = new SimpleDateFormat("HH:mm:ss");
                       durationFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

                     DecimalFormat df2 = new DecimalFormat("######0.00");
                     DecimalFormat df3 = new DecimalFormat("000");
                     boolean logged = false;
                    try
                      {

                        XmlEmployeeTimes employeeTimes = new XmlEmployeeTimes(xml);


                        List timesList = employeeTimes.getEmployeeTimes();
                        int len = timesList.size();
                        String timesPath = userDir + "\\PtTimes.xml";
                        File tempFile = new File(timesPath);

                        if(tempFile.exists())tempFile.delete();
                        Writer timesPt = new OutputStreamWriter(new FileOutputStream(timesPath), "UTF-8");

                        handleResult("preparing to import times");

                        timesPt.write("<PAW_TimeTicketRegister xmlns:paw=\"urn:schemas-peachtree-com/paw8.02-datatypes\" xmlns:xsi=\"http://www.w3.org/2000/10/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2000/10/XMLSchema-datatypes\">"+"\n");

                      int pass = 0;
                      for (int count = 0; count < len; count++)
                      {
                            XmlEmployeeTime timeDetail = (XmlEmployeeTime)timesList.get(count);

                            timesPt.write("<PAW_TimeTicketRegister xsi:type=\"paw:TimeTicketRegister\">"+"\n");
                            timesPt.write("    <EmployeeOrVendor>0</EmployeeOrVendor>"+"\n");
                            timesPt.write("    <RecordedById>" + timeDetail.getEmployeeId() + "</RecordedById>"+"\n");

                            GregorianCalendar greg = new GregorianCalendar();

                           String time = "" + timeDetail.getClockOut().getTime().getTime();

                           // ticket number: employee id prefix plus clock-out millis, at most 20 chars
                           int left = 20 - time.length();

                           if(left >timeDetail.getEmployeeId().length())left = timeDetail.getEmployeeId().length();

                             String ticket =  timeDetail.getEmployeeId().substring(0,left) + time;

                            timesPt.write("    <TicketNumber xsi:type=\"paw:id\">" + ticket + "</TicketNumber>" +"\n");

                            timesPt.write("    <TicketDate>" + format.format(timeDetail.getClockOut().getTime()) + "</TicketDate>"+"\n");
                            timesPt.write("    <UsedInSalesInvoice>FALSE</UsedInSalesInvoice>"+"\n");
                            timesPt.write("    <ActivityItemId>Payroll</ActivityItemId>"+"\n");

                            // customer or job or adm
                            timesPt.write("    <CustomerOrJobOrAdm>3</CustomerOrJobOrAdm>"+"\n");


                                timesPt.write("    <PayLevel>" + timeDetail.getPayLevel() + "</PayLevel>"+"\n");
                             timesPt.write("    <UsedInPayroll>FALSE</UsedInPayroll>"+"\n");

                            timesPt.write("    <ManualOrTimedOption>1</ManualOrTimedOption>"+"\n");
                            timesPt.write("     <Break>0:00</Break>"+"\n");
                            long duration = timeDetail.getTotal();
                            timesPt.write("     <Duration>" + durationFormat.format(duration) + "</Duration>"+"\n");
                            timesPt.write("     <BillingType>0</BillingType>"+"\n");
                            timesPt.write("     <BillingRate>0.00000</BillingRate>"+"\n");
                            timesPt.write("     <BillingStatus>2</BillingStatus>"+"\n");
                            timesPt.write("     <BillingAmount>0.00</BillingAmount>"+"\n");


                           timesPt.write("</PAW_TimeTicketRegister>"+"\n");

                          }


                         timesPt.write("</PAW_TimeTicketRegister>"+"\n");

                  timesPt.close();

                 timesFileXML.delete();

                 }
                 catch(Exception e){handleException(e);}
 }
}
