/*
 * Holds the backend's analysis answer as four image addresses. Gson fills it from the response
 * fields of the same names when ApiService's upload calls return, and the class has no setters.
 */
package analysis;

/** The result of an image analysis: for each aspect, the address of an image that shows it. */
public class FaceResult {

    private String darkCircle;
    private String acne;
    private String wrinkles;
    private String pigmentation;

    public String getDarkCircle() {
        return darkCircle;
    }

    public String getAcne() {
        return acne;
    }

    public String getWrinkles() {
        return wrinkles;
    }

    public String getPigmentation() {
        return pigmentation;
    }
}
