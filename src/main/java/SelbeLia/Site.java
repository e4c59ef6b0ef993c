/*
 * Represents one company entry of the configuration, pairing a site name with a company name, path
 * and database name, and writes itself back as a SITE element.
 */
package SelbeLia;

import ApAdapterLive.ApAdapterLive_2;

public class Site {
  public String companyName;
  public String path;
  public String siteName;
  public String databaseName;

  public Site(String companyName, String path, String siteName, String databaseName) {
    this.companyName = companyName;
    this.path = path;
    this.siteName = siteName;
    this.databaseName = databaseName;
  }

  @Override
  public boolean equals(Object o) {
    Site source = (Site)o;
    return (source.companyName.compareToIgnoreCase(companyName) == 0);
  }

  @Override
  public int hashCode() {
    return java.util.Arrays.hashCode(companyName.codePoints().map(c -> Character.toLowerCase(Character.toUpperCase(c))).toArray());
  }

  public String toXml() {
    return "<SITE>\n" +
        "   <SITENAME>" + ApAdapterLive_2.insertSpecial(siteName) + "</SITENAME>\n" +
        "   <NAME>" + ApAdapterLive_2.insertSpecial(companyName) + "</NAME>\n" +
        "   <PATH>" + ApAdapterLive_2.insertSpecial(path) + "</PATH>\n" +
        "   <DBNAME>" + ApAdapterLive_2.insertSpecial(databaseName) + "</DBNAME>\n" +
        "</SITE>\n";
  }
}
