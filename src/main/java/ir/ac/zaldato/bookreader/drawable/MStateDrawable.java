/*
 * Builds a StateListDrawable from a JSON array of objects. Each object with an item adds one
 * entry: getState maps its state names to Android state attributes, and MAttrUtils resolves its
 * drawable. enterDuration, exitDuration and alpha may appear on any object and apply to the whole
 * list, with later objects overriding earlier ones. A fresh StateListDrawable is built on every
 * get call.
 */
package ir.ac.zaldato.bookreader.drawable;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import ir.ac.zaldato.bookreader.tools.MAttrUtils;
import ir.misalia.tools.json.JSONArray;
import ir.misalia.tools.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class MStateDrawable {

    Context context;
    JSONArray drawObj;

    public MStateDrawable(Context context, JSONArray obj) {
        this.drawObj = obj;
        this.context = context;
    }

    public Drawable get() {
        StateListDrawable sld = new StateListDrawable();
        // A null array yields null rather than an empty list drawable.
        if (drawObj == null)
            return null;
        for (int i = 0, length = drawObj.length(); i < length; i++) {
            JSONObject obj = drawObj.optJSONObject(i);
            if (obj != null) {
                if (obj.has("item")) {
                    Object state = obj.opt("state");
                    List<Integer> stateList = new ArrayList<Integer>();
                    // state may be an array of names or a single name. Unrecognised names map to
                    // -1 and are dropped by the positive check, so ["pressed","bogus"] keeps only
                    // state_pressed.
                    if (state instanceof JSONArray) {
                        for (int si = 0, stateCount = ((JSONArray) state).length(); si < stateCount; si++) {
                            String item = ((JSONArray) state).optString(si, null);
                            int siVal = getState(item);
                            if (siVal > 0) {
                                stateList.add(siVal);
                            }
                        }
                    } else if (state instanceof String) {
                        int siVal = getState(state.toString());
                        if (siVal > 0) {
                            stateList.add(siVal);
                        }
                    }

                    Drawable dr = MAttrUtils.getDrawable(context, obj.opt("item"));
                    // An item with no recognised state is added with an empty set, which matches
                    // every state. Since StateListDrawable uses the first matching entry, such an
                    // item shadows any entries after it.
                    if (stateList.size() > 0 && dr != null) {
                        sld.addState(getIntArray(stateList), dr);
                    } else if (dr != null) {
                        sld.addState(new int[]{}, dr);
                    }
                }

                if (obj.has("enterDuration")) {
                    // The optInt default of -1, or any other negative value, is ignored and leaves
                    // the current setting.
                    int enterDuration = obj.optInt("enterDuration", -1);
                    if (enterDuration >= 0) {
                        sld.setEnterFadeDuration(enterDuration);
                    }
                }

                if (obj.has("exitDuration")) {
                    int exitDuration = obj.optInt("exitDuration", -1);
                    if (exitDuration >= 0) {
                        sld.setExitFadeDuration(exitDuration);
                    }
                }

                if (obj.has("alpha")) {
                    int alpha = obj.optInt("alpha", -1);
                    if (alpha >= 0) {
                        sld.setAlpha(alpha);
                    }
                }
            }
        }
        return sld;
    }

    private String toString(int[] array) {
        String str = "";
        for (int i = 0; i < array.length; i++) {
            str += array[i] + ", ";
        }
        return str;
    }

    private int getState(String state) {
        // Maps JSON state names to framework attributes, with active mapping to state_activated;
        // any other name returns -1.
        switch (state) {
            case "pressed":
                return android.R.attr.state_pressed;
            case "selected":
                return android.R.attr.state_selected;
            case "checked":
                return android.R.attr.state_checked;
            case "first":
                return android.R.attr.state_first;
            case "last":
                return android.R.attr.state_last;
            case "active":
                return android.R.attr.state_activated;
            case "empty":
                return android.R.attr.state_empty;
            case "focused":
                return android.R.attr.state_focused;
            case "hovered":
                return android.R.attr.state_hovered;
            case "enabled":
                return android.R.attr.state_enabled;
            default:
                return -1;
        }
    }

    /**
     * Unboxes in list order, so the state array keeps the order in which names appeared in the
     * JSON.
     */
    private int[] getIntArray(List<Integer> list) {
        int size = list.size();
        int[] result = new int[size];
        for (int n = 0; n < size; n++) {
            result[n] = list.get(n);
        }
        return result;
    }
}
