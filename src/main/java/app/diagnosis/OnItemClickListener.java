/*
 * Reports a tapped row's position from the image adapters.
 */
package app.diagnosis;

public interface OnItemClickListener {
    void onItemClick(int i);
}
