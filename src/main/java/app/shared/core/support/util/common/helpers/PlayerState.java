/*
 * One static boolean, running, that any code in the process can read or set.
 */
package app.shared.core.support.util.common.helpers;

public class PlayerState {
    public static boolean running;
}
