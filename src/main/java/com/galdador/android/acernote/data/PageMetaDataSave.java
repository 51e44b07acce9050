/*
 * Writes a page's width and height as a small JSON object to the page metadata file in the book
 * folder, on a DataThread.
 */
package com.galdador.android.acernote.data;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import org.json.JSONException;
import org.json.JSONObject;

public class PageMetaDataSave extends DataThread {
    
	private PageData mPageData = null;
	
	public PageMetaDataSave(PageData pageData, String parentFolder) {
		super(parentFolder);
		mPageData = pageData;
	}
	
	@Override
	protected void worker() {
		File file = null;
		// The file is opened directly, so any previous content is truncated before the new JSON is
		// written; failures are only printed.
		file = new File(mBookFolder, DataConstants.FILE_PAGE_METADATA);
		
		try {
			BufferedWriter out = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(file), "UTF8"));
			out.write(setNoteObjectDataToJson().toString());
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
            e.printStackTrace();
        }
	}
	
    private JSONObject setNoteObjectDataToJson() throws JSONException {
        JSONObject pageMetadataJsonObj = new JSONObject();
        
        // Only width and height go into the JSON; mPagePaperTemplate is not saved.
        pageMetadataJsonObj.put("Page_Width", mPageData.mPageWidth);
        pageMetadataJsonObj.put("Page_Height", mPageData.mPageHeight);
        
        return pageMetadataJsonObj; 
    }

}
