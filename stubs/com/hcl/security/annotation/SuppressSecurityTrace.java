/*
 * Stand-in for the outside annotation of the same name, which cannot be had here: a plain marker
 * on methods that does nothing.
 */
package com.hcl.security.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a method that security tracing leaves out.
 */
@Target(ElementType.METHOD)
public @interface SuppressSecurityTrace {
}
