/*
 * Request body for fetching one competition's photos, sent by Gson as strings, an id and a hash.
 */
package com.ixtalio.model.PostDTO;

import com.google.gson.annotations.Expose;

public class CompPhotoRequestDTO {
    @Expose
    public String meuserid;
    @Expose
    public int competId;
    @Expose
    public String giveMeMore;
    @Expose
    public String hash;
    @Expose
    public String fetchNewPhotos;
}
