package ir.ac.zaldato.bookreader.compound;

import androidx.recyclerview.widget.DefaultItemAnimator;

/**
 * The list's item animator: a removed row fades out and the rows below it slide up into its place
 * (DefaultItemAnimator's remove and move animations).
 */
public class SlideUpItemAnimator extends DefaultItemAnimator {
}
