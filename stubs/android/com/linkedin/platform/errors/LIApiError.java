// Stand-in for the LinkedIn mobile SDK: a failed API request.
package com.linkedin.platform.errors;

public class LIApiError extends Exception {

    public LIApiError(String message) {
        super(message);
    }
}
