/*
 * Gson model of an error reply: a top-level message plus a map from string keys to lists of error
 * messages.
 */
package lk.appslanka.kanidistribution.entity;

import com.google.gson.annotations.Expose;

import java.util.List;
import java.util.Map;

public class ApiError {
    @Expose
    String message;
    @Expose
    Map<String,List<String>> errors;

    public String getMessage() {
        return message;
    }

    public Map<String, List<String>> getErrors() {
        return errors;
    }
}
