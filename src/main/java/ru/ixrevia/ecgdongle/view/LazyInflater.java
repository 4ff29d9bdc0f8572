/*
 * Defers inflating a layout into a parent until ensureInflated is first called; later calls reuse
 * the same view. Subclasses reach the inflated view and the parent through protected fields.
 */
package ru.ixrevia.ecgdongle.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class LazyInflater {
    protected View view;
    private final int layoutRes;
    protected final ViewGroup parent;

    public LazyInflater(ViewGroup parent, int layout){
        this.layoutRes = layout;
        this.parent = parent;
    }

    protected void inflate(){
        // Inflated without attaching, then added with match-parent width and wrap-content height,
        // which replace any layout params from the layout's root.
        view = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        parent.addView(view, lp);
    }

    public void ensureInflated(){
        if(view == null){
            inflate();
        }
    }
}
