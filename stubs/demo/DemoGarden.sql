-- Stand-in for the Pervasive database of the Sage 50 demo company "Demo Garden Supply" (DEMOGARDEN):
-- the tables and columns that SelbeLia/ODBCConnector's queries name, with the demo company's rows.
-- Run by com.pervasive.PervasiveServer in H2 (regular mode, DATABASE_TO_UPPER=FALSE).
-- GUIDs are BINARY(16) in Windows byte order (first three groups little-endian), as ODBCConnector.decodeGuid reads them.

-- GL accounts
CREATE TABLE Chart (
    GLAcntNumber INT PRIMARY KEY,
    AccountID VARCHAR(15)
);

INSERT INTO Chart (GLAcntNumber, AccountID) VALUES
    (1, '10200'),
    (2, '11000'),
    (3, '12000'),
    (4, '20000'),
    (5, '23100'),
    (6, '40000-GS'),
    (7, '40200-GS'),
    (8, '50000-GS'),
    (9, '89000');

CREATE TABLE Vendors (
    VendorRecordNumber INT PRIMARY KEY,
    VendorID VARCHAR(20),
    Name VARCHAR(39),
    IsInactive SMALLINT
);

INSERT INTO Vendors (VendorRecordNumber, VendorID, Name, IsInactive) VALUES
    (1, 'VND-STONE', 'Stone Works Inc', 0),
    (2, 'VND-GREEN', 'Green Supply Co', 0);

CREATE TABLE UnitMeasure (
    UMGUID BINARY(16) PRIMARY KEY,
    UMDescription VARCHAR(20)
);

-- {B1000000-0000-4000-8000-000000000001} Each, {B1000000-0000-4000-8000-000000000002} Bag
INSERT INTO UnitMeasure (UMGUID, UMDescription) VALUES
    (X'000000B1000000408000000000000001', 'Each'),
    (X'000000B1000000408000000000000002', 'Bag');

-- ItemClass: 0 non-stock, 1 stock, 2 description only, 3 assembly, 4 service, 5 labor, 6 activity, 7 charge,
-- 8 master stock item, 9 substock item, 10 serialized stock item, 11 serialized assembly.
-- TaxFlag: 0-based index of the sales tax type in General_AR (0 = type 1 "Regular", 1 = type 2 "Exempt").
-- LaborCost is what ODBCConnector reads as the item's cost.
CREATE TABLE LineItem (
    ItemRecordNumber INT PRIMARY KEY,
    ItemID VARCHAR(20),
    ItemClass SMALLINT,
    UPC_SKU VARCHAR(30),
    ItemDescription VARCHAR(30),
    SalesDescription VARCHAR(160),
    PriceLevel1Amount DECIMAL(19,2),
    PriceLevel2Amount DECIMAL(19,2),
    PriceLevel3Amount DECIMAL(19,2),
    PriceLevel4Amount DECIMAL(19,2),
    PriceLevel5Amount DECIMAL(19,2),
    Category VARCHAR(8),
    SaleAcctRecordNumber INT,
    InvAcctRecordNumber INT,
    COGSAcctRecordNumber INT,
    VendorRecordNumber INT,
    SalesUMGUID BINARY(16),
    CustomField1 VARCHAR(20),
    CustomField2 VARCHAR(20),
    CustomField3 VARCHAR(20),
    CustomField4 VARCHAR(20),
    CustomField5 VARCHAR(20),
    TaxFlag SMALLINT,
    LaborCost DECIMAL(19,2),
    Location VARCHAR(20),
    ItemIsInactive SMALLINT,
    GUID BINARY(16),
    LastSavedAt TIMESTAMP
);

INSERT INTO LineItem (ItemRecordNumber, ItemID, ItemClass, UPC_SKU, ItemDescription, SalesDescription,
        PriceLevel1Amount, PriceLevel2Amount, PriceLevel3Amount, PriceLevel4Amount, PriceLevel5Amount, Category,
        SaleAcctRecordNumber, InvAcctRecordNumber, COGSAcctRecordNumber, VendorRecordNumber, SalesUMGUID,
        CustomField1, CustomField2, CustomField3, CustomField4, CustomField5,
        TaxFlag, LaborCost, Location, ItemIsInactive, GUID, LastSavedAt) VALUES
    (1, 'BIRD-BATH', 1, '', 'Stone Bird Bath', 'Stone Bird Bath',
        129.99, 119.99, 109.99, 0, 0, '',
        6, 3, 8, 1, X'000000B1000000408000000000000001',
        '', '', '', '', '',
        0, 60.00, '', 0, X'000000A1000000408000000000000001', TIMESTAMP '2020-01-01 00:00:00'),
    (2, 'FERT-20', 1, '', 'Fertilizer 20lb', 'Fertilizer 20lb',
        24.50, 22.00, 20.00, 0, 0, '',
        6, 3, 8, 2, X'000000B1000000408000000000000002',
        'Size', '', '', '', '',
        0, 11.00, '', 0, X'000000A1000000408000000000000002', TIMESTAMP '2020-01-01 00:00:00'),
    (3, 'MOWER-SN', 10, '', 'Lawn Mower', 'Lawn Mower',
        349.00, 0, 0, 0, 0, '',
        6, 3, 8, 2, NULL,
        '', '', '', '', '',
        0, 210.00, '', 0, X'000000A1000000408000000000000003', TIMESTAMP '2020-06-15 10:30:00'),
    (4, 'LABOR-INST', 4, '', 'Installation Labor', 'Installation Labor',
        45.00, 0, 0, 0, 0, '',
        7, NULL, NULL, NULL, NULL,
        '', '', '', '', '',
        1, 0, '', 0, X'000000A1000000408000000000000004', TIMESTAMP '2020-01-01 00:00:00'),
    (5, 'KIT-PATIO', 8, '', 'Patio Kit', 'Patio Kit',
        199.00, 0, 0, 0, 0, '',
        6, 3, 8, NULL, NULL,
        '', '', '', '', '',
        0, 0, '', 0, X'000000A1000000408000000000000005', TIMESTAMP '2021-03-01 09:00:00'),
    (6, 'SEED-OLD', 1, '', 'Discontinued Seed Mix', 'Discontinued Seed Mix',
        9.99, 0, 0, 0, 0, '',
        6, 3, 8, NULL, NULL,
        '', '', '', '', '',
        0, 0, '', 1, X'000000A1000000408000000000000006', TIMESTAMP '2019-11-20 16:45:00');

-- Quantity on hand: ODBCConnector takes each item's latest row (TransDate) of JournalType 15.
CREATE TABLE InventoryCosts (
    ItemRecNumber INT,
    TransDate DATE,
    JournalType SMALLINT,
    Quantity DECIMAL(19,5)
);

INSERT INTO InventoryCosts (ItemRecNumber, TransDate, JournalType, Quantity) VALUES
    (1, DATE '2019-12-15', 15, 10),
    (1, DATE '2020-01-01', 15, 12),
    (2, DATE '2020-01-01', 15, 40),
    (3, DATE '2020-01-01', 15, 3);

-- Inventory custom field labels (AcctgModule 7)
CREATE TABLE General_Inv (
    AcctgModule SMALLINT PRIMARY KEY,
    CustomField_Label1 VARCHAR(20),
    CustomField_Label2 VARCHAR(20),
    CustomField_Label3 VARCHAR(20),
    CustomField_Label4 VARCHAR(20),
    CustomField_Label5 VARCHAR(20)
);

INSERT INTO General_Inv (AcctgModule, CustomField_Label1, CustomField_Label2, CustomField_Label3, CustomField_Label4, CustomField_Label5)
VALUES (7, 'Choices', '', '', '', '');

-- Sales tax types of items (AcctgModule 1)
CREATE TABLE General_AR (
    AcctgModule SMALLINT PRIMARY KEY,
    SalesTypeName1 VARCHAR(20),
    Taxable1 SMALLINT,
    SalesTypeName2 VARCHAR(20),
    Taxable2 SMALLINT,
    SalesTypeName3 VARCHAR(20),
    Taxable3 SMALLINT,
    SalesTypeName4 VARCHAR(20),
    Taxable4 SMALLINT,
    SalesTypeName5 VARCHAR(20),
    Taxable5 SMALLINT,
    SalesTypeName6 VARCHAR(20),
    Taxable6 SMALLINT,
    SalesTypeName7 VARCHAR(20),
    Taxable7 SMALLINT,
    SalesTypeName8 VARCHAR(20),
    Taxable8 SMALLINT,
    SalesTypeName9 VARCHAR(20),
    Taxable9 SMALLINT,
    SalesTypeName10 VARCHAR(20),
    Taxable10 SMALLINT,
    SalesTypeName11 VARCHAR(20),
    Taxable11 SMALLINT,
    SalesTypeName12 VARCHAR(20),
    Taxable12 SMALLINT,
    SalesTypeName13 VARCHAR(20),
    Taxable13 SMALLINT,
    SalesTypeName14 VARCHAR(20),
    Taxable14 SMALLINT,
    SalesTypeName15 VARCHAR(20),
    Taxable15 SMALLINT,
    SalesTypeName16 VARCHAR(20),
    Taxable16 SMALLINT,
    SalesTypeName17 VARCHAR(20),
    Taxable17 SMALLINT,
    SalesTypeName18 VARCHAR(20),
    Taxable18 SMALLINT,
    SalesTypeName19 VARCHAR(20),
    Taxable19 SMALLINT,
    SalesTypeName20 VARCHAR(20),
    Taxable20 SMALLINT,
    SalesTypeName21 VARCHAR(20),
    Taxable21 SMALLINT,
    SalesTypeName22 VARCHAR(20),
    Taxable22 SMALLINT,
    SalesTypeName23 VARCHAR(20),
    Taxable23 SMALLINT,
    SalesTypeName24 VARCHAR(20),
    Taxable24 SMALLINT,
    SalesTypeName25 VARCHAR(20),
    Taxable25 SMALLINT
);

INSERT INTO General_AR (AcctgModule,
        SalesTypeName1, Taxable1, SalesTypeName2, Taxable2, SalesTypeName3, Taxable3, SalesTypeName4, Taxable4, SalesTypeName5, Taxable5,
        SalesTypeName6, Taxable6, SalesTypeName7, Taxable7, SalesTypeName8, Taxable8, SalesTypeName9, Taxable9, SalesTypeName10, Taxable10,
        SalesTypeName11, Taxable11, SalesTypeName12, Taxable12, SalesTypeName13, Taxable13, SalesTypeName14, Taxable14, SalesTypeName15, Taxable15,
        SalesTypeName16, Taxable16, SalesTypeName17, Taxable17, SalesTypeName18, Taxable18, SalesTypeName19, Taxable19, SalesTypeName20, Taxable20,
        SalesTypeName21, Taxable21, SalesTypeName22, Taxable22, SalesTypeName23, Taxable23, SalesTypeName24, Taxable24, SalesTypeName25, Taxable25)
VALUES (1,
        'Regular', 1, 'Exempt', 0, 'Type 3', 1, 'Type 4', 1, 'Type 5', 1,
        'Type 6', 1, 'Type 7', 1, 'Type 8', 1, 'Type 9', 1, 'Type 10', 1,
        'Type 11', 1, 'Type 12', 1, 'Type 13', 1, 'Type 14', 1, 'Type 15', 1,
        'Type 16', 1, 'Type 17', 1, 'Type 18', 1, 'Type 19', 1, 'Type 20', 1,
        'Type 21', 1, 'Type 22', 1, 'Type 23', 1, 'Type 24', 1, 'Type 25', 1);

-- Customers: PriceLevel is 0-based (ODBCConnector adds 1); Terms_DiscountPcnt in percent.
CREATE TABLE Customers (
    CustomerRecordNumber INT PRIMARY KEY,
    CustomerID VARCHAR(20),
    Customer_Bill_Name VARCHAR(39),
    Customer_Type VARCHAR(8),
    Phone_Number VARCHAR(20),
    FAX_Number VARCHAR(20),
    eMail_Address VARCHAR(64),
    PriceLevel SMALLINT,
    Balance DECIMAL(19,2),
    Terms_CreditLimit DECIMAL(19,2),
    Terms_DueDays SMALLINT,
    Terms_DiscDays SMALLINT,
    Terms_DiscountPcnt DECIMAL(7,2),
    CustomerIsInactive SMALLINT,
    GUID BINARY(16),
    LastSavedAt TIMESTAMP
);

INSERT INTO Customers (CustomerRecordNumber, CustomerID, Customer_Bill_Name, Customer_Type, Phone_Number, FAX_Number,
        eMail_Address, PriceLevel, Balance, Terms_CreditLimit, Terms_DueDays, Terms_DiscDays, Terms_DiscountPcnt,
        CustomerIsInactive, GUID, LastSavedAt) VALUES
    (1, 'ALDRED', 'Aldred Builders', 'BUILDER', '770-555-0101', '770-555-0102',
        'aldred@example.com', 0, 250.00, 5000.00, 30, 10, 2.00,
        0, X'000000C1000000408000000000000001', TIMESTAMP '2020-01-01 00:00:00'),
    (2, 'DASH', 'Dash Landscaping', '', '', '',
        '', 1, 0, 0, 0, 0, 0,
        0, X'000000C1000000408000000000000002', TIMESTAMP '2020-01-01 00:00:00'),
    (3, 'CashSales', 'Cash Sales Customer', '', '', '',
        '', 0, 0, 0, 0, 0, 0,
        0, X'000000C1000000408000000000000003', TIMESTAMP '2020-02-10 08:15:00'),
    (4, 'HOLT', 'Holt Nursery', '', '', '',
        '', 0, 0, 0, 0, 0, 0,
        1, X'000000C1000000408000000000000004', TIMESTAMP '2019-08-05 14:00:00');

CREATE TABLE Address (
    AddressRecordNumber INT PRIMARY KEY,
    CustomerRecordNumber INT,
    AddressLine1 VARCHAR(30),
    AddressLine2 VARCHAR(30),
    City VARCHAR(20),
    State VARCHAR(2),
    Zip VARCHAR(12),
    Country VARCHAR(15),
    TaxCode VARCHAR(20)
);

INSERT INTO Address (AddressRecordNumber, CustomerRecordNumber, AddressLine1, AddressLine2, City, State, Zip, Country, TaxCode) VALUES
    (1, 1, '1200 Oak Ave', 'Suite 4', 'Norcross', 'GA', '30092', '', 'GA-FULTON'),
    (2, 2, '45 Pine St', '', 'Atlanta', 'GA', '30301', '', 'EXEMPT'),
    (3, 3, '', '', '', '', '', '', 'GA-FULTON'),
    (4, 4, '', '', '', '', '', '', '');

CREATE TABLE Contacts (
    CustomerRecord INT,
    IsPrimaryContact SMALLINT,
    FirstName VARCHAR(20),
    LastName VARCHAR(20),
    MiddleInitial VARCHAR(1)
);

INSERT INTO Contacts (CustomerRecord, IsPrimaryContact, FirstName, LastName, MiddleInitial) VALUES
    (1, 1, 'Tony', 'Aldred', ''),
    (2, 1, 'Mia', 'Dash', ''),
    (3, 1, '', '', ''),
    (4, 1, '', '', '');
