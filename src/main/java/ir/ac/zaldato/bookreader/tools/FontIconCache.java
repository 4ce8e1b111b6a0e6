/*
 * Caches one FontIconDrawable per lower-cased content string in a static map, building it on first
 * request; null or empty content returns null.
 */
package ir.ac.zaldato.bookreader.tools;

import android.content.Context;

import ir.ac.zaldato.bookreader.drawable.FontIconDrawable;

import java.util.HashMap;

public class FontIconCache {

  private static HashMap<String, FontIconDrawable> icons = new HashMap<>();

  public static FontIconDrawable get( Context context, String content ) {
    if ( content == null || content.isEmpty() ) {
      return null;
    }

    // Keys are lower-cased, so "Ab" and "ab" share the drawable built from whichever spelling came
    // first.
    FontIconDrawable drawable = icons.get( content.toLowerCase() );
    if ( drawable == null ) {
      drawable = new FontIconDrawable( context, content );
      icons.put( content.toLowerCase(), drawable );
    }
    return drawable;
  }
}
