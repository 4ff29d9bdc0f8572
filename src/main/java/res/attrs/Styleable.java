package res.attrs;

/**
 * Attribute sets read by the app's views, pointing at the app's generated R (ru.ixrevia.petnet.R).
 */
public final class Styleable {
    /**
     * Index 0: the checkbox text.
     */
    public static final int[] CheckHiddenContainerView = ru.ixrevia.petnet.R.styleable.CheckHiddenContainerView;
}
