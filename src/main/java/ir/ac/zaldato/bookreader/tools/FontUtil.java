/*
 * Applies a typeface across a view tree: the one-argument overload loads a bundled light font
 * through FontCache and, if it loads, passes it to the recursive overload, which sets it on each
 * TextView.
 */
package ir.ac.zaldato.bookreader.tools;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ir.ac.zaldato.bookreader.compound.IconTextView;
import ir.misalia.tools.FontCache;

public class FontUtil {
  public static void setFont( View v, Typeface font ) {
    if ( ( v == null ) || ( font == null ) ) {
      return;
    }
    // IconTextView instances keep their own typeface.
    if ( v instanceof IconTextView ) {
      return;
    }
    if ( v instanceof ViewGroup ) {
      for ( int i = 0; i < ( ( ViewGroup ) v ).getChildCount(); i++ ) {
        View child = ( ( ViewGroup ) v ).getChildAt( i );
        setFont( child, font );
      }
    } else if ( v instanceof TextView ) {
      // Keeps the view's current style, such as bold, using the new font's style only when no
      // typeface is set.
      Typeface oldTypeface = ( ( TextView ) v ).getTypeface();
      ( ( TextView ) v ).setTypeface( font, oldTypeface == null ? font.getStyle() : oldTypeface.getStyle() );
    }
  }

  public static void setFont( View v ) {
    Typeface typeface = FontCache.get( v.getContext(), "fonts/iranyekan/iranyekanweblight.ttf" );
    if ( typeface != null ) {
      FontUtil.setFont( v, typeface );
    }
  }
}
