/*
 * Id and points are boxed Integers, so either can be null when serialized.
 */
package com.ixtalio.model.PostDTO;

import com.google.gson.annotations.Expose;

public class UpdatePictureCountDTO {
    @Expose
    public Integer id;
    @Expose
    public Integer powpoints;
}
