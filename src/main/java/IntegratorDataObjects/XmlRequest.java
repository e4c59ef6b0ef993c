package IntegratorDataObjects;

import AccuServerBase.Utility;

/*
 * A request of the AccuPOS Integrator: the header elements every request carries
 * (its RequestId and IntegratorAction are read by the adapter itself).
 */
public class XmlRequest
{

    private String action;
    private String site;
    private String serialNumber;
    private String version;
    private String dataFilePath;

    public XmlRequest(String xml)
    {
        action = Utility.getElement("Action", xml);
        site = Utility.getElement("Site", xml);
        serialNumber = Utility.getElement("SerialNumber", xml);
        version = Utility.getElement("Version", xml);
        dataFilePath = Utility.getElement("DataFilePath", xml);
    }

    public String getAction()
    {
        return action;
    }

    public String getSite()
    {
        return site;
    }

    public String getSerialNumber()
    {
        return serialNumber;
    }

    public String getVersion()
    {
        return version;
    }

    public String getDataFilePath()
    {
        return dataFilePath;
    }
}
