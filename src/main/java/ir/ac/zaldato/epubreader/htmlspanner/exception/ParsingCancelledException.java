/*
 * Unchecked exception, carrying no message, thrown to abort an HTML parse partway through.
 */
package ir.ac.zaldato.epubreader.htmlspanner.exception;

public class ParsingCancelledException extends RuntimeException {
    public ParsingCancelledException() {
    }
}
