package SelbeLia;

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

  public String toXml() {
    return "<SITE>\n" +
        "   <SITENAME>" + siteName + "</SITENAME>\n" +
        "   <NAME>" + companyName + "</NAME>\n" +
        "   <PATH>" + path + "</PATH>\n" +
        "   <DBNAME>" + databaseName + "</DBNAME>\n" +
        "</SITE>\n";
  }
}
