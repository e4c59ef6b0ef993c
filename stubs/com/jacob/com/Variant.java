// Stand-in for JACOB's com.jacob.com.Variant (a COM VARIANT): the value a stand-in
// Sage 50 automation call returns (a Boolean, a String, an automation object, or nothing).
package com.jacob.com;

import sage50.AutomationObject;

public class Variant
{
    private final Object value;

    Variant(Object value)
    {
        this.value = value;
    }

    public boolean getBoolean()
    {
        if (!(value instanceof Boolean)) {
            throw new IllegalStateException("getBoolean() only legal on Variants of type VariantBoolean, not " + describe());
        }
        return (Boolean)value;
    }

    public String getString()
    {
        if (!(value instanceof String)) {
            throw new IllegalStateException("getString() only legal on Variants of type VariantString, not " + describe());
        }
        return (String)value;
    }

    public Dispatch toDispatch()
    {
        if (!(value instanceof AutomationObject)) {
            throw new IllegalStateException("toDispatch() only legal on Variants of type VariantDispatch, not " + describe());
        }
        return new Dispatch((AutomationObject)value);
    }

    /**
     * An empty body in this stub, unlike JACOB, where safeRelease frees the native VARIANT memory
     * the Java object wraps.
     */
    public void safeRelease()
    {
    }

    @Override
    public String toString()
    {
        return String.valueOf(value);
    }

    private String describe()
    {
        return value == null ? "an empty Variant" : value.getClass().getSimpleName();
    }
}
