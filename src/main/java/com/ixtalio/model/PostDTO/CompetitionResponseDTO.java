/*
 * Response wrapper whose only content is the list of competitions parsed by Gson.
 */
package com.ixtalio.model.PostDTO;

import com.ixtalio.model.Competition;
import com.google.gson.annotations.Expose;

import java.util.List;

public class CompetitionResponseDTO {
    @Expose
    public List<Competition> competitionList;
}
