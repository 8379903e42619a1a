/*
 * Holds one card's data: a drawable resource id, a title and a description. The fields are set
 * only in the constructors and have no setters.
 */
package app.diagnosis;

/**
 * One diagnosis card: a drawable resource, a title and an optional description.
 */
public class CompareItem {

    private int imageResource;
    private String title;
    private String description;

    /**
     * Delegates with a null description, so callers of getDescription must handle null.
     */
    public CompareItem(int imageResource, String title) {
        this(imageResource, title, null);
    }

    public CompareItem(int imageResource, String title, String description) {
        this.imageResource = imageResource;
        this.title = title;
        this.description = description;
    }

    public int getImageResource() {
        return this.imageResource;
    }

    public String getTitle() {
        return this.title;
    }

    public String getDescription() {
        return this.description;
    }
}
