/*
 * Stand-in for com.ethanhua.skeleton.SkeletonScreen (see Skeleton).
 */
package com.ethanhua.skeleton;

public interface SkeletonScreen {

    void hide();
}
