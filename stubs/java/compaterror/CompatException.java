// Stand-in for the platform compat library's exception (compaterror.CompatException), which a
// compat call declares when the platform refuses it.
package compaterror;

public class CompatException extends Exception {
    public CompatException(String message) {
        super(message);
    }
}
