// Stand-in for Sage 50 US (Peachtree) reached through COM: the base of its automation
// objects, which com.jacob.com.Dispatch calls by method name.
package sage50;

import com.jacob.com.ComFailException;

public abstract class AutomationObject
{
    static final int E_FAIL = 0x80004005;
    static final int DISP_E_UNKNOWNNAME = 0x80020006;
    static final int DISP_E_TYPEMISMATCH = 0x80020005;
    static final int DISP_E_BADPARAMCOUNT = 0x8002000E;

    /**
     * Runs the named automation method. Returns a Boolean, a String, an AutomationObject,
     * or null for a method without a result.
     */
    public abstract Object invoke(String method, Object[] args);

    ComFailException unknownMethod(String method)
    {
        // The message starts like JACOB's for an unknown name, but this stub appends its own class
        // name.
        return new ComFailException(DISP_E_UNKNOWNNAME,
                "Can't map name to dispid: " + method + " (Sage 50 stand-in " + getClass().getSimpleName() + ")");
    }

    static void checkArgCount(String method, Object[] args, int count)
    {
        if (args.length != count) {
            throw new ComFailException(DISP_E_BADPARAMCOUNT,
                    method + " takes " + count + " argument(s), got " + args.length);
        }
    }

    static String stringArg(String method, Object[] args, int index)
    {
        if (!(args[index] instanceof String)) {
            throw typeMismatch(method, index, "a string");
        }
        return (String)args[index];
    }

    static int intArg(String method, Object[] args, int index)
    {
        if (!(args[index] instanceof Integer)) {
            throw typeMismatch(method, index, "an integer");
        }
        return (Integer)args[index];
    }

    private static ComFailException typeMismatch(String method, int index, String expected)
    {
        return new ComFailException(DISP_E_TYPEMISMATCH,
                method + ": argument " + (index + 1) + " must be " + expected);
    }
}
