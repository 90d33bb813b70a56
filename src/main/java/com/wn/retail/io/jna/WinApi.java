package com.wn.retail.io.jna;

import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.ptr.PointerByReference;

public final class WinApi {

    private WinApi() {
        // empty constructor
    }

    /**
     * Gets the last error code.
     * 
     * @return the last error
     */
    public static int getLastError() {
        return Kernel32.INSTANCE.GetLastError();
    }

    /**
     * Returns a descriptive error text for a WIN32-Error-Code.
     * 
     * @param lastError
     *            the error code
     * @return the description
     */
    public static String getLastErrorDescription(final int lastError) {
        final PointerByReference lpBuffer = new PointerByReference();
        // The system allocates the message buffer, and the ret value counts its characters.
        final int ret = Kernel32.INSTANCE.FormatMessage(WinBase.FORMAT_MESSAGE_ALLOCATE_BUFFER | WinBase.FORMAT_MESSAGE_FROM_SYSTEM | WinBase.FORMAT_MESSAGE_IGNORE_INSERTS, null,
                lastError, LANG_ID_ENG_US, lpBuffer, 0, null);
        if (ret > 0) {
            // Line breaks are stripped so the text fits on a single log line.
            final String description = new String(lpBuffer.getValue().getCharArray(0, ret)).replaceAll("\r\n", "");
            Kernel32.INSTANCE.LocalFree(lpBuffer.getValue());
            return description;
        }
        // Unknown codes come back as "?5?" for error 5.
        return "?" + lastError + "?";
    }

    /**
     * The language id for English (US) used for the messages.
     */
    private static final int LANG_ID_ENG_US = 0x0409;

}
