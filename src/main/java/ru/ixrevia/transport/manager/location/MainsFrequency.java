/*
 * Converts mains frequency between the enum, its hertz value and a fixed index from 0 to 2. None
 * stands for no frequency and maps to 0 Hz.
 */
package ru.ixrevia.transport.manager.location;

public enum MainsFrequency
{
    hz50, hz60, None;

    /**
     * Inverse of getIndex. Indices outside 0–2 give null, not None.
     */
    public static MainsFrequency fromIndex(int i)
    {
        switch (i)
        {
            case 0: return hz50;
            case 1: return hz60;
            case 2: return None;
            default: return null;
        }
    }

    /**
     * Any value other than 50 or 60, such as 0 or 55, gives None, so fromHertz(None.getHertz())
     * returns None.
     */
    public static MainsFrequency fromHertz(int i)
    {
        switch (i)
        {
            case 50: return hz50;
            case 60: return hz60;
            default: return None;
        }
    }

    public int getHertz()
    {
        switch (this)
        {
            case hz50: return 50;
            case hz60: return 60;
            case None: return 0;
            default: throw new UnsupportedOperationException();
        }
    }

    public int getIndex()
    {
        switch (this)
        {
            case hz50: return 0;
            case hz60: return 1;
            case None: return 2;
            default: throw new UnsupportedOperationException();
        }
    }
}
