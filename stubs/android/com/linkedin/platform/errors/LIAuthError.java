// Stand-in for the LinkedIn mobile SDK: a refused or canceled authorization.
package com.linkedin.platform.errors;

public class LIAuthError extends Exception {

    public LIAuthError(String message) {
        super(message);
    }
}
