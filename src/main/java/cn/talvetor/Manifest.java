/*
 * Holds one custom permission name constant under the app's package.
 */
package cn.talvetor;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="cn.talvetor.permission.JPUSH_MESSAGE";
    }
}
