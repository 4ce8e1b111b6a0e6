/*
 * Reads an optional string from a JSONObject, giving the fallback (null by default) when the
 * object is null or the key is missing or JSON null.
 */
package ir.ac.zaldato.bookreader.tools;

import ir.misalia.tools.json.JSONObject;

public class JsonUtils {
  public static String optString( JSONObject json, String name ){
    return optString( json, name, null );
  }
  public static String optString( JSONObject json, String name, String fallback ){
    if(json==null)
      return fallback;

    if(!json.has( name ))
      return fallback;

    if( json.isNull( name ) )
      return fallback;
    
    return json.optString( name, fallback );
  }
}
