/*
 * Lets an enum supply the text EnumAdapter shows instead of its constant name.
 */
package ru.ixrevia.ecgdongle.view.widget;

public interface Labeled {

    String label();

}
