package com.Daltalin.NancyAjram;

/**
 * The custom views' attribute arrays, in the index order they read.
 */
final class StyleableIds {
    private StyleableIds() {
    }

    static final class Styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
        static final int[] SlidingPanel = R.styleable.SlidingPanel;
        static final int[] TintableImageView = R.styleable.TintableImageView;
    }
}
