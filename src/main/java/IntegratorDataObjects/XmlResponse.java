/*
 * Builds and reads the Response element exchanged with the Integrator. One constructor starts an
 * outgoing reply with status OK, the other fills every read field from received XML. toXml writes
 * the public fields in a fixed order, and callers set those fields directly before calling it.
 */
package IntegratorDataObjects;

import AccuServerBase.Utility;

/*
 * The reply to an Integrator request; also reads a reply of the ApPtAdapterAPI live API.
 */
public class XmlResponse
{

    public String requestId = "";
    public String serialNumber = "";
    public String integratorAction = "";
    /**
     * The default for new replies; the parsing constructor overwrites it.
     */
    public String status = "OK";
    public String message = "";
    public String result = "";
    public String companyPath = "";
    public String filename = "";
    public String additionalInfoXml = "";
    /**
     * Only the parsing constructor sets this, so a reply built from the two strings leaves it
     * false.
     */
    public boolean success;

    public XmlResponse(String serialNumber, String integratorAction)
    {
        this.serialNumber = serialNumber;
        this.integratorAction = integratorAction;
    }

    /**
     * Reads a reply of the live API.
     */
    public XmlResponse(String xml)
    {
        requestId = Utility.getElement("RequestId", xml);
        serialNumber = Utility.getElement("SerialNumber", xml);
        integratorAction = Utility.getElement("IntegratorAction", xml);
        status = Utility.getElement("Status", xml);
        message = Utility.getElement("Message", xml);
        result = Utility.getElement("Result", xml);
        companyPath = Utility.getElement("CompanyPath", xml);
        // Compared without regard to case; a missing Status gives "" and false.
        success = status.equalsIgnoreCase("OK");
    }

    public String toXml()
    {
        // Only Message and CompanyPath are escaped here, & first, so "Smith & Sons" becomes "Smith
        // &amp; Sons". The other fields and additionalInfoXml are inserted as they are and must
        // already be valid XML.
        return "<Response>"
                + "<RequestId>" + text(requestId) + "</RequestId>"
                + "<SerialNumber>" + text(serialNumber) + "</SerialNumber>"
                + "<IntegratorAction>" + text(integratorAction) + "</IntegratorAction>"
                + "<Status>" + text(status) + "</Status>"
                + "<Message>" + text(message).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</Message>"
                + "<CompanyPath>" + text(companyPath).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</CompanyPath>"
                + "<Result>" + text(result) + "</Result>"
                + text(additionalInfoXml)
                + "</Response>";
    }

    private static String text(String value)
    {
        // Turns a null field into "" so no "null" text is written.
        return value == null ? "" : value;
    }
}
