/*
 * Album entry with an id, a title and an image URL, read through getters only.
 */
package model;

public class Album {

    private String id;
    private String title;
    private String imageUrl;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
