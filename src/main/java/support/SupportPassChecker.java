/*
 * Decides whether an entered support password is right. The rule is not part of this code, so no
 * entry is accepted: the support settings and the exit behind this password stay closed, and each
 * try counts toward the block limit as a wrong password.
 */
package support;

public class SupportPassChecker {

    public static boolean isValid(String password) {
        return false;
    }
}
