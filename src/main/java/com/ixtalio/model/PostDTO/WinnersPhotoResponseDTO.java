/*
 * The winners of one competition, as read by Gson.
 */
package com.ixtalio.model.PostDTO;

import com.ixtalio.model.WinnerPhoto;
import com.google.gson.annotations.Expose;

import java.util.List;

public class WinnersPhotoResponseDTO {
    @Expose
    public String competition;
    @Expose
    public String competitionId;
    @Expose
    public List<WinnerPhoto> winners;

    /**
     * Counts the entries in winners; if the response lacked that field, Gson leaves it null and
     * this throws NullPointerException.
     */
    public int getImageCount(){
        return winners.size();
    }

}
