/*
 * Shows a product's attachments in a tab list. The owner hands data in through setAttachmentData,
 * possibly before this view exists. The data is kept in `data` and reaches the adapter at once if
 * the adapter is built, or otherwise in onViewCreated. onSaveInstanceState stores the data as JSON
 * text, and onCreateView parses it back after recreation.
 */
package ir.ac.zaldato.bookreader.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.ac.zaldato.bookreader.R;
import ir.ac.zaldato.bookreader.adapters.AdapterAttachmentList;
import ir.misalia.tools.json.JSONArray;

public class TabAttachments extends Fragment {
    RecyclerView attachmentsListRecycle;
    AdapterAttachmentList newAttachmentAdapter;
    JSONArray data;
    long productId;
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab_attachments, container, false);
        attachmentsListRecycle = view.findViewById(R.id.attachmentsList);
        initRecycler();
        // Text that fails to parse leaves `data` unchanged, whatever it held before.
        if(savedInstanceState!=null){
            String data = savedInstanceState.getString("data", "");
            try {
                JSONArray obj = new JSONArray(data);
                this.data = obj; // onViewCreated gives it to the adapter
            } catch (Exception ex) {

            }

        }
        return view;

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Covers data that came in through setAttachmentData before the view existed, and data
        // restored from saved state.
        if (this.data != null) {
            newAttachmentAdapter.addItems(this.data);
        }
    }

    private void initRecycler() {
        // The adapter starts with no array and is filled only through addItems.
        newAttachmentAdapter = new AdapterAttachmentList(getContext(), null);
        LinearLayoutManager layoutManager
                = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        attachmentsListRecycle.setLayoutManager(layoutManager);
        attachmentsListRecycle.setAdapter(newAttachmentAdapter);

    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Nothing is saved while no data has been set, so a restore then finds no "data" entry.
        if(this.data != null){
            outState.putString("data", this.data.toString());
        }
        super.onSaveInstanceState(outState);
    }

    public void setAttachmentData(JSONArray attachmentItem) {
        // A null array is ignored, so earlier data stays in place.
        if(attachmentItem == null)
            return;
        this.data = attachmentItem;
        // The adapter is null before the first onCreateView; in that case onViewCreated delivers
        // the stored data later.
        if(newAttachmentAdapter != null){
            newAttachmentAdapter.addItems(attachmentItem);
        }
    }



}
