/*
 * Holds one operation as a read-only record: package code fills the fields through the
 * package-private constructor, and outside callers read a subset of them through getters.
 */
package tech.brisavik.sdk.core;

import java.util.List;

import tech.brisavik.sdk.v5.utils.ContentFormat;

public class Operation {
    String name;
    String id;
    String reference;
    String description;
    String comment;
    List<Transaction> transactions;
    ContentFormat state;
    boolean isFinal;

    /* package */ Operation() {
    }

    public String getDescription() {
        return description;
    }

    public String getReference() {
        return reference;
    }

    public ContentFormat getState() {
        return state;
    }

    public String getId() {
        return id;
    }

    public List<Transaction> getTransactions() {
        return transactions;
    }

    @Override
    public String toString() {
        // transactions must be non-null before toString is called, since size() is read without a
        // check.
        return "PCOperation { " + "id = " + id + "; number of transactions = " + transactions.size() + " }";
    }
}
