/* Stand-in for the uni-app (Weex) host API, which is not rebuilt here: only the members this project calls. */
package com.taobao.weex.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a module method that JS may call; kept at run time so the host can find it. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JSMethod {
    /**
     * Unlike Weex's JSMethod, this stub declares no alias attribute.
     */
    boolean uiThread() default true;
}
