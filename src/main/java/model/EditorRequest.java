/*
 * Request body for the editor, write-only: each field is filled through its setter, none can be
 * read back through this class, and unset fields stay null.
 */
package model;

import java.util.ArrayList;

public class EditorRequest {

    private String id;
    private String templateId;
    private String imageUrl;
    private ArrayList<TextItem> textItems;

    public void setId(String id) {
        this.id = id;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setTextItems(ArrayList<TextItem> textItems) {
        this.textItems = textItems;
    }
}
