/*
 * Reply after sending photo information: an integer id and a server string.
 */
package com.ixtalio.model.PostDTO;

import com.google.gson.annotations.Expose;

public class SendPhotoInformationResponseDTO {
    @Expose
    public int otherDBId;
    @Expose
    public String imgServer;
}
