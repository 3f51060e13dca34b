/*
 * Holds award amounts as strings, an int total and count, and a string array.
 */
package com.soldevik.model;

public class Award extends Response {
    public String prizeAmountsString;
    public String totalAmountString;

    public int numberOfPrizes;
    public int totalAmount;
    public String[] prizeAmounts;
}
