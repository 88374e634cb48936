/*
 * Converts each Retrofit failure into a RestError, so subclasses implement only success and
 * failure(RestError).
 */
package com.jaldarix.API;

import java.util.Locale;

import retrofit.Callback;
import retrofit.RetrofitError;

public abstract class RestCallback<T> implements Callback<T> {

    @Override
    public void failure(RetrofitError retrofitError) {
        RestError restError;
        if (retrofitError.getKind() == RetrofitError.Kind.NETWORK) {
            String errorDescription;
            // Checks the country, not the language, so a French-language device set to another
            // country gets the English text.
            if (Locale.getDefault().getCountry().equals("FR"))
                errorDescription = "Cette application a besoin d'une connexion internet pour fonctionner, veuillez vous connecter à internet.";
            else
                errorDescription = "Please connect to network and retry";
            restError = new RestError(errorDescription);
            failure(restError);
        } else {
            // When the body parses to null, the Retrofit message is wrapped instead.
            restError = (RestError) retrofitError.getBodyAs(RestError.class);
            if (restError != null)
                failure(restError);
            else
                failure(new RestError(retrofitError.getMessage()));
        }
    }

    public abstract void failure(RestError restError);
}
