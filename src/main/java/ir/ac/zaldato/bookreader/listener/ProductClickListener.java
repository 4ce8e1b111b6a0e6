/*
 * Callback receiving a clicked product's JSON together with the view that was clicked.
 */
package ir.ac.zaldato.bookreader.listener;

import android.view.View;

import ir.misalia.tools.json.JSONObject;

public interface ProductClickListener {
    public void onProductClicked(JSONObject productInfo, View view);
}
