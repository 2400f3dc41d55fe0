package com.jalrovo.jalrovo;

/**
 *  Central debug logging hook, easier to find in the project; output is currently turned off.
 */
public class logcat {

    /**
     * The body is empty, so calls only evaluate their arguments and print nothing.
     */
    public static void debug(String info, String message) {
    }

}
