/*
 * Stand-in for com.ethanhua.skeleton (Skeleton, a loading-placeholder library that no package
 * registry here serves): only the members this app calls. It shows plain skeleton rows without
 * the shimmer animation.
 */
package com.ethanhua.skeleton;

import androidx.recyclerview.widget.RecyclerView;

public class Skeleton {

    public static RecyclerViewSkeletonScreen.Builder bind(RecyclerView recyclerView) {
        return new RecyclerViewSkeletonScreen.Builder(recyclerView);
    }
}
