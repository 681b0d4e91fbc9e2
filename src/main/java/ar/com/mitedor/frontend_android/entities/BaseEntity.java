/*
 * Empty common superclass for entities, with a public no-argument constructor.
 */
package ar.com.mitedor.frontend_android.entities;

public class BaseEntity {
    public BaseEntity() {
    }
}
