/*
 * The four outcomes a user can give to a host-key prompt.
 */
package ru.ixrevia.ecgdongle.transport.ftp;

public enum HostKeyAnswer {
    Yes,
    YesAndRemember,
    No,
    Cancelled
}
