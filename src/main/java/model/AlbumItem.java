/*
 * One album image, its id and image URL, read through getters only.
 */
package model;

public class AlbumItem {

    private String id;
    private String imageUrl;

    public String getId() {
        return id;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
