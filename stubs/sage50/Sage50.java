// Stand-in for Sage 50 US (Peachtree) reached through COM: the running program, with its
// login selector ("PeachtreeAccounting.LoginSelector") and login objects.
package sage50;

import com.jacob.com.ComFailException;

public final class Sage50
{
    static final int CO_E_CLASSSTRING = 0x800401F3;

    // The program runs once per machine, so every login reaches the same application
    private static final Application application = new Application();

    private Sage50()
    {
    }

    /**
     * Creates the COM object registered under progId.
     */
    public static AutomationObject createObject(String progId)
    {
        if (progId.equalsIgnoreCase("PeachtreeAccounting.LoginSelector")) {
            return new LoginSelector();
        }
        throw new ComFailException(CO_E_CLASSSTRING, "Can't get object clsid from progid " + progId);
    }

    static class LoginSelector extends AutomationObject
    {
        @Override
        public Object invoke(String method, Object[] args)
        {
            if (method.equals("GetCurrentLoginObject")) {
                checkArgCount(method, args, 0);
                return new Login();
            }
            throw unknownMethod(method);
        }
    }

    static class Login extends AutomationObject
    {
        @Override
        public Object invoke(String method, Object[] args)
        {
            if (method.equals("GetApplication")) {
                // (vendor name, application key)
                checkArgCount(method, args, 2);
                stringArg(method, args, 0);
                stringArg(method, args, 1);
                return application;
            }
            throw unknownMethod(method);
        }
    }
}
