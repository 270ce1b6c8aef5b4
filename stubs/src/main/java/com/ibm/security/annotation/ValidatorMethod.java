// Stand-in replacement of the outside library annotation com.ibm.security.annotation.ValidatorMethod,
// written from its callers; a marker with no elements that hands on to nothing.
package com.ibm.security.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a method that validates untrusted input before it is used. */
@Documented
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface ValidatorMethod {
}
