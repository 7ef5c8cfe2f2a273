/*
 * Stand-in for Bio-Formats' loci.formats.FormatException (Bio-Formats is served by no registry
 * here): thrown when a file cannot be read.
 */
package loci.formats;

public class FormatException extends Exception {

    public FormatException(String message) {
        super(message);
    }
}
