package IntegratorDataObjects;

import AccuServerBase.Utility;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/*
 * An IMPORT_EMPLOYEE_TIMES request: EmployeeTimes with one EmployeeTime each.
 */
public class XmlEmployeeTimes
{

    private List<XmlEmployeeTime> employeeTimes = new ArrayList<XmlEmployeeTime>();

    public XmlEmployeeTimes(String xml)
    {
        // grouped by employee (in the order each first appears): the adapter writes one file per employee
        Map<String, List<XmlEmployeeTime>> byEmployee = new LinkedHashMap<String, List<XmlEmployeeTime>>();
        for (Object timeXml : Utility.getElementList("EmployeeTime", Utility.getElement("EmployeeTimes", xml))) {
            XmlEmployeeTime time = new XmlEmployeeTime((String) timeXml);
            byEmployee.computeIfAbsent(time.getEmployeeId().toLowerCase(), k -> new ArrayList<XmlEmployeeTime>()).add(time);
        }
        for (List<XmlEmployeeTime> times : byEmployee.values()) {
            employeeTimes.addAll(times);
        }
    }

    public List<XmlEmployeeTime> getEmployeeTimes()
    {
        return employeeTimes;
    }
}
