/*
 * Root of all dongle messages, whose toString gives only the runtime class's simple name.
 */
package ru.ixrevia.ecgdongle.model.reply;

public class DongleMessage {
    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
