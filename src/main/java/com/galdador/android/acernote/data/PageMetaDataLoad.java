/*
 * Loads a page's pixel size from the JSON metadata file in the book folder passed to the
 * constructor, and builds a PageData from its width and height entries. The read can run on the
 * DataThread worker, or a caller can invoke it directly and get the result back.
 */
package com.galdador.android.acernote.data;

import com.galdador.android.acernote.NoteUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the page width and height that PageMetaDataSave writes to the page metadata file.
 */
public class PageMetaDataLoad extends DataThread {

    public PageMetaDataLoad(String parentFolder) {
        super(parentFolder);
    }

    /**
     * NotePage reads the size on its own thread through loadPageData().
     */
    @Override
    protected void worker() {
        // The result is dropped here, so only direct callers of loadPageData receive the size.
        loadPageData();
    }

    /**
     * Returns null when the file is missing or lacks either size.
     */
    public PageData loadPageData() {
        JSONObject pageMetadataJsonObj = NoteUtil.readFileToJSONObject(mBookFolder
                + DataConstants.FILE_PAGE_METADATA);
        if (pageMetadataJsonObj != null) {
            try {
                return new PageData(pageMetadataJsonObj.getInt(DataConstants.DATA_PAGE_WIDTH),
                        pageMetadataJsonObj.getInt(DataConstants.DATA_PAGE_HEIGHT));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
