/*
 * Callbacks fired with a category's JSON when it or its children are requested.
 */
package ir.ac.zaldato.bookreader.listener;

import ir.misalia.tools.json.JSONObject;

public interface CategoryItemClickListener {
    public void onItemClicked(JSONObject category);
    public void onLoadChildsClicked(JSONObject category);
}
