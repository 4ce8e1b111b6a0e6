/*
 * Shows a drill-down tree of server categories as a ViewFlipper with one RecyclerView page per
 * level, plus a shimmer page while the request runs. items holds the root array and parents holds
 * the Id of each open level, 0 for the root, so its size tracks the page count. A row's children
 * button pushes a level, back pops one, and tapping a row opens its products. Both are saved as
 * strings so onViewCreated can rebuild the path without a new request.
 */
package ir.ac.zaldato.bookreader.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ethanhua.skeleton.Skeleton;
import com.ethanhua.skeleton.SkeletonScreen;

import ir.ac.zaldato.bookreader.MainActivity;
import ir.ac.zaldato.bookreader.R;
import ir.ac.zaldato.bookreader.listener.CategoryItemClickListener;
import ir.ac.zaldato.bookreader.tools.JsonUtils;
import ir.ac.zaldato.bookreader.tools.MToast;
import ir.ac.zaldato.bookreader.tools.WebUtil;
import ir.misalia.tools.MLog;
import ir.misalia.tools.WebResponse;
import ir.misalia.tools.json.JSONArray;
import ir.misalia.tools.json.JSONObject;
import ir.misalia.tools.utils.NumberUtils;

import java.util.Stack;

public class CategoriesFragment extends BaseFragment implements CategoryItemClickListener {
    View ctr_loading;
    ViewFlipper ctr_flipper;
    /**
     * Root category array parsed from the response's result field; null until loaded or restored.
     */
    JSONArray items;
    /**
     * Category Ids of the open levels, bottom to top; loadCats pushes, onBackPressed pops, and a
     * root reset leaves just 0.
     */
    Stack<Integer> parents = new Stack<>();
    SkeletonScreen skeletonScreen;

    LayoutAnimationController listAnimReverse = null;
    LayoutAnimationController listAnim = null;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cats, container, false);

        ctr_flipper = view.findViewById(R.id.catsViewFlipepr);
        ctr_loading = view.findViewById(R.id.category_loading);

        // Starts with the flipper visible and the loading view hidden; progress appears as a
        // shimmer page inside the flipper.
        showLoading(false);

        listAnim = AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.listview_anim);
        listAnimReverse = AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.listview_anim_reverse);

        return view;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {

        // Nothing is saved before the data arrives, so a restored fragment with no data fetches
        // again.
        if (items != null) {
            outState.putString("data", items.toString());
            outState.putString("parents", getParentsStr());
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Joins the stack bottom to top with commas, e.g. [0, 12, 37] gives "0,12,37"; every element
     * adds a leading comma, so the first is stripped.
     */
    private String getParentsStr() {
        String res = "";

        for (Integer p : parents) {
            res += ("," + p);
        }

        if (res.startsWith(",")) {
            res = res.substring(1);
        }

        return res;
    }

    /**
     * Reverses getParentsStr: null gives an empty stack, and entries converting below 0, including
     * the -1 fallback, are dropped.
     */
    private Stack<Integer> getParents(String parentStr) {
        Stack<Integer> pars = new Stack<>();
        if (parentStr == null) return pars;

        String[] p = parentStr.split(",");
        for (String s : p) {
            int x = NumberUtils.toInt(s, -1);
            if (x >= 0)
                pars.push(x);
        }

        return pars;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        getNavigator().setMainCategoryToolbar();

        boolean loaded = false;

        // Starts from the current path, which remains when the instance keeps its fields while
        // only the view is recreated.
        Stack<Integer> pars = new Stack<>();
        pars.addAll(parents);

        if (savedInstanceState != null) {
            String d = savedInstanceState.getString("data");
            String parentsStr = savedInstanceState.getString("parents");
            try {
                items = new JSONArray(d);

                pars.clear();
                pars.addAll(getParents(parentsStr));
                // A restored path that ended up empty still needs the root entry for the rebuild
                // loop below to show anything.
                if (pars.isEmpty()) {
                    pars.push(0);
                }
            } catch (Exception ex) {
                MLog.e(ex);
            }
        }

        // Rebuild the category path level by level, starting from the root list
        if (items != null && items.length() > 0) {
            JSONArray arr = null;
            JSONObject obj;
            parents.clear();
            int id;
            // The first pass searches a null array, gets null and so shows the root, resetting
            // parents to [0]; each later pass finds its Id among the previous level's children.
            // For [0, 12, 37], pass two opens 12 from the root and pass three opens 37 from 12's
            // children; an Id not found resets to the root.
            for (int i = 0; i < pars.size(); i++) {
                id = pars.get(i);
                obj = findCatById(arr, id);
                arr = loadCats(obj, false);
            }

            loaded = true;
        }

        if (!loaded)
            loadCategoriesData();
    }

    /**
     * Linear scan returning the first object whose Id equals id; non-object entries are skipped,
     * and a null array or no match gives null.
     */
    private JSONObject findCatById(JSONArray items, int id) {
        if (items == null) return null;

        JSONObject obj;
        for (int i = 0; i < items.length(); i++) {
            obj = items.optJSONObject(i);
            if (obj != null) {
                if (obj.optInt("Id", -1) == id)
                    return obj;
            }
        }

        return null;
    }

    @Override
    public boolean onBackPressed() {
        // One page means only the root is shown, so back is left to the host.
        int count = ctr_flipper.getChildCount();
        if (count == 1)
            return false;

        // Two pages means the next page is the root, so the main toolbar returns.
        if (count == 2)
            getNavigator().setMainCategoryToolbar();

        ctr_flipper.setInAnimation(getActivity(), R.anim.in_from_right);
        ctr_flipper.setOutAnimation(getActivity(), R.anim.out_to_left);

        ctr_flipper.showPrevious();
        // After moving back, the page just left is removed so the page count keeps matching the
        // depth; with three pages, index 1 is shown and index 2 is dropped.
        ctr_flipper.removeViewAt(count - 1);

        if (!parents.isEmpty())
            parents.pop();

        return true;
    }

    public void loadCategoriesData() {

        // The shimmer page is added first; a successful response clears all flipper pages through
        // loadCats(null, false).
        showShimAnim();

        WebUtil.makeRequest(getContext(), "https://mobileadmin.library.example/api/getlabels.ashx")
                .postAsync(10, new WebUtil.Callback() {
                    @Override
                    public void onSuccess(int requestCode, WebResponse response) {
                        if (getView() == null) return;
                        try {

                            // A malformed body throws here and ends in the catch, which logs it
                            // and shows an error toast.
                            JSONObject obj = new JSONObject(response.getResponseText());
                            items = obj.optJSONArray("result");
                            loadCats(null, false);
                        } catch (Exception ex) {
                            MLog.e(ex);
                            MToast.show(getContext(), "خطا در بارگذاری!", MToast.LENGTH_Short);
                        }
                    }

                    @Override
                    public void onFail(int requestCode, WebResponse response) {
                        if (getView() == null) return;
                        showLoading(false);
                        MToast.show(getContext(), "خطا در بارگذاری!", MToast.LENGTH_Short);
                    }
                });
    }

    public JSONArray loadCats(JSONObject obj) {
        return loadCats(obj, true);
    }

    public void showShimAnim() {
        // Builds a list configured like getChildsList's, adds it as a flipper page and binds a
        // skeleton of four shimmering placeholder rows to it.
        RecyclerView recyclerView = new RecyclerView(getContext());
        recyclerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        DividerItemDecoration itemDecor = new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL);
        itemDecor.setDrawable(getContext().getResources().getDrawable(R.drawable.list_divider));
        recyclerView.addItemDecoration(itemDecor);
        ctr_flipper.addView(recyclerView);
        ctr_flipper.showNext();

        skeletonScreen = Skeleton.bind(recyclerView)
                .adapter(new CategoryAdapter(getContext(), null, null))
                .load(R.layout.skeleton_category)
                .count(4)
                .angle(20)
                .shimmer(true)
                .show();
    }

    /**
     * Adds one level as a flipper page and returns its child array so onViewCreated can look up
     * the next Id in it. A null obj means the root: parents resets to [0], the skeleton is hidden
     * and all pages are removed; otherwise the object's Id is pushed and its title set on the
     * toolbar.
     */
    public JSONArray loadCats(JSONObject obj, boolean anim) {

        JSONArray childs;
        if (obj == null) {
            childs = items;
            parents.clear();
            parents.push(0);
            if (skeletonScreen != null)
                skeletonScreen.hide();

            ctr_flipper.removeAllViews();
        } else {
            // A leaf with no children array gives null, which the adapter treats as an empty list.
            childs = obj.optJSONArray("children");
            parents.push(obj.optInt("Id"));
            getNavigator().setSubCategoryToolbar(JsonUtils.optString(obj, "title", ""));
        }

        RecyclerView recyclerView = getChildsList(childs);

        // Only the animated path sets the forward slide animations; otherwise the flipper's own
        // running animation is cleared.
        if (anim) {
            ctr_flipper.setInAnimation(getActivity(), R.anim.in_from_left);
            ctr_flipper.setOutAnimation(getActivity(), R.anim.out_to_right);
        } else {
            ctr_flipper.clearAnimation();
        }

        ctr_flipper.addView(recyclerView);
        ctr_flipper.showNext();

        return childs;
    }

    private RecyclerView getChildsList(JSONArray childs) {
        RecyclerView recyclerView = new RecyclerView(getContext());
        recyclerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        DividerItemDecoration itemDecor = new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL);
        itemDecor.setDrawable(getContext().getResources().getDrawable(R.drawable.list_divider));
        recyclerView.addItemDecoration(itemDecor);

        recyclerView.setAdapter(new CategoryAdapter(getContext(), childs, this));
        return recyclerView;
    }

    @Override
    public void onLoadChildsClicked(JSONObject obj) {
        loadCats(obj);
    }

    @Override
    public void onItemClicked(JSONObject obj) {
        // Opens the product list filtered by this category's Id, with its title for display.
        Bundle args = new Bundle();
        args.putInt("labelId", obj.optInt("Id"));
        args.putString("category", "CategoryList");
        args.putString("categoryTtile", JsonUtils.optString(obj, "title", ""));
        ((MainActivity) getActivity()).navManager.goTo(ProductsListFragment.class, args);
    }

    private void showLoading(boolean show) {
        ctr_loading.setVisibility(show ? View.VISIBLE : View.GONE);
        ctr_flipper.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // More than one page means a sub-level is open, so the sub-category toolbar is restored,
        // here with a null title.
        if (ctr_flipper.getChildCount() > 1) {
            getNavigator().setSubCategoryToolbar(null);
        }
    }

    /**
     * Row adapter for one level; a null array means zero rows, which is how the skeleton
     * placeholder uses it.
     */
    class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder> {

        Context context;
        JSONArray items;
        CategoryItemClickListener listener;

        public CategoryAdapter(Context context, JSONArray data, CategoryItemClickListener listener) {
            this.context = context;
            this.items = data;
            this.listener = listener;
        }

        @NonNull
        @Override
        public CategoryViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View row = LayoutInflater.from(context).inflate(R.layout.row_category_item, viewGroup, false);
            return new CategoryViewHolder(row);
        }

        @Override
        public void onBindViewHolder(@NonNull CategoryViewHolder categoryViewHolder, int i) {
            JSONObject obj = items.optJSONObject(i);
            categoryViewHolder.bind(obj, listener);
        }

        @Override
        public int getItemCount() {
            if (items == null) return 0;
            return items.length();
        }

        class CategoryViewHolder extends RecyclerView.ViewHolder {

            TextView tv;
            View btn;

            public CategoryViewHolder(@NonNull View itemView) {
                super(itemView);
                tv = itemView.findViewById(R.id.category_text);
                btn = itemView.findViewById(R.id.category_childsBtn);
            }

            private void bind(final JSONObject obj, final CategoryItemClickListener listener) {
                if (obj == null) return;

                String text = JsonUtils.optString(obj, "title", "");
                // A row counts as having children whenever the children field is present and not
                // null, even if the array is empty.
                final boolean hasChild = !obj.isNull("children");

                tv.setText(text);
                btn.setVisibility(hasChild ? View.VISIBLE : View.GONE);

                // Without a listener, as in the skeleton adapter, rows get no click handlers.
                if (listener != null) {
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            listener.onLoadChildsClicked(obj);
                        }
                    });

                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            listener.onItemClicked(obj);
                        }
                    });
                }
            }
        }
    }
}
