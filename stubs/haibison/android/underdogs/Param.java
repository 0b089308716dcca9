/* Small working replacement for the haibison libraries' annotation that documents an intent extra. */
package haibison.android.underdogs;

import java.lang.annotation.Documented;

@Documented
public @interface Param {

    enum Type {INPUT}

    Class<?>[] dataTypes();

    Type type();

    boolean required() default false;
}
