package com.syrifen.qrlib.orm2.dsl;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An annotation indicating that a class should be used to create a table in the database.
 * Optionally, its value can contain the name of the table to be used.
 */
@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.TYPE)
public @interface Table {
    /**
     * Left at its default when the annotation gives no table name.
     */
    String name() default "";
}
