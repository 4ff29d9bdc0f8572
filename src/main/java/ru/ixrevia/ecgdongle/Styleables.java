package ru.ixrevia.ecgdongle;

/**
 * Attribute sets of the lazy containers, pointing at the app's generated R
 * (ru.ixrevia.petnet.R). Index 0 of each is the layout the container inflates when first needed.
 */
public final class Styleables {
    public static final int[] LazyContainerFrameLayout = ru.ixrevia.petnet.R.styleable.LazyContainerFrameLayout;
    public static final int[] LazyContainerScrollView = ru.ixrevia.petnet.R.styleable.LazyContainerScrollView;
    public static final int[] LazyContainerCardView = ru.ixrevia.petnet.R.styleable.LazyContainerCardView;
}
