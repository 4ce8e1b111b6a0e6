/*
 * Modes of the CSS parser's state machine, one for each syntactic context being scanned.
 */
package ir.ac.zaldato.epubreader.htmlspanner.cssparser;

enum State {
    INSIDE_SELECTOR,
    INSIDE_COMMENT,
    INSIDE_PROPERTY_NAME,
    INSIDE_VALUE,
    INSIDE_VALUE_ROUND_BRACKET,
}
