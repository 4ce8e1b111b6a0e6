/*
 * Shows a product's properties as key/value rows: one per author, then fixed detail fields, then
 * any extra fields, with a summary text below. setData stores the product object and author list
 * and tries to bind them, and bindData runs again from onViewCreated, so whichever call finds
 * data, authors and a view in place builds the rows. Both values are saved as JSON text in the
 * instance state and parsed back when the view is made again.
 */
package ir.ac.zaldato.bookreader.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import ir.ac.zaldato.bookreader.R;
import ir.ac.zaldato.bookreader.compound.KeyValueView;
import ir.misalia.tools.json.JSONArray;
import ir.misalia.tools.json.JSONObject;
import ir.misalia.tools.utils.TextUtils;

public class TabProductProperties extends Fragment {

    /**
     * Rows are inserted before its last child, and a child count above one is taken to mean the
     * rows are already built.
     */
    LinearLayout ctr_keyValueContainer;
    TextView ctr_desc;
    JSONObject data;
    JSONArray authors;

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab_product_properties, container, false);

        ctr_keyValueContainer = view.findViewById(R.id.properties_keyValueContainer);
        ctr_desc = view.findViewById(R.id.properties_desc);

        if(savedInstanceState != null) {
            String data = savedInstanceState.getString("data", "");
            String authors = savedInstanceState.getString("authors", "");
            try {
                JSONObject obj = new JSONObject(data);
                JSONArray authorsJA = new JSONArray(authors);
                // getView() is still null during onCreateView, so setData only stores the values
                // here and onViewCreated binds them. If either string fails to parse, nothing is
                // set.
                setData(obj, authorsJA);
            } catch (Exception e){

            }
        }

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindData();
    }

    private void bindData() {
        // Returns early until data, authors and a view all exist; a later setData or onViewCreated
        // call finishes the work.
        if(data == null || authors == null || getView() == null) return;
        // already bound
        if(ctr_keyValueContainer.getChildCount() > 1) return;

        // Author rows come first, each labelled with its role title.
        for (int i = 0; i < authors.length(); i++) {
            JSONObject author = authors.optJSONObject(i);
            addKeyValue(author.optString("AuthorRoleTitle"), author.optString("AuthorName"));
        }
        // Persian labels for the PublisherName, PublishDate, PageCount, ISBN, Radeh and
        // FileTypeTitle fields; addKeyValue drops any field whose value is empty.
        addKeyValue("ناشر", data.optString("PublisherName", ""));
        addKeyValue("تاریخ نشر", data.optString("PublishDate", ""));
        addKeyValue("تعداد صفحات", data.optString("PageCount", ""));
        addKeyValue("شابک", data.optString("ISBN", ""));
        addKeyValue("رده", data.optString("Radeh", ""));
        addKeyValue("نوع فایل", data.optString("FileTypeTitle", ""));

        // ExtraInfo entries add rows after the fixed fields; entries that are not objects are
        // skipped.
        JSONArray extra = data.optJSONArray("ExtraInfo");
        if(extra != null){
            for (int i = 0; i < extra.length(); i++) {
                JSONObject extraField = extra.optJSONObject(i);
                if(extraField != null) {
                    String key = extraField.optString("Title", "");
                    String value = extraField.optString("Value", "");
                    addKeyValue(key, value);
                }
            }
        }

        String desc = data.optString("summary", "");
        // An empty summary hides the description view.
        if(desc != null && !desc.isEmpty()) ctr_desc.setText(desc);
        else ctr_desc.setVisibility(View.GONE);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        if(data != null) outState.putString("data", data.toString());
        if(authors != null) outState.putString("authors", authors.toString());
        super.onSaveInstanceState(outState);
    }

    public void setData(JSONObject info, JSONArray authors) {
        this.data = info;
        this.authors = authors;
        bindData();
    }

    /**
     * Drops a pair whose key or value is null or empty, and passes both through
     * TextUtils.toPersianNumeric before display.
     */
    private void addKeyValue(String key, String value) {
        if(key == null || key.isEmpty()) return;
        if(value == null || value.isEmpty()) return;
        KeyValueView keyValueView = new KeyValueView(getContext());
        keyValueView.set(TextUtils.toPersianNumeric(key) + ": ", TextUtils.toPersianNumeric(value));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        keyValueView.setLayoutParams(lp);
        // insert before the container's last child
        int index = ctr_keyValueContainer.getChildCount() - 1;
        if(index < 0) index = 0;
        ctr_keyValueContainer.addView(keyValueView, index);
    }
}
