// Stand-in of the UI framework's renderer: marks a behaviour method that layout scripts may call by name.
package com.dalnorix.xul.ScriptWrappr.Annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ScriptMethod {
    String value();
}
