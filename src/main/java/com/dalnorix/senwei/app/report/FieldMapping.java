/*
 * Runtime field annotation giving the JSON key that BaseDataNode.addCustomField uses instead of
 * the Java field name.
 */
package com.dalnorix.senwei.app.report;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface FieldMapping {
    String name();
}
