/*
 * Checked exception that Base64.decode throws for text it cannot decode.
 */
package ir.misalia.tools;

public class Base64DecoderException extends Exception {

    public Base64DecoderException(String msg) {
        super(msg);
    }
}
