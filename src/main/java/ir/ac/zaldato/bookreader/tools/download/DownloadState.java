/*
 * Marks int values holding a DownloadUtils STATE_ code; kept only in source.
 */
package ir.ac.zaldato.bookreader.tools.download;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface DownloadState {
}
