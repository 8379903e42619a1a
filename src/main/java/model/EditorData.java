/*
 * Holds one editor template; it is Serializable and so is its TextItem list, so a whole instance
 * can go through Java serialization.
 */
package model;

import java.io.Serializable;
import java.util.ArrayList;

/** An editor template: the album item's id and image, its template id and its text items. */
public class EditorData implements Serializable {

    private String id;
    private String imageUrl;
    private String templateId;
    private ArrayList<TextItem> textItems;

    /**
     * Only the id and image URL are set here; templateId stays null until setTemplateId, and
     * textItems has no setter.
     */
    public EditorData(String id, String imageUrl) {
        this.id = id;
        this.imageUrl = imageUrl;
    }

    public String getId() {
        return id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public ArrayList<TextItem> getTextItems() {
        return textItems;
    }
}
