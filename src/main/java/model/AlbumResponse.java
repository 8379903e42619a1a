/*
 * Wraps the list of album items; the list is null until filled.
 */
package model;

import java.util.ArrayList;

public class AlbumResponse {

    private ArrayList<AlbumItem> data;

    public ArrayList<AlbumItem> getData() {
        return data;
    }
}
