/*
 * Runtime class-level annotation carrying one required string, documented as a multi-field unique
 * index.
 */
package com.syrifen.qrlib.orm2.dsl;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 多参数唯一索引
 */
@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.TYPE)
public @interface MultiUnique {
    String value();
}
