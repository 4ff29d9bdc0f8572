/*
 * Marks messages that may carry a promocode; handleMessage saves it when it is non-empty.
 */
package ru.ixrevia.ecgdongle.fcm;

public interface PromocodeHolder {
    String getPromocode();
}
