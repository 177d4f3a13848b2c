/*
 * An exception that carries an integer category code next to its message, so callers can branch on
 * the kind of port failure. It is built either from a native message that begins with a
 * fixed-width tag, which selects the code, or from an explicit message and code. getExceptionType
 * returns the stored code.
 */
package com.dravalor.jpos.JNativePort;

public class JNativeSharedPortException extends Exception{
    /**
     * Holds one of the category constants below; stays 0 unless a constructor sets it.
     */
    private int exceptionType;
    
    public static final int NATIVE_FN_CALL_FAILURE              = 0;
    public static final int PRINTER_TYPE_NOT_SUPPORTED          = 1;
    public static final int DEVICE_CONNECTION_CLOSED            = 2;
    public static final int CAN_NOT_OPEN_DEVICE                 = 3;
    public static final int JNI_FAULT                           = 4;
    public static final int TOO_MANY_PORTS_ALREADY_OPENED       = 5;
    public static final int UNSUPPORTED_OPERATION               = 6;
    public static final int PORT_SETTINGS_MALFORMED             = 7;
    public static final int COMM_FAILURE                        = 8;
    public static final int PORT_NOT_OPENED                     = 9;
    public static final int NATIVE_LIBRARY_LOAD_FAILURE         = 10;
    public static final int OS_TYPE_NOT_SUPPORTED               = 11;
    
    /**
     * Each tag is space-padded to 29 characters, the exact length of
     * TAG__TOO_MANY_PORTS_ALREADY_OPENED, so the message text always begins at this offset.
     */
    private static final int TAG_LENGTH                         = 29;
    public static final String TAG__NATIVE_FN_CALL_FAILURE      = "NATIVE_FN_CALL_FAILURE       ";
    public static final String TAG__PRINTER_TYPE_NOT_SUPPORTED  = "PRINTER_TYPE_NOT_SUPPORTED   ";
    public static final String TAG__DEVICE_CONNECTION_CLOSED    = "DEVICE_CONNECTION_CLOSED     ";
    public static final String TAG__CAN_NOT_OPEN_DEVICE         = "CAN_NOT_OPEN_DEVICE          ";
    public static final String TAG__JNI_FAULT                   = "JNI_FAULT                    ";
    public static final String TAG__TOO_MANY_PORTS_ALREADY_OPENED = "TOO_MANY_PORTS_ALREADY_OPENED";
    public static final String TAG__UNSUPPORTED_OPERATION       = "UNSUPPORTED_OPERATION        ";
    public static final String TAG__PORT_SETTINGS_MALFORMED     = "PORT_SETTINGS_MALFORMED      ";
    public static final String TAG__COMM_FAILURE                = "COMM_FAILURE                 ";
    public static final String TAG__PORT_NOT_OPENED             = "PORT_NOT_OPENED              ";

    /**
     * Leaves the message null and the type at 0.
     */
    public JNativeSharedPortException(){
    }
    
    /**
     * The argument must be at least 29 characters long or substring throws; for example
     * "COMM_FAILURE" plus 17 spaces plus "timeout" yields message "timeout" and type 8.
     */
    public JNativeSharedPortException(String jniTaggedMessage){
        // The message starts with a fixed-width type tag, which is stripped off.
        super(jniTaggedMessage.substring(TAG_LENGTH));
        // Tags are matched with their trailing spaces, so each must match in full. If none
        // matches, exceptionType keeps 0, the same value as NATIVE_FN_CALL_FAILURE.
        if(jniTaggedMessage.startsWith(TAG__NATIVE_FN_CALL_FAILURE)){
            exceptionType = NATIVE_FN_CALL_FAILURE;
        }else if(jniTaggedMessage.startsWith(TAG__PRINTER_TYPE_NOT_SUPPORTED)){
            exceptionType = PRINTER_TYPE_NOT_SUPPORTED;
        }else if(jniTaggedMessage.startsWith(TAG__DEVICE_CONNECTION_CLOSED)){
            exceptionType = DEVICE_CONNECTION_CLOSED;
        }else if(jniTaggedMessage.startsWith(TAG__CAN_NOT_OPEN_DEVICE)){
            exceptionType = CAN_NOT_OPEN_DEVICE;
        }else if(jniTaggedMessage.startsWith(TAG__JNI_FAULT)){
            exceptionType = JNI_FAULT;
        }else if(jniTaggedMessage.startsWith(TAG__TOO_MANY_PORTS_ALREADY_OPENED)){
            exceptionType = TOO_MANY_PORTS_ALREADY_OPENED;
        }else if(jniTaggedMessage.startsWith(TAG__UNSUPPORTED_OPERATION)){
            exceptionType = UNSUPPORTED_OPERATION;
        }else if(jniTaggedMessage.startsWith(TAG__PORT_SETTINGS_MALFORMED)){
            exceptionType = PORT_SETTINGS_MALFORMED;
        }else if(jniTaggedMessage.startsWith(TAG__COMM_FAILURE)){
            exceptionType = COMM_FAILURE;
        }else if(jniTaggedMessage.startsWith(TAG__PORT_NOT_OPENED)){
            exceptionType = PORT_NOT_OPENED;
        }
    }
    /**
     * Stores any int unchecked; this is the only way to set codes 10 and 11, which have no tag.
     */
    public JNativeSharedPortException(String message,int typeOfException){
        super(message);
        exceptionType = typeOfException;
    }
    /**
     * Compare the result with the public constants above.
     */
    public int getExceptionType(){
        return exceptionType;
    }
}
