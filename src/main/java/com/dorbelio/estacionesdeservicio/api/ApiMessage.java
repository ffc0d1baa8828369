/*
 * Turns a numeric response code from the API into a user-facing text taken from the app's string
 * resources. Each known code has its own resource named response_ followed by the code, and any
 * other code gives an empty string.
 */
package com.dorbelio.estacionesdeservicio.api;

import android.content.Context;

import com.dorbelio.estacionesdeservicio.R;

public class ApiMessage {

    /**
     * Returns the text of the matching string resource, resolved through the context's Resources,
     * so it follows the current configuration such as the locale. Example: code 2005 returns the
     * text of R.string.response_2005, while 5000 matches no case and returns "". Code is an
     * Integer and is unboxed by the switch, so passing null throws NullPointerException.
     */
    public static String getMessage(Context context, Integer code){
        // Starting value only; every case, including default, assigns message before it is
        // returned.
        String message="";
        // Fifty codes are handled, in blocks 1001 to 1009, 2001 to 2012, 3001 to 3008, 4001 to
        // 4007, 8001 to 8011, and 9000 to 9002.
        switch (code){
            // Codes 9000 to 9002 come first; each case ends in break, so there is no fall-through
            // and the order of the cases does not change the result.
            case 9000:
                message = context.getResources().getString(R.string.response_9000);
                break;
            // 9002 is listed before 9001; because of the breaks this only affects reading order,
            // not which resource is returned.
            case 9002:
                message = context.getResources().getString(R.string.response_9002);
                break;
            case 9001:
                message = context.getResources().getString(R.string.response_9001);
                break;
            // Codes 1001 to 1009, each mapped to the resource with the same number.
            case 1001:
                message = context.getResources().getString(R.string.response_1001);
                break;
            case 1002:
                message = context.getResources().getString(R.string.response_1002);
                break;
            case 1003:
                message = context.getResources().getString(R.string.response_1003);
                break;
            case 1004:
                message = context.getResources().getString(R.string.response_1004);
                break;
            case 1005:
                message = context.getResources().getString(R.string.response_1005);
                break;
            case 1006:
                message = context.getResources().getString(R.string.response_1006);
                break;
            case 1007:
                message = context.getResources().getString(R.string.response_1007);
                break;
            case 1008:
                message = context.getResources().getString(R.string.response_1008);
                break;
            case 1009:
                message = context.getResources().getString(R.string.response_1009);
                break;
            // Codes 2001 to 2012, each mapped to the resource with the same number, with no gaps
            // in the range.
            case 2001:
                message = context.getResources().getString(R.string.response_2001);
                break;
            case 2002:
                message = context.getResources().getString(R.string.response_2002);
                break;
            case 2003:
                message = context.getResources().getString(R.string.response_2003);
                break;
            case 2004:
                message = context.getResources().getString(R.string.response_2004);
                break;
            case 2005:
                message = context.getResources().getString(R.string.response_2005);
                break;
            case 2006:
                message = context.getResources().getString(R.string.response_2006);
                break;
            case 2007:
                message = context.getResources().getString(R.string.response_2007);
                break;
            case 2008:
                message = context.getResources().getString(R.string.response_2008);
                break;
            case 2009:
                message = context.getResources().getString(R.string.response_2009);
                break;
            case 2010:
                message = context.getResources().getString(R.string.response_2010);
                break;
            case 2011:
                message = context.getResources().getString(R.string.response_2011);
                break;
            case 2012:
                message = context.getResources().getString(R.string.response_2012);
                break;
            // Codes 3001 to 3008, each mapped to the resource with the same number.
            case 3001:
                message = context.getResources().getString(R.string.response_3001);
                break;
            case 3002:
                message = context.getResources().getString(R.string.response_3002);
                break;
            case 3003:
                message = context.getResources().getString(R.string.response_3003);
                break;
            case 3004:
                message = context.getResources().getString(R.string.response_3004);
                break;
            case 3005:
                message = context.getResources().getString(R.string.response_3005);
                break;
            case 3006:
                message = context.getResources().getString(R.string.response_3006);
                break;
            case 3007:
                message = context.getResources().getString(R.string.response_3007);
                break;
            case 3008:
                message = context.getResources().getString(R.string.response_3008);
                break;
            // Codes 4001 to 4007, each mapped to the resource with the same number.
            case 4001:
                message = context.getResources().getString(R.string.response_4001);
                break;
            case 4002:
                message = context.getResources().getString(R.string.response_4002);
                break;
            case 4003:
                message = context.getResources().getString(R.string.response_4003);
                break;
            case 4004:
                message = context.getResources().getString(R.string.response_4004);
                break;
            case 4005:
                message = context.getResources().getString(R.string.response_4005);
                break;
            case 4006:
                message = context.getResources().getString(R.string.response_4006);
                break;
            case 4007:
                message = context.getResources().getString(R.string.response_4007);
                break;
            // Codes 8001 to 8011, each mapped to the resource with the same number.
            case 8001:
                message = context.getResources().getString(R.string.response_8001);
                break;
            case 8002:
                message = context.getResources().getString(R.string.response_8002);
                break;
            case 8003:
                message = context.getResources().getString(R.string.response_8003);
                break;
            case 8004:
                message = context.getResources().getString(R.string.response_8004);
                break;
            case 8005:
                message = context.getResources().getString(R.string.response_8005);
                break;
            case 8006:
                message = context.getResources().getString(R.string.response_8006);
                break;
            case 8007:
                message = context.getResources().getString(R.string.response_8007);
                break;
            case 8008:
                message = context.getResources().getString(R.string.response_8008);
                break;
            case 8009:
                message = context.getResources().getString(R.string.response_8009);
                break;
            case 8010:
                message = context.getResources().getString(R.string.response_8010);
                break;
            case 8011:
                message = context.getResources().getString(R.string.response_8011);
                break;
            // Any code without a case, such as 1010 or 0, gives an empty string, so callers have
            // to treat "" as meaning no known message.
            default:
                message = "";
        }
        return message;
    }
}
