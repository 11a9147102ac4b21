// Stand-in for the maker's common library: the client's side of an error report.
package com.dalnonex.common.errorreporting;

public class ClientErrorDetails extends ErrorDetails
{
    public void setErrorType(String errorType)
    {
        set("Error Type", errorType);
    }

    public void setServerExceptionMessage(String message)
    {
        set("Server Exception Message", message);
    }
}
