/*
 * Registration reply holding a single status string from the server.
 */
package com.ixtalio.model.PostDTO;

import com.google.gson.annotations.Expose;

public class RegisterResponseDTO {

    @Expose
    public String registerStatus;
}
