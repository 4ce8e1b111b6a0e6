/*
 * Runtime field annotation that Model's reflection scan reads to map a field to a column, mark it
 * as the key, and flag cache clearing.
 */
package ir.ac.zaldato.bookreader.model.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD })
public @interface DbField {
    public String Name() default "";

    public boolean IsKey() default false;

    public boolean ClearCache() default false;
}
