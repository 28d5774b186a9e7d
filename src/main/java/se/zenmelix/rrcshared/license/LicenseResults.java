/*
 * Turns a licence server's text reply into an int result code, and turns codes back into names for
 * logs. toInt decides from the first characters: a '#' marks an error reply, a long reply counts
 * as a licence, and a null or one-character reply stays UNLICENSED.
 */
package se.zenmelix.rrcshared.license;

import android.util.Log;

public class LicenseResults{

    /**
     * Codes from 600 upward name outcomes; toString maps each listed constant except UNKNOWN to
     * its name.
     */
    private final static int PHP_ERROR          = 600;
    private final static int DB_ERROR           = 601;
    public  final static int CODE_ERROR         = 602;
    public  final static int DATE_ERROR         = 603;
    public  final static int EXPIRED            = 604;
    public  final static int UNLICENSED         = 608;
    public  final static int UNKNOWN            = 609;
    public  final static int VALID              = 610;
    public  final static int VALID_PAYED              = 611;
    private final static int MYSQL_ERROR        = 750;

    /**
     * Maps a server response to a result code. A response starting with "#@"
     * yields the digit that follows; any other response starting with '#'
     * is treated as a MySQL error.
     */
    public static int toInt(String result){
        int response = UNLICENSED;
        if(result != null && result.length() >= 2){
                Log.d("LicenseResults", "RESULT='" + result + "'");
                if(result.charAt(0) == '#'){
                    Log.e("LicenseResults", "Server returned errro " + result);
                    if(result.charAt(1) == '@'){
                        if(result.length() < 3){
                            response = UNKNOWN;
                        }
                        else{
                            // Character.digit returns 0 to 9 for a digit and -1 for anything else,
                            // so "#@4" gives 4 and "#@x" gives -1, and toString reports both as
                            // UNKNOWN RESULT.
                            response = Character.digit(result.charAt(2), 10);
                        }
                    }
                    else{
                        response = MYSQL_ERROR;
                    }
                }
                else if(result.length() >= 30){
                    response = VALID;
                }
                else{
                    response = UNKNOWN;
                }

        }

        return response;
    }

    public static String toString(int error_code) {
        // Codes with no case keep this default text, including UNKNOWN and the single digits that
        // toInt can return.
        String str = "UNKNOWN RESULT";
        switch(error_code){
            case PHP_ERROR:
                str = "PHP_ERROR";
                break;
            case DB_ERROR:
                str = "DB_ERROR";
                break;
            case CODE_ERROR:
                str = "CODE_ERROR";
                break;
            case DATE_ERROR:
                str = "DATE_ERROR";
                break;
            case EXPIRED:
                str = "EXPIRED";
                break;
            case UNLICENSED:
                str = "UNLICENSED";
                break;
            case VALID:
                str = "VALID";
                break;
            case VALID_PAYED:
                str = "VALID_PAYED";
                break;
            case MYSQL_ERROR:
                str = "MYSQL_ERROR";
                break;
        }
        return str;
    }
}
