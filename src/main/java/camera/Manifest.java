/*
 * Exposes one custom permission name as a compile-time string constant.
 */
package camera;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "mobiz.apps.icamera.permission.C2D_MESSAGE";
    }
}
