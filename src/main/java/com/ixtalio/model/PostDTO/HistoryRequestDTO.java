/*
 * Request body for a photo history, sent as string fields plus a hash.
 */
package com.ixtalio.model.PostDTO;

import com.google.gson.annotations.Expose;

public class HistoryRequestDTO {
    @Expose
    public String userid;
    @Expose
    public String meuserid;
    @Expose
    public String giveMeMore;
    @Expose
    public String hash;
}
