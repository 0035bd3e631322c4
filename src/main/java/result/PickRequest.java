/*
 * What the image picker is asked for.
 */
package result;

import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia;

public final class PickRequest {
    public PickVisualMedia.VisualMediaType mediaType = PickVisualMedia.ImageAndVideo.INSTANCE;
}
