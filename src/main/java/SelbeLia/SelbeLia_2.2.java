package SelbeLia;

import AccuServerBase.Utility;

import ApAdapterLive.ApAdapterLive_2;

import IntegratorDataObjects.XmlARCustomers;
import IntegratorDataObjects.XmlInventory;
import IntegratorDataObjects.XmlRequest;
import IntegratorDataObjects.XmlResponse;
import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.BlockingQueue;

public class SelbeLia_2 extends ApAdapterLive_2 {
	ApPtAdapterAPI liveApi;
	public ArrayList csvList = new ArrayList();
	BlockingQueue<RequestQueueData> requestQueue = null;
	RequestQueueData currentRequest = null;
	
	boolean autoUpdateActive = true;
	public Configuration config = null;
	ODBCConnector odbcConnector = null;

	private int totalBlocks = 0;

	public void processRequests() {
		while (true) {
			System.out.println("Waiting for requestQueue");
			String requestXml = null;
			try {
				currentRequest = requestQueue.take();
				System.out.println("Got new request from requestQueue");
				if (!currentRequest.queueFileName.isEmpty())
					requestXml = Utility.getXml(currentRequest.queueFileName);
				else
					requestXml = currentRequest.requestXml;


				setStatus("checking request ...");		
				String requestId = Utility.getElement("RequestId", requestXml);
				String integratorAction = Utility.getElement("IntegratorAction", requestXml);

				XmlRequest request = new XmlRequest(requestXml);

				String serialNumber = request.getSerialNumber();
				boolean liveAccounting = Utility.getBooleanElement("LiveAccounting", requestXml);

				clearText();

				String action = request.getAction();
				String site = request.getSite();				

				// create a response object
				XmlResponse response = new XmlResponse(serialNumber,integratorAction);

				// the response carries the company path of its site
				response.companyPath =  config.getCompanyPath(site);
				if(response.companyPath == null) {
					addToText("Could not find company for site: "+ site + " .");
					addToText("Make sure that company is set correctly in the adapter setup.");
					addToText("Aborting " +action);
					continue;
				}

				setStatus("checking request ...");		
				String path = request.getDataFilePath();
				String apVersion = request.getVersion();
				float apMajorVersion= 0;

				if ((apVersion != null) && (apVersion.length() > 0)) 
					apMajorVersion = Float.parseFloat(apVersion);

				String apSerialNumber = request.getSerialNumber();
				clearText();

				//check version of POS against Sage 50 US version
				int ptMajorVersion = 9999;
				String ptVer = commandReply("<ACTION>GET_PTVERSION</ACTION><SITE>" + site + "</SITE>");
				System.out.println("Sage 50 US version " + ptVer);
				if (ptVer != null && ptVer.contains("."))
				{
					String[] split = ptVer.split("\\.");					
					ptVer=split[0];
					ptMajorVersion=Integer.valueOf(ptVer)-2000;
				}
				else

					addToText("Coult not obtain Sage 50 US Version");

				if (apMajorVersion < ptMajorVersion)
				{
					String msg = "This version of Sage 50 US requires a newer version of AccuPOS.  \r\n" +
							"Please contact your dealer for details.";

					handleResult(msg);

					action="VERSION_MISMATCH";
					response.status="PT_VERSION_MISMATCH";
					response.message= msg;
					websocketReply(response.toXml());						
					continue;
				}

				// -----------------------------------------------------------------------------------
				handleResult(" action " + action + "   site " + site );
				// ------------------------------------------------------------------------------------
				// Export items
				if (action.compareToIgnoreCase("EXPORT_ITEMS") == 0 && autoUpdateActive) {					
					setStatus("Get Items . . . .");
					int requestBlockNum = Utility.getIntElement("BlockNum", requestXml);
					if (requestBlockNum == 0) {
						requestBlockNum = 1;
					}
					int totalCount = 0;

					if (requestBlockNum == 1) {
						totalBlocks = 0;
						totalCount = odbcConnector.getItemsCount(site);
						int BatchSize = 3000;
						totalBlocks = (int) Math.ceil(totalCount / (double) BatchSize);	
						addToLog("totalBlocks="+ totalBlocks);
					}
					
					addToText("\r\n\r\nStarting to export items - Block " + requestBlockNum + " / " + totalBlocks);
					XmlInventory items = new XmlInventory();
					ArrayList itemsList = odbcConnector.getItems(null, null, site, true, requestBlockNum - 1);
					items.setItems(itemsList);

					response.additionalInfoXml += "<TotalBlocks>" + totalBlocks + "</TotalBlocks>";
					response.additionalInfoXml += "<BlockNum>" + requestBlockNum + "</BlockNum>";

					if (itemsList.size() > 0) {
						response.result = items.toXml();	
						sendResponse(response);
						addToText("Finished Exporting Items " + itemsList.size() + " - Block " + requestBlockNum + " / "
								+ totalBlocks);
					} else {
						response.status = "ERROR";
						sendResponse(response);
						addToText("Items not exported, 0 items found - Block " + requestBlockNum + " / "
								+ totalBlocks);
					}
					
				} else if (action.compareToIgnoreCase("EXPORT_ITEMS") == 0 && !autoUpdateActive) {					
					setStatus("Get Items . . . .");
					int requestBlockNum = Utility.getIntElement("BlockNum", requestXml);
					if (requestBlockNum == 0) {
						requestBlockNum = 1;
					}
					
					addToLog("requestBlockNum="+ requestBlockNum);

					if (requestBlockNum == 1) {
						busy();
						String command = "<ACTION>EXPORT_ITEMS</ACTION><SITE>" + site + "</SITE>"; 
						

						addToLog("Exporting items. blockNum="+ requestBlockNum);

						int trys = 3;
						boolean exportDone = false;
						String result ="";

						while ((exportDone == false) && (trys > 0)) {
							result = commandReply(command);
							exportDone = result.equals("Success");
							trys--;
						}

						boolean isGood = result.equals("Success");
						if (isGood == false) {
							addToLog("Exporting items FAILED! blockNum="+ requestBlockNum);
							response.status = "ERROR";
							addToText("Could not get items from Sage 50 for Block Number" + requestBlockNum + "\nReason: "
									+ response.message);
						}
						else {
							setStatus("Get Items . . . . parsing CSV");
							int totalCount = splitAndParseCSV(userDir + "\\tempfiles\\PtItems.csv", 3000);
							if(totalCount >0) {
								int BatchSize = 3000;
								totalBlocks = (int) Math.ceil(totalCount / (double) BatchSize);	
								addToLog("totalBlocks="+ totalBlocks);
								addToLog("Exporting items SUCCESS! total blocks "+ totalBlocks);
								response.additionalInfoXml += "<TotalBlocks>" + totalBlocks + "</TotalBlocks>";

								response.additionalInfoXml += "<BlockNum>" + requestBlockNum + "</BlockNum>";
								response.result = Utility.getXml(userDir + "\\tempfiles\\ApItems." + requestBlockNum + ".xml");
								response.status="OK";
								if(response.result == null || response.result.isEmpty()) {
									response.status = "ERROR";
									response.message = "Adapter could not read "+ userDir + "\\tempfiles\\ApItems." + requestBlockNum + ".xml";
								}

								addToText("Sending items block " + requestBlockNum + "/" + totalBlocks);
							}else {
								addToText( "Items not exported.");
								response.status = "ERROR";
								response.message = "Items not exported.";
							}
							sendResponse(response);
						}
					} else {
						addToText("Sending items block " + requestBlockNum + "/" + totalBlocks);
						response.additionalInfoXml += "<TotalBlocks>" + totalBlocks + "</TotalBlocks>";
						response.additionalInfoXml += "<BlockNum>" + requestBlockNum + "</BlockNum>";
						response.result = Utility.getXml(userDir + "\\tempfiles\\ApItems." + requestBlockNum + ".xml");	
						sendResponse(response);
					}

					idle();
				}

				// ------------------------------------------------------------------------------------
				// Export Customers
				if (action.compareToIgnoreCase("EXPORT_CUSTOMERS") == 0 && autoUpdateActive) {					
					setStatus("Get customers . . . ");

					int requestBlockNum = Utility.getIntElement("BlockNum", requestXml);
					if (requestBlockNum == 0) {
						requestBlockNum = 1;
					}

					int totalCount=0;
					if (requestBlockNum == 1) {
						totalBlocks = 0;
						totalCount = odbcConnector.getItemsCount(site);
						int BatchSize = 3000;
						totalBlocks = (int) Math.ceil(totalCount / (double) BatchSize);	
						addToLog("totalBlocks="+ totalBlocks);
						String taxCodes = getTaxCodesXml(site);
						response.result +=  taxCodes;
					}
					addToText("Starting to export customers - Block " + requestBlockNum
							+ " / " + totalBlocks);
					XmlARCustomers customers = new XmlARCustomers();
					ArrayList customersList = odbcConnector.getCustomers(null, null, site, true, requestBlockNum - 1);
					customers.setCustomers(customersList);

					response.additionalInfoXml += "<TotalBlocks>" + totalBlocks + "</TotalBlocks>";
					response.additionalInfoXml += "<BlockNum>" + requestBlockNum + "</BlockNum>";

					if (customersList.size() > 0) {
						response.result +=  customers.toXml(false);
						sendResponse(response);
						addToText("Finished Exporting Customers "
								+ customersList.size() + " - Block "
								+ requestBlockNum + " / " + totalBlocks);
					} else {
						response.status = "ERROR";
						sendResponse(response);
						addToText("Customers not exported, 0 customers found - Block "
								+ requestBlockNum + " / " + totalBlocks);
					}		
				}else if (action.compareToIgnoreCase("EXPORT_CUSTOMERS") == 0 && !autoUpdateActive)
				{					
					setStatus("Get Customers . . . .");
					int requestBlockNum = Utility.getIntElement("BlockNum", requestXml);
					if (requestBlockNum == 0) {
						requestBlockNum = 1;
					}
					addToLog("requestBlockNum="+ requestBlockNum);


					if (requestBlockNum == 1) {
						busy();
						String taxCodes = getTaxCodesXml(site);
						response.result +=  taxCodes;
						
						String command = "<ACTION>EXPORT_CUSTOMERS</ACTION><SITE>" + site + "</SITE>";
						
						
						addToLog("Exporting customers. blockNum="+ requestBlockNum);

						int trys = 3;
						boolean exportDone = false;
						String result ="";

						while ((exportDone == false) && (trys > 0)) {
							result = commandReply(command);
							exportDone = result.equals("Success");
							trys--;
						}

						boolean isGood = result.equals("Success");
						if (isGood == false) {
							addToLog("Exporting customers FAILED! blockNum="+ requestBlockNum);
							response.status = "ERROR";
							addToText("Could not get customers from Sage 50 US for Block Number " + requestBlockNum + "\nReason: "
									+ response.message);
						}
						else {
							setStatus("Get Customers . . . . parsing CSV");
							int totalCount = splitAndParseCSV(	userDir + "\\tempfiles\\PtCustomers.csv", 3000);
							if(totalCount >0) {
								int BatchSize = 3000;
								totalBlocks = (int) Math.ceil(totalCount / (double) BatchSize);	
								addToLog("totalBlocks="+ totalBlocks);
								addToLog("Exporting customers SUCCESS! total blocks "+ totalBlocks);
								response.additionalInfoXml += "<TotalBlocks>" + totalBlocks + "</TotalBlocks>";
								response.additionalInfoXml += "<BlockNum>" + requestBlockNum + "</BlockNum>";
								String apCustomers = Utility.getXml(userDir + "\\tempfiles\\ApCustomers." + requestBlockNum + ".xml");
								response.status="OK";
								if(apCustomers == null || apCustomers.isEmpty()) {
									response.status = "ERROR";
									response.message = "Adapter could not read "+ userDir + "\\tempfiles\\ApCustomers." + requestBlockNum + ".xml";
								}else
									response.result +=  apCustomers;

								addToText("Sending customers block " + requestBlockNum + "/" + totalBlocks);
							}else {
								addToText( "Customers not exported.");
								response.status = "ERROR";
								response.message = "Customers not exported.";
							}
							sendResponse(response);
						}
					} else {
						addToText("Sending customers block " + requestBlockNum + "/" + totalBlocks);
						response.additionalInfoXml += "<TotalBlocks>" + totalBlocks + "</TotalBlocks>";
						response.additionalInfoXml += "<BlockNum>" + requestBlockNum + "</BlockNum>";
						response.result = Utility.getXml(userDir + "\\tempfiles\\ApCustomers." + requestBlockNum + ".xml");	
						sendResponse(response);
					}

					idle();
				}


				else if (action.compareToIgnoreCase("IMPORT_EMPLOYEE_TIMES") == 0) {

					setStatus("Import Employee Times ....");
					ArrayList filesList = importEmployeeTimesIndividual(path, site, requestXml);

					int len = filesList.size();
					boolean success = true;
					for (int i = 0; i < len; i++) {
						String filename = (String) filesList.get(i);
						String command = "<ACTION>IMPORT_TIMES</ACTION><SITE>" + site + "</SITE><FILENAME>" + filename + "</FILENAME>";
						String result = commandReply(command);
						
						handleResult("import  " + filename + " " + result);

						if (result.contains("while importing times"))
							success = false;
					}

					if (!success)
						response.status = "ERROR";

					sendResponse(response);
				} else if (action.compareToIgnoreCase("EXPORT_EMPLOYEES") == 0) {
					setStatus("Get employees . . . ");
					File f = new File(userDir + "\\tempfiles\\PtEmployees.csv");
					f.delete();
					
					String command = "<ACTION>EXPORT_EMPLOYEES</ACTION><SITE>"+ site + "</SITE>";
					String result = commandReply(command);
					
					handleResult(result);

					getEmployees();
					if (result.contains("while exporting employees") || result.contains("Employees not exported")) {
						response.status = "ERROR";
					}

					response.filename = "TcEmployees.xml";
					sendResponse(response);					
				} else if (action.compareToIgnoreCase("IMPORT_ITEMS") == 0) {
					removeCsvFiles();
					setStatus("Import Items ....");					
					if (importItems(path, site, requestXml)) {
						boolean failed = false;
						String command = "<ACTION>IMPORT_ITEMS</ACTION><SITE>" + site + "</SITE>"; 
						


						String thisResult = commandReply(command);
						if (thisResult.contains("FAILED") || thisResult.contains("ERROR"))
						{
							logger.log("error importing items");
							handleResult("error importing PtNewItems.xml " + thisResult);
							if(apMajorVersion>9.0)
								emailNotice("error importing PtNewItems.xml <br>"+thisResult,"Items Import Failed.  Serial Number: " + apSerialNumber);
							failed=true;
						}
						if (thisResult.indexOf("WARNING") >=0)
						{
							logger.log("warning importing PtNewItems.xml ");
							handleResult("warning importing PtNewItems.xml " + thisResult);
						}
						if (!failed)
							handleResult("New items import completed successfully");
						else
							response.status="ERROR";
					} 
					else {
						testResults += "<br>\r\n\r\n**** ITEMS NOT IMPORTED ****";
						if(apMajorVersion>9.0)
							emailNotice("error preparing files for new items import " + path + "\n<br>" + testResults,"New Items Import Failed. "+apSerialNumber);
						handleResult(testResults);	 
						response.status="ERROR";
					}						

					response.filename = "ApItems.xml";
					sendResponse(response);
				}

				// ------------------------------------------------------------------------------------
				// Import Sales
				else if (action.compareToIgnoreCase("IMPORT_SALES") == 0) {

					boolean failed = false;
					boolean isResend = Utility.getBooleanElement("IsResend", requestXml);
					String till = Utility.getElement("zTill", requestXml);
					String sequence = Utility.getElement("zSequence", requestXml);
					boolean hasImportedInvoiceSales = false; 

					response.additionalInfoXml += "<Till>" + till + "</Till><Sequence>" + sequence + "</Sequence>";

					removeCsvFiles();

					setStatus("Import Sales ....");
					boolean includeSerialNumbers = true;
					if (importSales(path, includeSerialNumbers, site, requestXml, response)) {
						boolean isRetry = Utility.getBooleanElement("IsRetry", requestXml);		
						Hashtable missingCustomers = new Hashtable();
						Hashtable missingItems = new Hashtable();
						response.status="";

						
						String command = "<ACTION>IMPORT_NEW_CUSTOMERS</ACTION><SITE>" + site + "</SITE>"; 
						String result = commandReply(command);
						
						
						command = "<ACTION>IMPORT_ITEMS</ACTION><SITE>" + site + "</SITE>";
						result = commandReply(command);
						

						int len = csvList.size();
						for (int i = 0; i < len; i++) {
							String filepath = (String) csvList.get(i);
							
							command = "<ACTION>IMPORT_INVOICE</ACTION><SITE>" + site + "</SITE><FILENAME>"+filepath+"</FILENAME>";
							String thisResult = commandReply(command);
							
							if (!(thisResult.contains("FAILED") || thisResult.contains("ERROR")))
								hasImportedInvoiceSales = true;
							
							else {
								response.message += "Failed to import " + filepath + ". <br>\r\n";
								logger.log("error importing " + filepath);
								handleResult("error importing " + filepath + " " + thisResult);
								failed=true;

								if(failed && thisResult.contains("This happened for Field Name: Item ID")) {
									getMissingItemsFromInvoice(filepath,missingItems,site);
								}
								else if (failed && thisResult.contains("This happened for Field Name: Customer ID")) {
									getMissingCustomersFromInvoice(filepath,missingCustomers,site);
								}								
							}							
							if ((thisResult.indexOf("WARNING")) >=0)
							{
								logger.log("warning importing " + filepath );
								handleResult("warning importing " + filepath + " - " + thisResult);
							}												
						}					

						String missingMsg = "";

						if (!missingItems.isEmpty()) {
							String msg = "Items not found in Sage 50: ";
							String missingItemsXml =  "<MissingItems>";
							ArrayList list = new ArrayList(missingItems.keySet());
							int itemsLen = list.size();
							for (int i = 0; i < itemsLen; i++) {
								String id = (String) list.get(i);
								missingItemsXml += "<AccountingRef>" + id + "</AccountingRef>";
								msg += id + ", ";
							}
							missingItemsXml += "</MissingItems>";
							if(!isRetry)
								response.additionalInfoXml += missingItemsXml;
							handleResult(msg);
							missingMsg += msg;
						}

						if (!missingCustomers.isEmpty()) {
							String msg = "Customers not found in Sage 50: ";
							String missingCustomersXml =  "<MissingCustomers>";
							ArrayList list = new ArrayList(missingCustomers.keySet());
							int itemsLen = list.size();
							for (int i = 0; i < itemsLen; i++) {
								String id = (String) list.get(i);
								missingCustomersXml += "<AccountingRef>" + id + "</AccountingRef>";
								msg += id + ", ";
							}
							missingCustomersXml += "</MissingCustomers>";
							if(!isRetry)
								response.additionalInfoXml += missingCustomersXml;
							handleResult(msg);
							missingMsg += ("<br>" + msg);
						}


						if (!missingCustomers.isEmpty() || !missingItems.isEmpty()) {
							String msg = "Some items/customers are missing in Sage 50.<br>\r\nTry to resend till" + till	+ " sequence " + sequence;
							textOut.addToText(msg);	
							showMessageDialog(msg);
							response.message += msg  +  "<br>\r\n"+ missingMsg + "<br>\r\n";
						}

						if (!failed) {
							
							command = "<ACTION>IMPORT_CASH_RECEIPTS</ACTION><SITE>" + site + "</SITE>";

							String thisResult = commandReply(command);
							
							
							failed = false;
							if (thisResult.contains("FAILED") || thisResult.contains("ERROR")) {
								String message = "error importing tendering adjustments. ";
								response.message += message + " <br>\r\n";
								logger.log(message);
								handleResult(message + thisResult);
								failed=true;
							}

							if (!failed) 
								handleResult("tendering adjustments import completed successfully.");						
						}

						if (!failed) {
							command = "<ACTION>IMPORT_CASH_JOURNAL</ACTION><SITE>" + site + "</SITE>";
							
							String thisResult = commandReply(command);
							
							
							failed = false;
							if (thisResult.contains("FAILED") || thisResult.contains("ERROR"))
							{
								String message = "error importing journal.";
								
								response.message += message + " <br>\r\n";
								logger.log(message);
								handleResult(message + thisResult);
								failed=true;
							}

							if (!failed) {
								handleResult("tendering journal import completed successfully.");
								handleResult("invoices import completed successfully");
							}
						}
					} else {
						failed = true;
						testResults += "<br>\r\n\r\n**** SALES NOT IMPORTED ****";
						handleResult(testResults);	 
					}

					if(hasImportedInvoiceSales && !isResend && liveAccounting) 
					{												
						//a sale was imported: void the corresponding live invoice
						String invoceRefNum = "L"+till+sequence;
						String company = config.getCompanyPath(site);

						StringBuilder sb = new StringBuilder();
						sb.append("<Action>VoidLiveInvoice</Action>");
						sb.append("<InvoiceRefNum>"+invoceRefNum+"</InvoiceRefNum>");                            
						sb.append("<Company>"+company+"</Company>");

						String xml = liveApi.sendLiveApiRequest(sb.toString());

						String message = Utility.getElement("Message", xml);
						String status = Utility.getElement("Status", xml);

						if(status.equals("OK"))
							addToText("Live Invoice "+invoceRefNum+ "Voided.");

						addToText(message);
					}					

					if(response.status.isEmpty()) {
						if(hasImportedInvoiceSales && failed)
							response.status = "PARTIAL";
						else if(failed)
							response.status = "ERROR";
						else 
							response.status = "OK";
					}

					if(response.status.equals("OK"))
						addToText("Sales imported into Sage 50, till " + till + " sequence " + sequence);
					else
						addToText("Sales Import Failed for till " + till + ", sequence " + sequence);

					setStatus("Waiting");
					sendResponse(response);
				} else if (action.compareToIgnoreCase("IMPORT_LIVE_SALES") == 0) {

					String till = Utility.getElement("zTill", requestXml);
					String sequence = Utility.getElement("zSequence", requestXml);

					removeCsvFiles();								

					setStatus("Import Live Sales ....");
					if (!importLiveSales(path, site, requestXml)) {                       
						testResults += "<br>\r\n\r\n**** LIVE SALES NOT IMPORTED ****";
						if(apMajorVersion>9.0)
							emailNotice("error preparing files for sales import " + path + "\n<br>"+ testResults, 
									"Sales Import Failed. Till: "+ till+ " Sequence: " + sequence + " Serial Number: "+apSerialNumber);
						handleResult(testResults);	 
						response.status="ERROR";
					}

					sendResponse(response);
				}


				// ------------------------------------------------------------------------------------
				else if (action.compareToIgnoreCase("IMPORT_INVENTORY_ADJUSTMENTS") == 0) {
					setStatus("Import Inventory Adjustments ....");
					importInventoryAdjustments(path, site, requestXml);
					
					String command = "<ACTION>IMPORT_ADJUSTMENTS</ACTION><SITE>" + site + "</SITE>";
					
					
					String result = commandReply(command);
					if (result.contains("Inventory Adjustments import completed successfully") ==false)
					{
						response.status="ERROR";
						result = result + "\r\nError: Inventory Item Adjustments not imported into Peachtree";
					}else
					{
						result =  "Inventory Item Adjustments imported into Peachtree.";
					}
					handleResult(result);
					sendResponse(response);
				}
				
				else if (action.compareToIgnoreCase("IMPORT_INVENTORY_RECEIPTS") == 0)
				{
					setStatus("Import Inventory Item Receipts ....");
					busy();
					importInventoryReceipts(path, site, requestXml);									

					String command = "<ACTION>IMPORT_ITEM_RECEIPTS</ACTION><SITE>" + site + "</SITE>";
					
					
					String result = commandReply(command);
					if (result.contains("Inventory Receipts import completed successfully") ==false)
					{
						response.status="ERROR";
						result = result +"\r\nError: Inventory Item Receipts not imported into Peachtree";
					}else
					{
						result =   "Inventory Item Receipts imported into Peachtree.";						
					}

					handleResult(result);	
					idle();
					sendResponse(response);
				}

			}
			catch (InterruptedException ex) {
				ex.printStackTrace();
				addToText("Error pulling request from queue");
				logger.log(ex);
			}
			catch (Exception ex) {
				ex.printStackTrace();
				addToText("Error while processing request");
				logger.log(ex);
			}
			finally
			{
				currentRequest = null;
				setStatus("waiting . . . ");
			}				
		}// end of most outer while loop
	}	
}
