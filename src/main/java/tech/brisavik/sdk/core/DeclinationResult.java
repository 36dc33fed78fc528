/*
 * Operation result that also carries a DeclineInfo, readable only through getKey.
 */
package tech.brisavik.sdk.core;

public class DeclinationResult extends OperationResult {

    /**
     * Stays null unless a subclass or same-package code assigns it.
     */
    protected DeclineInfo key;

    public DeclineInfo getKey() {
        return key;
    }
}
