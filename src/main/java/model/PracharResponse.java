/*
 * Response whose data object holds a list of albums and a video URL; both levels stay null until
 * filled.
 */
package model;

import java.util.ArrayList;

public class PracharResponse {

    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {

        private ArrayList<Album> albums;
        private String videoUrl;

        public ArrayList<Album> getAlbums() {
            return albums;
        }

        public String getVideoUrl() {
            return videoUrl;
        }
    }
}
