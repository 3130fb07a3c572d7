/*
 * A two-valued outcome; BaseActivity uses it for permission results.
 */
package valmeMex.valmeMex.generic;

public enum Status {
    Success,
    Failure;

    public boolean isSuccess() {
        return this == Success;
    }
}
