/*
 * Builds one Employee element for the employee list: callers fill the fields through the setters,
 * and XmlPrEmployees, in the same package, calls toXml on each employee and wraps the results in
 * Employees. The twenty pay-level flags are kept in one array, so toXml can write them in a loop
 * rather than with twenty separate calls.
 */
package IntegratorDataObjects;

/*
 * An active employee the adapter sends to the Integrator, filled from Sage 50's employee export.
 * PayLevel1 ... PayLevel20 say which of the employee's standard pay levels are in use.
 */
public class XmlEmployee
{

    /**
     * Every string field starts as "" rather than null, so toXml has a value for each of these
     * four elements even for an employee whose setters were never called.
     */
    private String employeeId = "";
    private String employeeAccountingId = "";
    private String employeeClass = "";
    private String employeeName = "";
    /**
     * Starts as false, as do the pay-level flags, so toXml writes false for any flag no setter
     * touched.
     */
    private boolean manager;
    /**
     * Fixed at 20 entries; setPayLevelN stores into index N - 1, so callers count from 1 while the
     * array counts from 0.
     */
    private boolean[] payLevels = new boolean[20];

    public void setEmployeeId(String employeeId)
    {
        this.employeeId = employeeId;
    }

    public void setEmployeeAccountingId(String employeeAccountingId)
    {
        this.employeeAccountingId = employeeAccountingId;
    }

    public void setEmployeeClass(String employeeClass)
    {
        this.employeeClass = employeeClass;
    }

    public void setEmployeeName(String employeeName)
    {
        this.employeeName = employeeName;
    }

    public void setManager(boolean manager)
    {
        this.manager = manager;
    }

    public void setPayLevel1(boolean payLevel1)
    {
        payLevels[0] = payLevel1;
    }

    public void setPayLevel2(boolean payLevel2)
    {
        payLevels[1] = payLevel2;
    }

    public void setPayLevel3(boolean payLevel3)
    {
        payLevels[2] = payLevel3;
    }

    public void setPayLevel4(boolean payLevel4)
    {
        payLevels[3] = payLevel4;
    }

    public void setPayLevel5(boolean payLevel5)
    {
        payLevels[4] = payLevel5;
    }

    public void setPayLevel6(boolean payLevel6)
    {
        payLevels[5] = payLevel6;
    }

    public void setPayLevel7(boolean payLevel7)
    {
        payLevels[6] = payLevel7;
    }

    public void setPayLevel8(boolean payLevel8)
    {
        payLevels[7] = payLevel8;
    }

    public void setPayLevel9(boolean payLevel9)
    {
        payLevels[8] = payLevel9;
    }

    public void setPayLevel10(boolean payLevel10)
    {
        payLevels[9] = payLevel10;
    }

    public void setPayLevel11(boolean payLevel11)
    {
        payLevels[10] = payLevel11;
    }

    public void setPayLevel12(boolean payLevel12)
    {
        payLevels[11] = payLevel12;
    }

    public void setPayLevel13(boolean payLevel13)
    {
        payLevels[12] = payLevel13;
    }

    public void setPayLevel14(boolean payLevel14)
    {
        payLevels[13] = payLevel14;
    }

    public void setPayLevel15(boolean payLevel15)
    {
        payLevels[14] = payLevel15;
    }

    public void setPayLevel16(boolean payLevel16)
    {
        payLevels[15] = payLevel16;
    }

    public void setPayLevel17(boolean payLevel17)
    {
        payLevels[16] = payLevel17;
    }

    public void setPayLevel18(boolean payLevel18)
    {
        payLevels[17] = payLevel18;
    }

    public void setPayLevel19(boolean payLevel19)
    {
        payLevels[18] = payLevel19;
    }

    public void setPayLevel20(boolean payLevel20)
    {
        payLevels[19] = payLevel20;
    }

    /**
     * Package-private and reached through XmlPrEmployees.toXml. Writes the header fields first and
     * the pay levels last, in a fixed order, and ends the element with CRLF so each concatenated
     * employee starts on its own line.
     */
    String toXml()
    {
        StringBuilder xml = new StringBuilder("<Employee>");
        XmlValues.append(xml, "EmployeeId", employeeId);
        XmlValues.append(xml, "EmployeeAccountingId", employeeAccountingId);
        XmlValues.append(xml, "EmployeeClass", employeeClass);
        XmlValues.append(xml, "EmployeeName", employeeName);
        XmlValues.append(xml, "Manager", manager);
        for (int i = 0; i < payLevels.length; i++) {
            // The element name is rebuilt from the index: index 4, set by setPayLevel5, is written
            // as PayLevel5, so the names run from PayLevel1 to PayLevel20 in step with the
            // setters.
            XmlValues.append(xml, "PayLevel" + (i + 1), payLevels[i]);
        }
        xml.append("</Employee>\r\n");
        return xml.toString();
    }
}
