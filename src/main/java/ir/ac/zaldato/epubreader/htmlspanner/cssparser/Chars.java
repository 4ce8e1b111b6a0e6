/*
 * Holds the single-character punctuation constants that the CSS parser compares input against:
 * comment markers, selector separators, block braces, declaration delimiters and function
 * parentheses.
 */
package ir.ac.zaldato.epubreader.htmlspanner.cssparser;

final class Chars {
    static final Character STAR = '*';
    static final Character SLASH = '/';
    static final Character COMMA = ',';
    static final Character BRACKET_BEG = '{';
    static final Character BRACKET_END = '}';
    static final Character COLON = ':';
    static final Character SEMI_COLON = ';';

    static final Character ROUND_BRACKET_BEG = '(';
    static final Character ROUND_BRACKET_END = ')';
}
