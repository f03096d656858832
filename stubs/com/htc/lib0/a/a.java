package com.htc.lib0.a;

/**
 * Stand-in for the maker's theme library, which no registry serves: it looks up the theme that
 * the system image gives a package. That theme service is part of the maker's system and is not
 * here, so the theme found holds no values of its own.
 */
public class a {
    public b a(String packageName, int mode, boolean fallback) {
        return new b();
    }
}
