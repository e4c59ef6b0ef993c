// Stand-in for JACOB's com.jacob.com.ComFailException (the error a failed COM call raises),
// thrown here by the in-process Sage 50 stand-in in package sage50.
package com.jacob.com;

public class ComFailException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    private final int hResult;

    public ComFailException(int hResult, String message)
    {
        super(message);
        this.hResult = hResult;
    }

    /**
     * The COM HRESULT of the failure, e.g. 0x800436E4.
     */
    public int getHResult()
    {
        return hResult;
    }
}
