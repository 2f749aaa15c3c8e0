package com.dorsavia.android.driver.core.util;

public final class ClassTags {

    /** The short tag of a class: its simple name. */
    public static String getTag(Class<?> cls) {
        return cls.getSimpleName();
    }
}
