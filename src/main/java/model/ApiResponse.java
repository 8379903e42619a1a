/*
 * Editor API reply: a success flag, a message and the template data, all read through getters
 * only.
 */
package model;

public class ApiResponse {

    private boolean success;
    private String message;
    private EditorData data;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public EditorData getData() {
        return data;
    }
}
