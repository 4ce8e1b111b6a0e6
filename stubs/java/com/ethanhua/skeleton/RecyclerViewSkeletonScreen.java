/*
 * Stand-in for com.ethanhua.skeleton.RecyclerViewSkeletonScreen (see Skeleton): while shown, the
 * list holds `count` rows of the skeleton layout; hide() gives the list back its real adapter.
 */
package com.ethanhua.skeleton;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * The library's skeleton adapter wraps each row in a ShimmerLayout while shimmer is on, as it is
 * by default. This one inflates the row layout bare and ignores the angle and shimmer settings.
 */
public class RecyclerViewSkeletonScreen implements SkeletonScreen {
    private final RecyclerView recyclerView;
    private final RecyclerView.Adapter actualAdapter;
    private final RecyclerView.Adapter skeletonAdapter;

    private RecyclerViewSkeletonScreen(Builder builder) {
        recyclerView = builder.recyclerView;
        actualAdapter = builder.adapter;
        skeletonAdapter = new SkeletonAdapter(builder.layout, builder.count);
    }

    public void show() {
        recyclerView.setAdapter(skeletonAdapter);
    }

    @Override
    public void hide() {
        recyclerView.setAdapter(actualAdapter);
    }

    public static class Builder {
        private final RecyclerView recyclerView;
        private RecyclerView.Adapter adapter;
        private int layout;
        private int count = 10;

        public Builder(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        public Builder adapter(RecyclerView.Adapter adapter) {
            this.adapter = adapter;
            return this;
        }

        public Builder load(@LayoutRes int layout) {
            this.layout = layout;
            return this;
        }

        public Builder count(int count) {
            this.count = count;
            return this;
        }

        /** The shimmer's angle: the stand-in draws no shimmer. */
        public Builder angle(int angle) {
            return this;
        }

        /** Whether the rows shimmer: the stand-in draws no shimmer. */
        public Builder shimmer(boolean shimmer) {
            return this;
        }

        public RecyclerViewSkeletonScreen show() {
            RecyclerViewSkeletonScreen screen = new RecyclerViewSkeletonScreen(this);
            screen.show();
            return screen;
        }
    }

    private static class SkeletonAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final int layout;
        private final int count;

        SkeletonAdapter(int layout, int count) {
            this.layout = layout;
            this.count = count;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        /**
         * The library starts each shimmer row's animation here; this stub binds nothing.
         */
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        }

        @Override
        public int getItemCount() {
            return count;
        }
    }
}
