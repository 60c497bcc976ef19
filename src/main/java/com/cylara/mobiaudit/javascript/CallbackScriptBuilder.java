/*
 * Builds a JavaScript call to RM.CallbackRegistry.execute, passing the callback id and then each
 * argument as a literal. For example, (7, true, null, 3) gives
 * "RM.CallbackRegistry.execute(7,true,null, 3)".
 */
package com.cylara.mobiaudit.javascript;

import com.cylara.mobiaudit.util.StringUtils;

public class CallbackScriptBuilder {
    public static String buildCallbackScript(int callbackId, Object... args) {
        String argsString = "";
        for (Object arg : args) {
            if (arg == null) {
                argsString = argsString + ",null";

            } else if (arg instanceof Boolean) {
                argsString = argsString + (((Boolean) arg) ? ",true" : ",false");

            } else if (arg instanceof String) {
                // Strings are escaped and decoded in JavaScript by unescape, and unsupported types
                // become an error-text string argument.
                argsString = argsString + ",unescape('" + StringUtils.escapeNonAlphanumeric((String) arg) + "')";

            } else if (arg instanceof Integer) {
                argsString = argsString + ", " + ((Integer) arg).toString();

            } else {
                argsString = argsString + ",unescape('" + StringUtils.escapeNonAlphanumeric("JAVA Argument type not supported!") + "')";

            }

        }

        return "RM.CallbackRegistry.execute(" + callbackId + argsString + ")";
    }
}
