/*
 * Reads customers and inventory items from a company database over JDBC and turns them into
 * XmlCustomer and XmlInventoryItem objects. Each public getter opens a connection through
 * getDbConnection and runs a SQL query, with an optional last-saved date window and optional
 * paging. It flattens the rows into XML with resultSetToXml and passes that XML to a parse method,
 * which reads each row element back out with Utility. getItems also loads per-tax-type flags into
 * the shared itemTaxableTypes field, and parseItems indexes into it, so parsing must follow that
 * load. Errors are written through output, and the list getters then return null instead of a
 * list.
 */
package SelbeLia;

import AccuServerBase.Utility;

import IntegratorDataObjects.XmlCustomer;
import IntegratorDataObjects.XmlInventoryItem;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

public class ODBCConnector  {
    /**
     * Owner that supplies configuration (database name, path, server, password) and the text, log
     * and dialog sinks used for reporting.
     */
    private SelbeLia_2 parent;
    /**
     * Rows per page when pagination is on; page n skips n * 3000 rows, so page 2 starts at OFFSET
     * 6000.
     */
    final int pageSize;
    /**
     * Taxable flag for each of the 25 sales tax types, filled by getItems and read by parseItems;
     * stays null until getItems has run its tax-type query.
     */
    boolean[] itemTaxableTypes;

    ODBCConnector(SelbeLia_2 parent) {
        this.parent = parent;
        this.pageSize = 3000;
    }





    /**
     * Returns customers saved between startDate and endDate, or all customers when either bound is
     * null or not after the epoch. Because address1 and Contacts are inner joins, a customer with
     * no address row or no primary contact is left out. A result set is read fully into XML before
     * parsing, and on any exception the message is reported and null is returned, not an empty
     * list.
     */
    @SuppressWarnings({ "null", "unchecked", "rawtypes" })
	public ArrayList getCustomers(Timestamp startDate, Timestamp endDate, String site, boolean pagination, int page) {
   
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        ArrayList result = null;   
        // Bounds are shifted before being inlined as literals in the WHERE clause; the original
        // values are still what decide whether the filter is added.
        Timestamp startDateUTC = toUTCTimestamp(startDate);
        Timestamp endDateUTC = toUTCTimestamp(endDate);

        String query = "SELECT Customers.GUID, Customers.CustomerIsInactive, Customers.CustomerID, Customers.Customer_Bill_Name, address1.AddressLine1, address1.AddressLine2,\n" +
                "address1.City, address1.State, address1.Zip, address1.Country, Customers.Customer_Type, Customers.Phone_Number,Customers.FAX_Number,\n" +
                "Customers.eMail_Address, Customers.PriceLevel, Customers.Balance, Customers.Terms_CreditLimit, Customers.Terms_DueDays,\n" +
                "Customers.Terms_DiscDays, Customers.Terms_DiscountPcnt, address1.TaxCode, Customers.LastSavedAt, CONCAT(Contacts.FirstName, CONCAT(' ', Contacts.LastName)) AS Contact, \n" +
                "Contacts.FirstName, Contacts.LastName, Contacts.MiddleInitial\n" +
                "FROM Customers JOIN Address address1 ON Customers.CustomerRecordNumber = address1.CustomerRecordNumber AND address1.AddressRecordNumber =\n" +
                "(\n" +
                "    SELECT TOP 1 AddressRecordNumber\n" +
                "    FROM Address\n" +
                "    WHERE Customers.CustomerRecordNumber = CustomerRecordNumber\n" +
                ")\n" +
                "JOIN Contacts ON Customers.CustomerRecordNumber = Contacts.CustomerRecord AND Contacts.IsPrimaryContact = 1\n";

        // A zero or negative time means "no bound", so both dates must be real for the window to
        // apply; a single bound alone gives no filter.
        if (startDate != null && startDate.getTime() > 0 && endDate != null && endDate.getTime() > 0) {
            query += "\nWHERE Customers.LastSavedAt >= '" + startDateUTC + "' AND Customers.LastSavedAt <= '" + endDateUTC + "'";
        }

        if (pagination) {
            // Ordering by record number keeps the pages stable, so consecutive page numbers
            // neither overlap nor skip rows.
            query += "ORDER BY Customers.CustomerRecordNumber LIMIT " + pageSize + " OFFSET " + (page * pageSize);
        }
        try{
            // getDbConnection returns null when it fails, and the createStatement call then
            // throws; that lands in the catch below, so a connection failure also yields null.
            conn = this.getDbConnection(site);
            stmt = conn.createStatement();
            rs = stmt.executeQuery(query);
            String resultXml = resultSetToXml(rs, "Customer");  
            result = parseCustomers(resultXml);
        } 
        catch (Exception ex) {
            String message = "Error retreving Customers with JDBC connection.\n";
            message += "Please make sure that Company and ODBC password are set correctly in the adapter and Sage 50.";
            output(message);
            ex.printStackTrace();
        } 
        finally 
        {
            // Each resource is closed on its own, in reverse order of opening, so a failure
            // closing one does not stop the others from closing.
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
        }
        
        return result;
    }




    /**
     * Builds one XmlCustomer per Customer element in the XML made by resultSetToXml, in row order;
     * an empty string gives an empty list.
     */
    ArrayList parseCustomers(String xml) {
        ArrayList list = new ArrayList();
        Vector customersXmlList = Utility.getElementList("Customer", xml);

        int len = customersXmlList.size();
        for (int i = 0; i < len; i++) {
            XmlCustomer customer = new XmlCustomer();
            String thisCustomerXml = (String)customersXmlList.get(i);
            int customerIsInactive = Utility.getIntElement("CustomerIsInactive", thisCustomerXml);
            // The database stores 0 for active; any other value is treated as inactive.
            customer.setActive(customerIsInactive == 0);
            customer.setCustomerId(Utility.getElement("CustomerID", thisCustomerXml));

            customer.setCustomerCompanyName(Utility.getElement("Customer_Bill_Name", thisCustomerXml));
            customer.setCustomerName(Utility.getElement("Customer_Bill_Name", thisCustomerXml));
            // Contact is first name, a space and last name, so trimming removes the stray space
            // when one part is empty, e.g. an empty first name and "Smith" give "Smith".
            customer.setCustomerContact(Utility.getElement("Contact", thisCustomerXml).trim());
            customer.setCustomerFirstName(Utility.getElement("FirstName", thisCustomerXml).trim());
            customer.setCustomerLastName(Utility.getElement("LastName", thisCustomerXml).trim());
            customer.setCustomerMiddleName(Utility.getElement("MiddleInitial", thisCustomerXml).trim());
            customer.setCustomerAddress1(Utility.getElement("AddressLine1", thisCustomerXml));
            customer.setCustomerAddress2(Utility.getElement("AddressLine2", thisCustomerXml));
            customer.setCustomerCity(Utility.getElement("City", thisCustomerXml));
            customer.setCustomerState(Utility.getElement("State", thisCustomerXml));
            customer.setCustomerZip(Utility.getElement("Zip", thisCustomerXml));
            customer.setCustomerCountry(Utility.getElement("Country", thisCustomerXml));
            customer.setCustomerType(Utility.getElement("Customer_Type", thisCustomerXml));
            customer.setCustomerPhone(Utility.getElement("Phone_Number", thisCustomerXml));
            customer.setCustomerFax(Utility.getElement("FAX_Number", thisCustomerXml));
            customer.setCustomerEmail(Utility.getElement("eMail_Address", thisCustomerXml));
            customer.setCustomerBalance(Utility.getDoubleElement("Balance", thisCustomerXml));
            customer.setCustomerCreditLimit(Utility.getDoubleElement("Terms_CreditLimit", thisCustomerXml));
            customer.setCustomerDueDays(Utility.getIntElement("Terms_DueDays", thisCustomerXml));
            customer.setCustomerDiscountDays(Utility.getIntElement("Terms_DiscDays", thisCustomerXml));
            customer.setCustomerDiscountPercent(Utility.getDoubleElement("Terms_DiscountPcnt", thisCustomerXml));
            customer.setCustomerTaxCode(Utility.getElement("TaxCode", thisCustomerXml));
            // The stored level is shifted up by one, so a stored 0 becomes price level 1.
            customer.setCustomerPriceLevel(Utility.getIntElement("PriceLevel", thisCustomerXml) + 1);
            // Taxable only when a tax code is present and has no '0' character anywhere: "TX" is
            // taxable, while "" and "10" are not.
            customer.setTaxable(!customer.getCustomerTaxCode().isEmpty() && !customer.getCustomerTaxCode().contains("0"));
            customer.setAccountingRef(Utility.getElement("GUID", thisCustomerXml));
            list.add(customer);
        }

        return list;
    }

    // Shifts a local timestamp by the current zone offset to get UTC
    Timestamp toUTCTimestamp(Timestamp timestamp) {
        if (timestamp==null){
            return null;
        }

        // The offset is the one in effect now, not at the timestamp's instant, so a date on the
        // other side of a daylight-saving change is shifted by the current offset.
        ZonedDateTime now = ZonedDateTime.now();
        ZoneOffset offset = now.getOffset();
        int offsetSeconds = offset.getTotalSeconds();
        long offsetMiliseconds = offsetSeconds * 1000;
        long milliseconds = timestamp.getTime();
        // Subtracting the offset converts local to UTC: at UTC-05:00 the offset is -18000 s, i.e.
        // -18,000,000 ms, so five hours are added.
        return new Timestamp(milliseconds - offsetMiliseconds);
    }




    /**
     * Counts LineItem rows with a non-null ItemID over a fresh connection; returns 0 if the
     * connection or query fails before a row is read.
     */
    @SuppressWarnings({ "null", "unchecked" })
	public int getItemsCount(String site) {
   
        int totalCount = 0;
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        String query = "SELECT COUNT(ItemID) FROM LineItem";
        try{
            conn = this.getDbConnection(site);
            stmt = conn.createStatement();
            System.out.println("Executing Query");
            rs = stmt.executeQuery(query);
            // A COUNT query returns one row, so the loop sets the total once.
            while (rs.next()){
                totalCount = rs.getInt(1);
            }
        } 
        catch (Exception ex) {
            String message = "Error retreving Items count JDBC connection.\n";
            message += "Please make sure that Company and ODBC password are set correctly in the adapter and Sage 50.";
            output(message);
            ex.printStackTrace();
        } 
        finally 
        {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return totalCount;
    }

    
    /**
     * Returns inventory items saved within the window, or all items when either bound is missing
     * or not after the epoch. One statement runs three queries in sequence: the items, the custom
     * field labels and the sales tax type flags. It parses the combined XML only after the tax
     * flags are loaded. Errors are reported and give null.
     */
    @SuppressWarnings({ "null", "unchecked", "rawtypes" })
	public ArrayList getItems(Timestamp startDate, Timestamp endDate, String site, boolean pagination, int page) {
   
        ArrayList result = null;
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        ResultSet rs2 = null;
        ResultSet rs3 = null;
        Timestamp startDateUTC = toUTCTimestamp(startDate);
        Timestamp endDateUTC = toUTCTimestamp(endDate);

    // The inventory subquery keeps, per item, the InventoryCosts rows at that item's latest
    // TransDate that also have JournalType 15; items without such a row still appear through the
    // LEFT JOIN, with an empty QtyOnHand. chart1 is an inner join, so an item whose sale account
    // has no Chart row is dropped.
    String query = "SELECT LineItem.ItemID, LineItem.ItemClass, LineItem.UPC_SKU, LineItem.ItemDescription, inventory.Quantity AS QtyOnHand,\n" +
    "LineItem.SalesDescription, LineItem.PriceLevel1Amount, LineItem.PriceLevel2Amount,\n" +
    "LineItem.PriceLevel3Amount, LineItem.PriceLevel4Amount, LineItem.PriceLevel5Amount, LineItem.Category AS Type,\n" +
    "chart1.AccountID AS GLSaleAccount, chart2.AccountID AS GLInventoryAccount, chart3.AccountID AS GLCogsAccount, UnitMeasure.UMDescription AS UnitOfMeasure,  \n" +
    "LineItem.CustomField1, LineItem.CustomField2, LineItem.CustomField3, LineItem.CustomField4, LineItem.CustomField5,\n" +
    "LineItem.TaxFlag, LineItem.LaborCost AS Cost,LineItem.Location, Vendors.VendorID, Vendors.Name AS VendorName, LineItem.ItemIsInactive, LineItem.GUID, LineItem.LastSavedAt \n" +
    "FROM LineItem JOIN Chart chart1 ON chart1.GLAcntNumber = LineItem.SaleAcctRecordNumber \n" +
    "LEFT JOIN Chart chart2 ON chart2.GLAcntNumber = LineItem.InvAcctRecordNumber \n" +
    "LEFT JOIN Chart chart3 ON chart3.GLAcntNumber = LineItem.COGSAcctRecordNumber \n" +
    "LEFT JOIN Vendors ON Vendors.VendorRecordNumber = LineItem.VendorRecordNumber \n" +
    "LEFT JOIN UnitMeasure ON UnitMeasure.UMGUID = LineItem.SalesUMGUID \n" +
    "LEFT JOIN\n" +
    "(\n" +
    "	SELECT inventoryCosts1.* from InventoryCosts inventoryCosts1\n" +
    "	 JOIN (\n" +
    "		SELECT ItemRecNumber, MAX(TransDate) maxTransDate FROM InventoryCosts\n" +
    "		GROUP BY ItemRecNumber\n" +
    "	) AS inventoryCosts2\n" +
    "	ON inventoryCosts2.ItemRecNumber = inventoryCosts1.ItemRecNumber AND inventoryCosts1.TransDate = inventoryCosts2.maxTransDate AND inventoryCosts1.JournalType = 15\n" +
    ") AS inventory\n" +
    "ON inventory.ItemRecNumber = LineItem.ItemRecordNumber \n";

        if (startDate != null && startDate.getTime() > 0 && endDate != null && endDate.getTime() > 0) {
            query += "WHERE LineItem.LastSavedAt >= '" + startDateUTC + "' AND LineItem.LastSavedAt<= '" + endDateUTC+ "' \n";
        }

        if (pagination) {
            query += "ORDER BY LineItem.ItemRecordNumber LIMIT " + pageSize + " OFFSET " + (page * pageSize);
        }

        // Reads the user labels of the five item custom fields, aliased to the item column names
        // so parseItems can map a label back to its column.
        String customFieldsQuery = "SELECT \n" +
         "CustomField_Label1 AS CustomField1," +
         "CustomField_Label2 AS CustomField2," +
         "CustomField_Label3 AS CustomField3," +
         "CustomField_Label4 AS CustomField4," +
         "CustomField_Label5 AS CustomField5" +
         " FROM General_Inv WHERE AcctgModule = 7";

        // Builds a 50-column select: SalesTypeName1, Taxable1 through SalesTypeName25, Taxable25.
        String itemTaxTypesQuery = "SELECT\n";
        for (int i=1; i<=25; i++) {
            itemTaxTypesQuery += "SalesTypeName" + i + ", Taxable" + i;
            if (i<25){
                itemTaxTypesQuery += ",";
            }
        }
        itemTaxTypesQuery += "\nFROM General_AR WHERE AcctgModule = 1";

        try{

            StringBuilder sb = new StringBuilder();
            conn = this.getDbConnection(site);
            stmt = conn.createStatement();
            System.out.println("Executing Query");
            // Running a new query on a Statement closes its previous result set, so each result
            // set is turned into XML before the next executeQuery.
            rs = stmt.executeQuery(query);
            // Item rows are wrapped in Items and followed by the CustomFields element(s), so
            // parseItems can read both parts from one string.
            sb.append("<Items>");
            sb.append(resultSetToXml(rs, "Item"));
            sb.append("</Items>");
            rs2 = stmt.executeQuery(customFieldsQuery);
            sb.append(resultSetToXml(rs2, "CustomFields"));
            String resultXml = sb.toString();
            rs3 = stmt.executeQuery(itemTaxTypesQuery);
            // Re-allocated on every call, so flags from an earlier site do not carry over; if the
            // query returns no rows all 25 stay false, and with several rows the last one wins.
            itemTaxableTypes = new boolean[25];
            while (rs3.next()) {
                for (int i=1; i<=25; i++) {
                    int taxable = rs3.getInt("Taxable"+i);
                    // Only the value 1 counts as taxable.
                    itemTaxableTypes[i-1] = taxable == 1;
                }
            }
            // Must come after the flag loop, because parseItems indexes itemTaxableTypes.
            result = parseItems(resultXml);
        } 
        catch (Exception ex) {
            String message = "Error retreving Items with JDBC connection.\n";
            message += "Please make sure that Company and ODBC password are set correctly in the adapter and Sage 50.";
            output(message);
            ex.printStackTrace();
        } 
        finally 
        {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
            if (rs2 != null) {
                try {
                    rs2.close();
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
            if (rs3 != null) {
                try {
                    rs3.close();
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
        }
        
        return result;
    }


    
    /**
     * Builds one XmlInventoryItem per Item element. Non-empty input needs the CustomFields element
     * and an itemTaxableTypes array already filled by getItems; with no items, neither is touched
     * and an empty list is returned.
     */
    ArrayList parseItems(String xml){
        ArrayList list = new ArrayList();
        Vector itemsXmlList = Utility.getElementList("Item", xml);
        int len = itemsXmlList.size();
        if (len>0) {
            String customFieldsXml = Utility.getElement("CustomFields", xml);
            Hashtable customFieldsLabels = new Hashtable();
            // Maps each lower-cased label to its column name; e.g. a CustomField3 labelled
            // "Choices" gives "choices" -> "CustomField3", and a repeated label keeps the later
            // column.
            for (int i = 1; i<=5; i++) {
                String thisCustomFieldLabel = Utility.getElement("CustomField"+i, customFieldsXml);
                customFieldsLabels.put(thisCustomFieldLabel.toLowerCase(), "CustomField"+i);
            }

            for (int i = 0; i < len; i++) {
                String thisItemXml = (String)itemsXmlList.get(i);
                int isInactive = Utility.getIntElement("ItemIsInactive", thisItemXml);
                XmlInventoryItem item = new XmlInventoryItem();
                item.setActive(isInactive == 0);
                item.setItemId(Utility.getElement("ItemID", thisItemXml));
                item.setAccountingRef(Utility.getElement("GUID", thisItemXml));
                int itemClass = Utility.getIntElement("ItemClass", thisItemXml);
                // Classes 1, 3 and 9 mark stock items; for any other class the stock flag is left
                // unset.
                if (itemClass == 1 || itemClass == 3 || itemClass == 9) {
                    item.setIsStock(true);
                }

                boolean isExcludedType = false;
                // For classes 2 and 8, only the ID, reference, active and stock flags, name and
                // type-derived fields are filled; the SKU, prices, cost, quantity, accounts, tax
                // and choice group are skipped.
                if (itemClass == 2 || itemClass == 8){
                    isExcludedType = true;
                }
                // The name is taken before the SKU may replace the ID, so the name keeps the
                // original item ID.
                item.setItemName(item.getItemId());
                String type = Utility.getElement("Type", thisItemXml);
                // Markers in the category text set flags: "Produce/#/d" is a scale item and not
                // discountable, while "/D" also turns discounts off.
                boolean noDiscount = type.contains("/d") || type.contains("/D");
                item.setDiscountable(!noDiscount);
                item.setScale(type.contains("/#"));
                item.setItemType(type);
                String sku = Utility.getElement("UPC_SKU", thisItemXml);

                if (!isExcludedType) {
                    // A non-empty UPC/SKU becomes the item ID that is exported.
                    if (!sku.isEmpty()) {
                        item.setItemId(sku);
                    }


                    item.setItemDescription(Utility.getElement("ItemDescription", thisItemXml));
                    item.setItemSalesDescription(Utility.getElement("SalesDescription", thisItemXml));
                    
                    
                    double price1 = Utility.getDoubleElement("PriceLevel1Amount", thisItemXml);
                    double price2 = Utility.getDoubleElement("PriceLevel2Amount", thisItemXml);
                    double price3 = Utility.getDoubleElement("PriceLevel3Amount", thisItemXml);
                    double price4 = Utility.getDoubleElement("PriceLevel4Amount", thisItemXml);
                    double price5 = Utility.getDoubleElement("PriceLevel5Amount", thisItemXml);
                    
                    // BigDecimal.valueOf uses the double's shortest string form, so 12.5 becomes
                    // 12.5 and not a long binary expansion.
                    item.setItemSalesPrice1(BigDecimal.valueOf(price1));
                    item.setItemSalesPrice2(BigDecimal.valueOf(price2));
                    item.setItemSalesPrice3(BigDecimal.valueOf(price3));
                    item.setItemSalesPrice4(BigDecimal.valueOf(price4));
                    item.setItemSalesPrice5(BigDecimal.valueOf(price5));
                    
                    double cost = Utility.getDoubleElement("Cost", thisItemXml);
                    item.setLastUnitCost(BigDecimal.valueOf(cost));

                    double onHand = Utility.getDoubleElement("QtyOnHand", thisItemXml);
                    item.setQuantityOnHand(BigDecimal.valueOf(onHand));
                    
                    item.setUnitOfMeasure(Utility.getElement("UnitOfMeasure", thisItemXml));

                    item.setItemGLSalesAccount(Utility.getElement("GLSaleAccount", thisItemXml));
                    item.setItemGLInventoryAccount(Utility.getElement("GLInventoryAccount", thisItemXml));
                    item.setItemGLCOGSAccount(Utility.getElement("GLCogsAccount", thisItemXml));
                    
                    // Classes 10 and 11 set the class to "Serialized"; other items keep whatever
                    // class XmlInventoryItem starts with.
                    boolean isSerialized = itemClass == 10 || itemClass == 11;
                    if (isSerialized){
                        item.setItemClass("Serialized");
                    }

                    int taxFlag = Utility.getIntElement("TaxFlag", thisItemXml);
                    String taxType = "TAXABLE";
                    // TaxFlag is used as a zero-based index, so flag 0 reads Taxable1 and flag 24
                    // reads Taxable25; a value outside 0..24 throws, and the exception propagates
                    // to getItems' catch.
                    if (!itemTaxableTypes[taxFlag]) {
                        taxType = "EXEMPT";
                    }

                    item.setItemTaxType(taxType);

                    // An item gets a choice group only when some custom field is labelled
                    // "choices" in any letter case; the value comes from that item's matching
                    // CustomField column.
                    String choiceGroupCustomField = (String)customFieldsLabels.get("choices");
                    if (choiceGroupCustomField!=null) {
                        String choiceGroup = Utility.getElement(choiceGroupCustomField, thisItemXml);
                        item.setChoiceGroup(choiceGroup);
                    }

                    item.setLocation(Utility.getElement("Location",thisItemXml));

                }
                

                item.setmanufacturerPartNumber("");
                item.setProductCategory("");
                list.add(item);
            }
        }

        return list;
    }




    /**
     * Opens a connection for the site using the configured database name, server and ODBC
     * password, on fixed port 1583 with the Cp1252 encoding. Progress and a masked password status
     * go to the parent's text. Returns null on failure, after picking a message by matching
     * substrings of the SQL error text.
     */
    public Connection getDbConnection(String site) {

        String dbName = parent.config.getCompanyDatabaseName(site);
        String path = parent.config.getCompanyPath(site);
        String companyName = parent.config.getCompanyName(site);
        String password = parent.config.odbcPassword;


        parent.addToText("Getting ODBC Connection...");
        parent.addToText("Company: " + companyName + " | " + path);
        // Only the length is logged, as a set/unset check; the password itself is masked.
        int passLen = password.length();

        if (passLen == 0) {
            parent.addToText("ODBC Password was not set!");
        } else {
            parent.addToText("ODBC Password: ********");
        }

        Connection conn = null;

        try {

            // Loads the JDBC driver class by name so DriverManager can find it for the
            // jdbc:pervasive URL.
            Class.forName("com.pervasive.jdbc.v2.Driver");
            String connStr = "jdbc:pervasive://" + parent.config.odbcServer + ":1583/" + dbName + ";encoding=Cp1252";
            // The user name is fixed; only the password comes from configuration.
            conn = DriverManager.getConnection(connStr, "Peachtree", password);
        } 
        catch (ClassNotFoundException ex) 
        {
            parent.showMessageDialogBlocking("com.pervasive.jdbc driver was not found. Try to reinstall the adapter.");
            ex.printStackTrace();
        } 
        catch (SQLException ex) 
        {
            String error = ex.toString();
            if (error.contains("Connection refused")) {
                // A refused connection is followed by a 3-second socket probe of the same port, to
                // tell a closed or blocked port from a server that is listening but refusing.
                boolean isPortOpen = isTcpPortOpen(parent.config.odbcServer, 1583, 3000);
                if(!isPortOpen) {
                    parent.showMessageDialogBlocking("Could not obtain ODBC connection. Make sure the port 1583 is open for the adapter.");
                } else {
                    parent.showMessageDialogBlocking("Could not obtain ODBC connection. Connection refused.");
                }
            } else if (error.contains("Cannot locate the named database you specified")) {
                // A missing database is only logged, with no dialog, unlike the other known
                // errors.
                parent.addToLog("Cannot locate the named database you specified");
            } else if (error.contains("Connection timed out: connect")) {
                parent.showMessageDialogBlocking("Could not obtain ODBC connection from '" + parent.config.odbcServer + "'. Make sure that ODBC Server is correct.");
            } else if (error.contains("Invalid user authorization")) {
                parent.showMessageDialogBlocking("Could not obtain ODBC connection. Make sure the password was set correctly and matching the ODBC password in Sage 50 US.");
            }
            // Runs for every SQL error, including ones that match no case above, so the raw error
            // text always reaches the output.
            output("Error retreving JDBC connection.\n" + ex.toString());

        }


        if (conn != null) 
        {
            System.out.println("Got db connection");
        } 
        else 
        {
            System.out.println("Failed to get db connection");
        }

        return conn;
    }



    

    /**
     * Sends messages to the parent's text display, the same target as getDbConnection's progress
     * lines.
     */
    void output(String text) {
        
        parent.addToText(text);

    }



    /**
     * Converts each remaining row into an element named xmlEntityName, with one child per column
     * named after that column. A null value gives an empty child such as an empty AddressLine2,
     * which keeps every column present for Utility lookups. The result set is read to its end, so
     * it cannot be reused afterwards.
     */
    public String resultSetToXml(ResultSet rs, String xmlEntityName) throws SQLException {
        
        System.out.println("Converting result set to xml");
        
        // No grouping separator and exactly two decimals: 1234567.891 becomes "1234567.89" and
        // 12.5 becomes "12.50", using the default locale's decimal symbol.
        DecimalFormat decimal = new DecimalFormat("######0.00");

        StringBuilder sb = new StringBuilder();
        ResultSetMetaData metaData = rs.getMetaData();
        int colCount = metaData.getColumnCount();

        while (rs.next()) {

            sb.append("<" + xmlEntityName + ">");

            for (int i = 1; i <= colCount; i++) {

                String columnName = metaData.getColumnName(i);
                String columnType = metaData.getColumnTypeName(i);
                Object value = rs.getObject(i);

                sb.append("<" + columnName + ">");

                if (value != null) {

                    String stringValue = "";
                    // GUID columns are raw bytes, so they are re-read as bytes and formatted
                    // instead of using toString.
                    if (columnName.equals("GUID")) {
                        byte[] b = rs.getBytes("GUID");
                        stringValue = decodeGuid(b);
                    }else if (columnType.equals("DECIMAL")) {
                     stringValue = decimal.format(rs.getDouble(i));
                    } else {
                        stringValue = value.toString();
                    }

                    sb.append(stringValue);
                }

                sb.append("</" + columnName + ">");
            }

            sb.append("</" + xmlEntityName + ">");
        }
        return sb.toString();
    }



    // Formats the raw GUID bytes (first three groups little-endian) as {XXXXXXXX-XXXX-XXXX-XXXX-XXXXXXXXXXXX}
    String decodeGuid(byte[] guidBytes) {  
        String decodedGuid = "{";

        try {  
            // Example: bytes 00 01 02 ... 0F give {03020100-0504-0706-0809-0A0B0C0D0E0F}.
            for (int i=3; i>=0; i--) 
                decodedGuid += String.format("%02X", guidBytes[i]);
            
            decodedGuid += "-";

            for (int i=5; i>=4; i--) 
                decodedGuid += String.format("%02X", guidBytes[i]);

            decodedGuid += "-";

            for (int i=7; i>=6; i--) 
                decodedGuid += String.format("%02X", guidBytes[i]);
            
            decodedGuid += "-";

            for (int i=8; i<=9; i++) 
                decodedGuid += String.format("%02X", guidBytes[i]);
            
            decodedGuid += "-";

            for (int i=10; i<=15; i++) 
                decodedGuid += String.format("%02X", guidBytes[i]);

            decodedGuid += "}";
        } catch (Exception e) { 
            e.printStackTrace();
        } 

        return decodedGuid;
    }



    /**
     * Reports whether a TCP connect to host:port succeeds within timeoutMs; try-with-resources
     * closes the socket either way. Any IOException, such as refused, timed out or unresolved
     * host, gives false.
     */
    public boolean isTcpPortOpen(String host, int port, int timeoutMs) {
        try (Socket socket = new Socket()) {
            InetSocketAddress socketAddress = new InetSocketAddress(host, port);
            socket.connect(socketAddress, timeoutMs);
            return true;
        } catch (IOException e) {
            return false;
        }
    }




}
