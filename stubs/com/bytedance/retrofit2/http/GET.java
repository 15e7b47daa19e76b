/*
 * Stand-in for the HTTP client library's @GET: the method sends an HTTP GET to the path it names,
 * relative to the base URL (empty: a @Url parameter gives the address).
 */
package com.bytedance.retrofit2.http;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface GET {
    String value() default "";
}
