package com.ralvavan.framework.utils.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * One named value of an {@link EnumInt} field.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface EnumIntEntry {

    String name();

    int value();
}
