/*
 * Runtime-retained type annotation naming a message class; the string constant equals the
 * element's name, so code can refer to it by name.
 */
package com.vallator.genericbroker.core.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface Processor {
    String messageClass = "messageClass";
    Class<?> messageClass();
}
