/* Small working replacement for the haibison libraries' annotation: the value may be null. */
package haibison.android.underdogs;

import java.lang.annotation.Documented;

@Documented
public @interface Nullable {}
