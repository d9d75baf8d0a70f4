package com.syrifen.qrlib.orm2.dsl;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 非空
 */
@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.FIELD)
public @interface NotNull {
}
