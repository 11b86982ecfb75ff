/*
 * Maps a history response, where the photo list sits one level down in data.pictures.
 */
package com.ixtalio.model.PostDTO;

import com.ixtalio.model.HistoryPhotoModel;
import com.google.gson.annotations.Expose;

import java.util.List;

public class HistoryResponseDTO {
    public class HistoryPictureData {
        @Expose
        public List<HistoryPhotoModel> pictures;
    }

    @Expose
    public HistoryPictureData data;
}
