/*
 * Immutable pair of a product name and the image resource id that ProductAdapter shows for it.
 */
package products;

/**
 * A recommended product: its name and its image resource.
 */
public class ProductItem {
    private String name;
    private int image;

    public ProductItem(String name, int image) {
        this.name = name;
        this.image = image;
    }

    public String getName() {
        return this.name;
    }

    public int getImage() {
        return this.image;
    }
}
