/*
 * Holds the settings read from an XML fragment: general ledger account codes, login and ODBC
 * connection values, two flags, and a list of Site entries. The XML constructor fills each field
 * from a tag and builds one Site per SITE element. toXml writes the same tag names back, so its
 * output can be given to that constructor again. The three lookup methods scan the site list by
 * site name and return one field of the matching Site.
 */
package SelbeLia;

import AccuServerBase.Utility;

import ApAdapterLive.ApAdapterLive_2;

import java.util.ArrayList;
import java.util.Vector;

public class Configuration {
  String inventoryAdjustmentsGlAccount = "";
  String cogsAccount = "";
  String salesAccount = "";
  String inventoryAccount = "";
  String accountsPayableAccount = "";
  String accountsReceivableAccount = "";

  boolean pretest;
  /**
   * Kept in the order read. The lookups return the first name match, so an earlier entry hides any
   * later one with the same site name.
   */
  ArrayList<Site> sites;
  String userName = "";
  String password = "";
  String odbcPassword = "";
  String odbcServer = "";
  String gratuityAccount = "";
  boolean noTrayIcon = false;

  /**
   * Leaves the strings empty and the site list empty, so toXml yields only the account and login
   * tags, with no SITE elements.
   */
  public Configuration() {
    sites = new ArrayList<>();
  }

  public Configuration(String xml) {
    inventoryAdjustmentsGlAccount = Utility.getElement("AdjustmentAccount", xml);
    accountsPayableAccount = Utility.getElement("ApAccount", xml);
    accountsReceivableAccount = Utility.getElement("ArAccount", xml);
    salesAccount = Utility.getElement("SalesAccount", xml);
    cogsAccount = Utility.getElement("CogsAccount", xml);
    inventoryAccount = Utility.getElement("InventoryAccount", xml);
    gratuityAccount = Utility.getElement("gratuityAccount", xml);
    pretest = Utility.getBooleanElement("PreTest", xml);
    noTrayIcon = Utility.getBooleanElement("NoTrayIcon", xml);
    userName = Utility.getElement("UserName", xml);
    password = Utility.getElement("UserPassword", xml);
    odbcPassword = Utility.getElement("ODBCPassword", xml);
    odbcServer = Utility.getElement("ODBCServer", xml);

    // A blank server tag falls back to localhost, so a later toXml writes localhost rather than an
    // empty value.
    if (odbcServer.isEmpty())
      odbcServer = "localhost";

    sites = new ArrayList<>();

    // Each SITE element's text is parsed on its own for four tags. Every value goes through
    // translateSpecial, the counterpart of the insertSpecial call in Site.toXml.
    Vector sitesListXml = Utility.getElementList("SITE", xml);
    int len = sitesListXml.size();
    for (int i = 0; i < len; i++) {
      String thisXml = (String)sitesListXml.get(i);
      String path = ApAdapterLive_2.translateSpecial(Utility.getElement("PATH", thisXml));
      String companyName = ApAdapterLive_2.translateSpecial(Utility.getElement("NAME", thisXml));
      String site = ApAdapterLive_2.translateSpecial(Utility.getElement("SITENAME", thisXml));
      String dbName = ApAdapterLive_2.translateSpecial(Utility.getElement("DBNAME", thisXml));
      sites.add(new Site(companyName, path, site, dbName));
    }

  }

  public String getCompanyName(String siteName) {
    // A blank name selects the site whose SITENAME is DEFAULT, in any case. When nothing matches,
    // the result is null, so callers must check it.
    if (siteName.isEmpty())
      siteName = "DEFAULT";
    int len = sites.size();
    for (int i = 0; i < len; i++) {
      Site site = sites.get(i);
      if (site.siteName.equalsIgnoreCase(siteName))
        return site.companyName;
    }
    return null;
  }

  public String getCompanyPath(String siteName) {
    // Same matching rules as getCompanyName, returning the site's path instead.
    if (siteName.isEmpty())
      siteName = "DEFAULT";
    int len = sites.size();
    for (int i = 0; i < len; i++) {
      Site site = sites.get(i);
      if (site.siteName.equalsIgnoreCase(siteName))
        return site.path;
    }
    return null;
  }

  public String getCompanyDatabaseName(String siteName) {
    // Same matching rules as getCompanyName, returning the site's database name.
    if (siteName.isEmpty())
      siteName = "DEFAULT";
    int len = sites.size();
    for (int i = 0; i < len; i++) {
      Site site = sites.get(i);
      if (site.siteName.equalsIgnoreCase(siteName))
        return site.databaseName;
    }
    return null;
  }

  /**
   * Site elements come first, then the scalar tags. There is no enclosing root element, so the
   * result is a fragment. Booleans append as true or false, which the constructor reads back with
   * getBooleanElement.
   */
  public String toXml() {
    StringBuilder xml = new StringBuilder();
    for (Site site : sites)
      xml.append(site.toXml());

    xml.append("<SalesAccount>").append(salesAccount).append("</SalesAccount>\n");
    xml.append("<CogsAccount>").append(cogsAccount).append("</CogsAccount>\n");
    xml.append("<InventoryAccount>").append(inventoryAccount).append("</InventoryAccount>\n");
    xml.append("<gratuityAccount>").append(gratuityAccount).append("</gratuityAccount>\n");
    xml.append("<AdjustmentAccount>").append(inventoryAdjustmentsGlAccount).append("</AdjustmentAccount>\n");
    xml.append("<ApAccount>").append(accountsPayableAccount).append("</ApAccount>\n");
    xml.append("<ArAccount>").append(accountsReceivableAccount).append("</ArAccount>\n");
    xml.append("<UserName>").append(userName).append("</UserName>\n");
    xml.append("<UserPassword>").append(password).append("</UserPassword>\n");
    xml.append("<ODBCPassword>").append(odbcPassword).append("</ODBCPassword>\n");
    xml.append("<ODBCServer>").append(odbcServer).append("</ODBCServer>\n");
    xml.append("<PreTest>").append(pretest).append("</PreTest>\n");
    xml.append("<NoTrayIcon>").append(noTrayIcon).append("</NoTrayIcon>\n");
    return xml.toString();
  }
}
