package com.dalromex.calldirek2.contacts;

/**
 * A row of a contacts list.
 */
public abstract class ContactEntry {
}
