/*
 * Contract for objects that carry an int id which can be read and replaced.
 */
package ru.ixrevia.common.database;

public interface IdHolder
{
    int getId();
    void setId(int newId);
}
