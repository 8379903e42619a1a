/*
 * NO_FACE means the frame was read but held no face; FRAME_NOT_DECODED means its data couldn't be
 * read.
 */
package detection;

/** Why a camera frame gave no face. */
public enum DetectionError {
    NO_FACE,
    FRAME_NOT_DECODED
}
