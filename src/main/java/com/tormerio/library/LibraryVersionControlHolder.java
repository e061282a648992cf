/*
 * Holds the shared LibraryVersionControl, created when this class is first used.
 */
package com.tormerio.library;

class LibraryVersionControlHolder {
    static final LibraryVersionControl INSTANCE = new LibraryVersionControl();
}
