/*
 * Groups the three folding flags that getCompiledChar reads.
 */
package ir.ac.zaldato.epubreader.search;

public class SearchOptions {
    public boolean ignoreCase;
    public boolean fixKafYa;
    public boolean ignoreHamza;
}
