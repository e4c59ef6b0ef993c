// Stand-in for JACOB's com.jacob.com.Dispatch (an IDispatch reference to a COM object).
// Instead of Windows COM it reaches the in-process stand-in for Sage 50 US in package sage50.
package com.jacob.com;

import sage50.AutomationObject;
import sage50.Sage50;

public class Dispatch
{
    private final AutomationObject target;
    private boolean released = false;

    /**
     * Creates the COM object registered under progId, e.g. "PeachtreeAccounting.LoginSelector".
     */
    public Dispatch(String progId)
    {
        this(Sage50.createObject(progId));
    }

    Dispatch(AutomationObject target)
    {
        this.target = target;
    }

    public static Variant call(Dispatch dispatch, String name)
    {
        return call(dispatch, name, new Object[0]);
    }

    public static Variant call(Dispatch dispatch, String name, Object... args)
    {
        if (dispatch.released) {
            throw new IllegalStateException("Dispatch not hooked to windows memory: " + name + " called after safeRelease()");
        }
        return new Variant(dispatch.target.invoke(name, args));
    }

    public void safeRelease()
    {
        released = true;
    }
}
