/*
 * Asks /files/uploadtokens for upload tokens, posting filenames as one string or as a list, plus
 * any attached files, with UploadTokenResponse as reply model.
 */
package com.seldarex.venus.api.request;

import com.seldarex.venus.api.BaseRequest;

import java.util.List;

public class UploadTokenRequest extends BaseRequest {

	public UploadTokenRequest() {

		this.postRspCls = ApiModels.UploadTokenResponse.class;

	}

	public void addFile(String key, String localFile) {
		setFile(key, localFile);
	}

	/**
	 * Empties only the inherited files collection; parameters set by setFilenames stay.
	 */
	public void clear() {
		files.clear();
	}

	public void setFilenames(String filenames) {
		setParam("filenames", filenames);
	}

	public void setFilenames(List<String> filenames) {
		setParam("filenames", filenames);
	}

	@Override
	public String url() {
		return "/files/uploadtokens";
	}

}
