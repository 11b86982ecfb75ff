/*
 * Request body for winners photos, with a boolean force flag beside the string fields and the
 * hash.
 */
package com.ixtalio.model.PostDTO;

import com.google.gson.annotations.Expose;

public class WinnersPhotoRequestDTO
{
    @Expose
    public String userid;
    @Expose
    public String meuserid;
    @Expose
    public String showMoreCompet;
    @Expose
    public boolean force;
    @Expose
    public String hash;

}
