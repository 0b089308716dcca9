/* Small working replacement for the haibison libraries' annotation: the value is never null. */
package haibison.android.underdogs;

import java.lang.annotation.Documented;

@Documented
public @interface NonNull {}
