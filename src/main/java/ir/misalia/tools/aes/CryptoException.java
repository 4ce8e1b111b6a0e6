/*
 * Checked exception that carries a message and the throwable that caused it.
 */
package ir.misalia.tools.aes;

public class CryptoException extends Exception {

    public CryptoException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
