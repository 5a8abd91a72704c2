/*
 * Checked exception for failed device-data loads; it keeps one ErrorCode, uses the code's name as
 * its message and prints it to standard error.
 */
package wago.jumpflex.module.common.context;

public class DataReadException extends Exception
{
    public enum ErrorCode
    {
        NO_ERROR,
        NOT_EQUAL_DEVICETYPE,
        INVALID_DATALENGTH,
        NO_VALID_FILE
    }

    public DataReadException(ErrorCode code)
    {
        super(String.valueOf(code));
        errorCode = code;
        System.err.print("wago.jumpflex.module.common.data DataReadException -> " + errorCode);
    }

    private ErrorCode errorCode = ErrorCode.NO_ERROR;
}
