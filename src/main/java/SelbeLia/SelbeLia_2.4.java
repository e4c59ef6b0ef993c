package SelbeLia;

import AccuServerBase.Utility;

import ApAdapterLive.ApAdapterLive_2;
import ApAdapterLive.CSVFileParser;

import IntegratorDataObjects.XmlARCustomers;
import IntegratorDataObjects.XmlCustomer;
import IntegratorDataObjects.XmlEmployee;
import IntegratorDataObjects.XmlEmployeeTime;
import IntegratorDataObjects.XmlEmployeeTimes;
import IntegratorDataObjects.XmlPrEmployees;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

@SuppressWarnings("unchecked")
public class SelbeLia_2 extends ApAdapterLive_2 {

    public ArrayList purchaseOrdersList = null;

    class PurchaseOrder {

        String poNumber;
        ArrayList lines = null;

        public PurchaseOrder(String poNumber) {
            this.poNumber = poNumber;
            lines = new ArrayList();
        }//public PurchaseOrder(String poNumber)

        public void addLine(String itemCode, int line) {
            lines.add(new PurchaseOrderLine(itemCode, line));
        }//public void addLine(String itemCode, int line)

        public int getLineNumber(String itemCode) {
            int result = -1;
            result = lines.indexOf(new PurchaseOrderLine(itemCode, 1));
            if (result > -1) {
                PurchaseOrderLine thisLine = (PurchaseOrderLine) lines.get(result);
                if (thisLine != null) {
                    result = thisLine.line;
                }
            }
            return result;
        }//public int getLineNumber(String itemCode)

        @Override
        public boolean equals(Object source) {
            if (source.getClass() == PurchaseOrder.class) {
                return poNumber.compareToIgnoreCase(((PurchaseOrder) source).poNumber) == 0;
            }
            return false;
        }
    }//class PurchaseOrder

    /**
     * Write the employee time tickets to one Peachtree XML file per employee
     */
    public ArrayList importEmployeeTimesIndividual(String datapath, String site, String xml) {
        ArrayList filesList = new ArrayList();
        String userDir = System.getProperty("user.dir");
        File timesFileXML = new File(userDir + "tempfiles//" + datapath);
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yy");
        SimpleDateFormat durationFormat = new SimpleDateFormat("HH:mm:ss");
        durationFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        DecimalFormat decimalFormat1 = new DecimalFormat("######0.00");
        DecimalFormat decimalFormat = new DecimalFormat("000");
        boolean logged = false;

        try {
            XmlEmployeeTimes employeeTimes = new XmlEmployeeTimes(xml);
            List timesList = employeeTimes.getEmployeeTimes();
            int len = timesList.size();
            handleResult("preparing to import times");
            Writer timesPt = null;
            String currentEmployee = "";
            int pass = 0;
            for (int count = 0; count < len; count++) {
                XmlEmployeeTime timeDetail = (XmlEmployeeTime) timesList.get(count);
                String employeeId = timeDetail.getEmployeeId();
                if (employeeId.compareToIgnoreCase(currentEmployee) != 0) {
                    if (timesPt != null) {
                        timesPt.write("</PAW_TimeTicketRegister>\n");
                        timesPt.close();
                    }
                    String timesPath = userDir + "\\tempfiles\\PtTimes" + employeeId + ".xml";
                    File tempFile = new File(timesPath);
                    String timesFolder = new File(userDir + "\\tempfiles\\PtTimes.xml").getCanonicalFile().getParent();
                    if (timesFolder == null || !timesFolder.equals(tempFile.getCanonicalFile().getParent())) {
                        throw new IOException("invalid employee id for times file: " + employeeId);
                    }//if (timesFolder == null || ...)
                    if (tempFile.exists()) {
                        tempFile.delete();
                    }//if (tempFile.exists())
                    timesPt = new OutputStreamWriter(new FileOutputStream(timesPath), "UTF-8");
                    timesPt.write("<PAW_TimeTicketRegister xmlns:paw=\"urn:schemas-peachtree-com/paw8.02-datatypes\" xmlns:xsi=\"http://www.w3.org/2000/10/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2000/10/XMLSchema-datatypes\">\n");
                    filesList.add(timesPath);
                    currentEmployee = employeeId;
                }//if (employeeId.compareToIgnoreCase(currentEmployee) != 0)
                timesPt.write("<PAW_TimeTicketRegister xsi:type=\"paw:TimeTicketRegister\">\n");
                timesPt.write("    <EmployeeOrVendor>0</EmployeeOrVendor>\n");
                timesPt.write("    <RecordedById>" + timeDetail.getEmployeeId() + "</RecordedById>\n");
                GregorianCalendar calendar = new GregorianCalendar();
                String time = "" + timeDetail.getClockOut().getTime().getTime();
                int left = 20 - time.length();
                if (left > timeDetail.getEmployeeId().length()) {
                    left = timeDetail.getEmployeeId().length();
                }//if (left > timeDetail.getEmployeeId().length())
                String ticket = timeDetail.getEmployeeId().substring(0, left) + time;
                timesPt.write("    <TicketNumber xsi:type=\"paw:id\">" + ticket + "</TicketNumber>\n");
                timesPt.write("    <TicketDate>" + format.format(timeDetail.getClockOut().getTime()) + "</TicketDate>\n");
                timesPt.write("    <UsedInSalesInvoice>FALSE</UsedInSalesInvoice>\n");
                timesPt.write("    <ActivityItemId>Payroll</ActivityItemId>\n");
                timesPt.write("    <CustomerOrJobOrAdm>3</CustomerOrJobOrAdm>\n");
                timesPt.write("    <PayLevel>" + timeDetail.getPayLevel() + "</PayLevel>\n");
                timesPt.write("    <UsedInPayroll>FALSE</UsedInPayroll>\n");
                timesPt.write("    <ManualOrTimedOption>1</ManualOrTimedOption>\n");
                timesPt.write("     <Break>0:00</Break>\n");
                long duration = timeDetail.getTotal();
                timesPt.write("     <Duration>" + durationFormat.format(duration) + "</Duration>\n");
                timesPt.write("     <BillingType>0</BillingType>\n");
                timesPt.write("     <BillingRate>0.00000</BillingRate>\n");
                timesPt.write("     <BillingStatus>2</BillingStatus>\n");
                timesPt.write("     <BillingAmount>0.00</BillingAmount>\n");
                timesPt.write("</PAW_TimeTicketRegister>\n");
            }//for (int count = 0; count < len; count++)
            if (timesPt != null) {
                timesPt.write("</PAW_TimeTicketRegister>\n");
                timesPt.close();
            }//if (timesPt != null)
            timesFileXML.delete();
        } catch (Exception e) {
            handleException(e);
        }//try
        return filesList;
    }//public ArrayList importEmployeeTimesIndividual(String datapath, String site, String xml)

    public void getEmployees() {
        String userDir = System.getProperty( "user.dir" );
        File employeesFile = new File(userDir + "\\tempfiles\\PtEmployees.csv");
        long fileLen = employeesFile.length();
        try {
            Thread.currentThread().sleep(1000);
            setStatus(" waiting for Employees from Peachtree . . . ");
        } catch (Exception e) {
            handleException(e);
        }//try;
        while (fileLen != employeesFile.length()) {
            fileLen = employeesFile.length();
            try {
                Thread.currentThread().sleep(1000);
            } catch (Exception e) {
                handleException(e);
            }
        }//while (fileLen != employeesFile.length())
        int timeout = 30;
        while ((!employeesFile.canWrite()) && timeout > 0) {
            try {
                Thread.currentThread().sleep(1000);
            } catch (Exception e) {
                handleException(e);
            }//try
            timeout--;
        }//while ((!employeesFile.canWrite()) && timeout > 0)
        if (!employeesFile.canWrite()) {
            logger.log("timeout waiting for access to PtEmployees.csv ");
            return;
        }//if (!employeesFile.canWrite())
        /**
        * Try to parse the CSV into an array, retrying on failure
        */
        CSVFileParser parser = new CSVFileParser();

        ArrayList employeesList = null;
        int trys = 3;
        boolean done = false;
        while (!done && trys > 0) {
            try {
                startCounter("parsing record ");
                employeesList = parser.parse(employeesFile, "ISO-8859-1", textOut);
                done = true;
            } catch (Exception e) {
                if (trys > 0) {
                     trys--;
                     setStatus("problem reading input file, retrying ....");
                     try {
                         Thread.currentThread().sleep(3000);
                     } catch (Exception sleepException) {
                         handleException(sleepException);
                     }//try;
                } else {
                    handleException(e);
                }//if (trys > 0) 
            }//try
        }//while (! done && trys > 0)
        
        try {
            int len = employeesList.size();
            if (len <= 0) {
            } else {
                ArrayList headings = (ArrayList) employeesList.get(0);
                XmlPrEmployees prEmployees = new XmlPrEmployees();
                ArrayList employeeList = new ArrayList();
                startCounter("adding to XML record ");
                for (int i = 1; i < len; i++) {
                    incrementCounter(1);
                    ArrayList aLine = (ArrayList) employeesList.get(i);
                    XmlEmployee employeeType = new XmlEmployee();
                    employeeType.setEmployeeClass("");

                    int pos = getFieldPosition("Employee ID", headings);
                    String accountingId = "";
                    if (pos >= 0) {
                        accountingId = insertSpecial((String)aLine.get(pos));
                        employeeType.setEmployeeAccountingId(insertSpecial((String)aLine.get(pos)));
                    }//if (pos >= 0)

                    pos = getFieldPosition("ID", headings);
                    if (pos >= 0) {
                        String id = (String)aLine.get(pos);
                        if (id != null && id.length() > 0) {
                            employeeType.setEmployeeId(insertSpecial((String)aLine.get(pos)));
                        } else {
                            employeeType.setEmployeeId(accountingId);
                        }//if (id != null && id.length() > 0)
                    } else {
                        employeeType.setEmployeeId(accountingId);
                    }//if (pos >= 0)

                    String inactive = "";
                    pos = getFieldPosition("Inactive",headings);
                    if (pos >= 0) {
                        inactive = (String) aLine.get(pos);
                    }
                    boolean active = inactive.compareToIgnoreCase("FALSE") == 0;
                    if (active) {
                        pos = getFieldPosition("Employee Name",headings);
                        if (pos >= 0) {
                            employeeType.setEmployeeName(insertSpecial((String)aLine.get(pos)));
                        }//if (pos >= 0)

                        pos = getFieldPosition("Employee Type",headings);
                        employeeType.setManager(false);
                        if (pos >= 0) {
                            String type = (String) aLine.get(pos);
                            if (type.indexOf("Manager") >= 0) {
                                employeeType.setManager(true);
                            }//if (type.indexOf("Manager") >= 0)
                        }//if (pos >= 0)
                        String payTypeName = "Pay Info-Use Standard ";
                        for (int p = 0; p < 20; p++) {
                            String thisPayName = payTypeName + (p + 1);
                            pos = getFieldPosition(thisPayName,headings);
                            if (pos >= 0) {
                                String use = (String) aLine.get(pos);
                                boolean paytype = use.compareToIgnoreCase("True") == 0;
                                // Fill in the pay level flags
                                switch (p) {
                                    case 0:  employeeType.setPayLevel1(paytype);  break;
                                    case 1:  employeeType.setPayLevel2(paytype);  break;
                                    case 2:  employeeType.setPayLevel3(paytype);  break;
                                    case 3:  employeeType.setPayLevel4(paytype);  break;
                                    case 4:  employeeType.setPayLevel5(paytype);  break;
                                    case 5:  employeeType.setPayLevel6(paytype);  break;
                                    case 6:  employeeType.setPayLevel7(paytype);  break;
                                    case 7:  employeeType.setPayLevel8(paytype);  break;
                                    case 8:  employeeType.setPayLevel9(paytype);  break;
                                    case 9:  employeeType.setPayLevel10(paytype); break;
                                    case 10: employeeType.setPayLevel11(paytype); break;
                                    case 11: employeeType.setPayLevel12(paytype); break;
                                    case 12: employeeType.setPayLevel13(paytype); break;
                                    case 13: employeeType.setPayLevel14(paytype); break;
                                    case 14: employeeType.setPayLevel15(paytype); break;
                                    case 15: employeeType.setPayLevel16(paytype); break;
                                    case 16: employeeType.setPayLevel17(paytype); break;
                                    case 17: employeeType.setPayLevel18(paytype); break;
                                    case 18: employeeType.setPayLevel19(paytype); break;
                                    case 19: employeeType.setPayLevel20(paytype); break;
                                }//switch (p)
                            }//if (pos >= 0)
                        }//for (int p = 0; p < 20; p++)

                        employeeList.add(employeeType);
                    }//if (active)
                }//for
                prEmployees.setEmployees(employeeList);
                try {
                    Utility.writeXml("TcEmployees.xml", prEmployees.toXml());
                } catch (java.io.IOException e) {
                    handleException(e);
                }//try
            }//if
        } catch( Exception ex ){
            handleException( ex );
        }// catch

    }//public void getEmployees()

    public void getCustomers() {
        String userDir = System.getProperty( "user.dir" );
        File customersFile = new File(userDir + "\\tempfiles\\PtCustomers.csv");
        long fileLen = customersFile.length();
        try {
            Thread.currentThread().sleep(1000);
            setStatus(" waiting for Peachtree . . . ");
        } catch (Exception e) {
            handleException(e);
        }//try;
        while (fileLen != customersFile.length()) {
            fileLen = customersFile.length();
            try {
                Thread.currentThread().sleep(1000);
            } catch (Exception e) {
                handleException(e);
            }
        }//while (fileLen != customersFile.length())
        int timeout = 30;
        while ((!customersFile.canWrite()) && timeout > 0) {
            try {
                Thread.currentThread().sleep(1000);
            } catch (Exception e) {
                handleException(e);
            }//try
            timeout--;
        }//while ((!customersFile.canWrite()) && timeout > 0)
        if (!customersFile.canWrite()) {
            logger.log("timeout waiting for access to PtCustomers.csv ");
            return;
        }//if (!customersFile.canWrite())
        XmlARCustomers arCustomers = parseCSVCustomers(customersFile);
        try {
            Utility.writeXml("ApCustomers.xml",arCustomers.toXml(false));
        } catch (IOException ioException) {
            handleException(ioException);
        }//try
    }//public void getCustomers()
    
    XmlARCustomers parseCSVCustomers(File file) {

        CSVFileParser parser = new CSVFileParser();

        ArrayList customersList = null;
        int trys = 3;
        boolean done = false;
        while (!done && trys > 0) {
            try {
                startCounter("parsing record ");
                customersList = parser.parse(file, "ISO-8859-1", textOut);
                done = true;
            } catch (Exception e) {
                if (trys > 0) {
                     trys--;
                     setStatus("problem reading input file, retrying ....");
                     try {
                         Thread.currentThread().sleep(3000);
                     } catch (Exception sleepException) {
                         handleException(sleepException);
                     }//try;
                } else {
                    handleException(e);
                }//if (trys > 0)
            }//try
        }//while (! done && trys > 0)

        XmlARCustomers arCustomers = new XmlARCustomers();
        arCustomers.setCustomers(new ArrayList());
        
        try {
            int len = customersList.size();
            if (len <= 0) {
            } else {
                ArrayList headings = (ArrayList) customersList.get(0);
                ArrayList customerList = new ArrayList();
                startCounter("adding to XML record ");
                for (int i = 1; i < len; i++) {
                    incrementCounter(1);
                    ArrayList aLine = (ArrayList) customersList.get(i);
                    XmlCustomer customerType = new XmlCustomer( "", "", false, false,
                            "", "","","","","","","","","","","","","","","",0,0.0,"" );

                    int pos = getFieldPosition("Customer ID", headings);
                    if (pos >= 0) {
                        customerType.setCustomerId(insertSpecial((String)aLine.get(pos)).trim());
                    }//if (pos >= 0)

                    pos = getFieldPosition("Customer Name", headings);
                    if (pos >= 0) {
                        customerType.setCustomerName(insertSpecial((String)aLine.get(pos)).trim());
                    }//if (pos >= 0)

                    pos = getFieldPosition("Contact",headings);
                    if (pos >= 0) {
                        customerType.setCustomerContact(insertSpecial((String)aLine.get(pos)).trim());
                    }//if (pos >= 0)

                    pos = getFieldPosition("Bill to Address-Line One",headings);
                    if (pos >= 0) {
                        customerType.setCustomerAddress1(insertSpecial((String)aLine.get(pos)).trim());
                    }//if (pos >= 0)

                    pos = getFieldPosition("Bill to Address-Line Two",headings);
                    if (pos >= 0) {
                        customerType.setCustomerAddress2(insertSpecial((String)aLine.get(pos)).trim());
                    }//if (pos >= 0)

                    pos = getFieldPosition("Bill to City",headings);
                    if (pos >= 0) {
                        customerType.setCustomerCity(insertSpecial((String)aLine.get(pos)).trim());
                    }//if (pos >= 0)

                    pos = getFieldPosition("Bill to State",headings);
                    if (pos >= 0) {
                        customerType.setCustomerState(insertSpecial((String)aLine.get(pos)).trim());
                    }//if (pos >= 0)

                    pos = getFieldPosition("Bill to Zip",headings);
                    if (pos >= 0) {
                        customerType.setCustomerZip(insertSpecial((String)aLine.get(pos)).trim());
                    }//if (pos >= 0)

                    pos = getFieldPosition("Customer Type",headings);
                    if (pos >= 0) {
                        customerType.setCustomerType(insertSpecial((String)aLine.get(pos)).trim());
                    }//if (pos >= 0)

                    pos = getFieldPosition("Telephone 1",headings);
                    if (pos >= 0) {
                        customerType.setCustomerPhone(insertSpecial((String)aLine.get(pos)).trim());
                    }//if (pos >= 0)

                    pos = getFieldPosition("Fax Number",headings);
                    if (pos >= 0) {
                        customerType.setCustomerFax(insertSpecial((String)aLine.get(pos)).trim());
                    }//if (pos >= 0)

                    pos = getFieldPosition("Customer E-mail",headings);
                    if (pos >= 0) {
                        customerType.setCustomerEmail(insertSpecial((String)aLine.get(pos)).trim());
                    }//if (pos >= 0)

                    pos = getFieldPosition("Pricing Level",headings);
                    if (pos >= 0) {
                        int priceLevel = new Double( (String) aLine.get(pos) ).intValue();
                        priceLevel = (int)(priceLevel + 1);
                        customerType.setCustomerPriceLevel(priceLevel);
                    }//if (pos >= 0)

                    pos = getFieldPosition("Credit Limit",headings);
                    if (pos >= 0) {
                        customerType.setCustomerCreditLimit(
                                Double.parseDouble(fixString((String)aLine.get(pos))));
                    }//if (pos >= 0)

                    pos = getFieldPosition("Current Balance",headings);
                    if (pos >= 0) {
                        customerType.setCustomerBalance(
                                Double.parseDouble(fixString((String)aLine.get(pos))));
                    }//if (pos >= 0)

                    pos = getFieldPosition("Due Days",headings);
                    if (pos >= 0) {
                        customerType.setCustomerDueDays( Integer.valueOf((String)aLine.get(pos))) ;
                    }//if (pos >= 0)

                    pos = getFieldPosition("Discount Days",headings);
                    if (pos >= 0) {
                        customerType.setCustomerDiscountDays( Integer.valueOf((String)aLine.get(pos))) ;
                    }//if (pos >= 0)

                    pos = getFieldPosition("Discount Percent",headings);
                    if (pos >= 0) {
                        customerType.setCustomerDiscountPercent( Double.valueOf((String)aLine.get(pos))) ;
                    }//if (pos >= 0)

                    pos = getFieldPosition("Bill to Sales Tax Code",headings);
                    if (pos < 0) {
                        pos = getFieldPosition("Bill to Sales Tax ID",headings);
                    }//if (pos < 0)
                    
                    boolean taxable = false;
                    if (pos >= 0) {
                        String taxCode = (String)aLine.get(pos);
                        int zeroPos = taxCode.indexOf('0');
                        if(taxCode.length() > 0 && zeroPos < 0 )  {
                            customerType.setCustomerTaxCode(taxCode);
                            taxable = true;
                        }//if (taxCode.length() > 0 && zeroPos < 0)
                    }//if (pos >= 0)

                    pos = getFieldPosition("Customer GUID",headings);
                    if (pos >= 0) {
                        customerType.setAccountingRef(insertSpecial((String)aLine.get(pos)).trim());
                    }//if (pos >= 0)

                    pos = getFieldPosition("Inactive",headings);
                    boolean active = true;
                    if (pos >= 0) {
                        String inactive = (String) aLine.get(pos);
                        if (inactive.compareToIgnoreCase("TRUE") == 0) {
                            customerType.setActive(false); active = false;
                        } else {
                            customerType.setActive(true);
                        }//if (inactive.compareToIgnoreCase("TRUE") == 0)
                    }//if (pos >= 0)

                    String[] contact = customerType.getCustomerContact().split(" ");
                    if (contact.length > 0) {
                        customerType.setCustomerFirstName(contact[0]);
                    }//if (contact.length > 0)
                    if (contact.length > 1) {
                        customerType.setCustomerLastName(contact[1]);
                    }//if (contact.length > 1)

                    customerType.setTaxable(taxable);

                    customerList.add(customerType);
                }//for
                arCustomers.setCustomers(customerList);
            }//if
        } catch( Exception ex ){
            handleException( ex );
        }// catch
        return arCustomers;
    }//parseCSVCustomers(File file)

    PurchaseOrder getPo(String poNumber) {
        int pos = purchaseOrdersList.indexOf(new PurchaseOrder(poNumber));
        if (pos < 0) {
            return null;
        }//if (pos < 0)
        PurchaseOrder thisPo = (PurchaseOrder) purchaseOrdersList.get(pos);
        return thisPo;
    }//PurchaseOrder getPo(String poNumber)

}//public class SelbeLia_2
