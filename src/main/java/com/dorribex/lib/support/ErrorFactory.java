package com.dorribex.lib.support;

import com.dorribex.lib.model.DorriBexError;
import com.dorribex.lib.model.ErrorResponse;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.Reader;

import retrofit2.Response;

/**
 * Factory class that helps generate errors
 *
 */

public class ErrorFactory {

    // -------------------------------- ERROR BUILDER -----------------------------------------

    /**
     * Create network error
     */
    public static DorriBexError createNetworkError() {
        DorriBexError dorriBexError = new DorriBexError();
        // Codes are enum names as strings, such as "GS500". This message is fixed, while the other
        // builders take the caller's message.
        dorriBexError.setErrorCode(ErrorCode.GS500.toString());
        dorriBexError.setErrorMessage("Network error. Please try again.");
        return dorriBexError;
    }

    /**
     * Create client side error
     *
     * @param message Error message
     */
    public static DorriBexError createClientError(String message) {
        DorriBexError dorriBexError = new DorriBexError();
        dorriBexError.setErrorCode(ErrorCode.GS402.toString());
        dorriBexError.setErrorMessage(message);
        return dorriBexError;
    }

    /**
     * Create timeout error
     *
     * @param message Error message
     */
    public static DorriBexError createTimeoutError(String message) {
        DorriBexError dorriBexError = new DorriBexError();
        dorriBexError.setErrorCode(ErrorCode.GS408.toString());
        dorriBexError.setErrorMessage(message);
        return dorriBexError;
    }

    /**
     * Create error
     *
     * @param errorCode error code
     * @param message error message
     */
    public static DorriBexError createError(String errorCode, String message) {
        DorriBexError dorriBexError = new DorriBexError();
        // The code is used as given and is not checked against ErrorCode.
        dorriBexError.setErrorCode(errorCode);
        dorriBexError.setErrorMessage(message);
        return dorriBexError;
    }

    /**
     * Create the error that an error body carries in its "error" object, or a network error when
     * the body is empty, is not JSON or holds no "error" object
     *
     * @param errorBody error body of a response
     */
    public static DorriBexError createError(Reader errorBody) {
        try {
            JsonElement body = JsonParser.parseReader(errorBody);
            ErrorResponse error = body.isJsonObject()
                    ? new Gson().fromJson(body.getAsJsonObject().get("error"), ErrorResponse.class) : null;
            if (error != null) {
                return createError(error.getErrorCode(), error.getErrorMessage());
            }
        } catch (JsonParseException e) {
            // read below as a network error
        }
        return createNetworkError();
    }

    // ---------------------------------------------------------------------------------------

    /**
     * Check if response returned with success
     *
     * @param response Response
     * @return Boolean result
     */
    public static boolean isSuccess(Response response) {
        final int OK = 200;

        // Exact match only. Other 2xx codes such as 204 return false here and in isCreated.
        return response.code() == OK;
    }

    /**
     * Check if request responded with created status code
     *
     * @param response Response
     * @return Boolean result
     */
    public static boolean isCreated(Response response) {
        final int CREATED = 201;

        return response.code() == CREATED;
    }

    /**
     * Check if request responded with bad request status code
     *
     * @param response Response
     * @return Boolean result
     */
    public static boolean isBadRequest(Response response) {
        final int BAD_REQUEST = 400;

        return response.code() == BAD_REQUEST;
    }

    /**
     * Check if access is unauthorized
     *
     * @param response Response
     * @return Boolean result
     */
    public static boolean isUnauthorized(Response response) {
        final int UNAUTHORIZED = 401;

        // 403 is not treated as unauthorized.
        return response.code() == UNAUTHORIZED;
    }

    /**
     * toString gives the constant name, so renaming a constant changes the code callers receive.
     */
    public enum ErrorCode {
        GS402, GS408, GS500
    }
}
