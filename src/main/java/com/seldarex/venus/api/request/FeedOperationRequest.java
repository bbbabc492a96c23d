/*
 * Covers several operations on one feed, selected by a key. Keys 1 to 3 share the /feeds/{id} path
 * and use FeedResponse as getRspCls. Key 4 votes on a poll option at
 * /feeds/{id}/options/{option_uid} with PollResponse as postRspCls. The vote value goes out as the
 * "vote" parameter, while the feed id and option uid only fill the path.
 */
package com.seldarex.venus.api.request;

import com.seldarex.venus.api.BaseRequest;

public class FeedOperationRequest extends BaseRequest {

	public static final int FEEDID_OPERATING_GET = 1;

	public static final int FEEDID_OPERATING_DELETE = 2;

	public static final int FEEDID_OPERATING_PUT = 3;
	
	public static final int FEEDID_OPERATING_VOTE_POT = 4;

	private int key = 0;
	
	private String feed_id;
	
	private String option_uid;
	
	private int vote;

	public FeedOperationRequest(int key) {
		this.key = key;

		// Any other key sets no response class.
		if (key == FEEDID_OPERATING_GET || key == FEEDID_OPERATING_DELETE || key == FEEDID_OPERATING_PUT ) {
			getRspCls = ApiModels.FeedResponse.class;
		}else if(key == FEEDID_OPERATING_VOTE_POT){
			postRspCls = ApiModels.PollResponse.class;
		}

	}


	public String getFeed_id() {
		return feed_id;
	}


	public String getOption_uid() {
		return option_uid;
	}


	public int getVote() {
		return vote;
	}


	public void setFeed_id(String feed_id) {
		this.feed_id = feed_id;
	}
	
	public void setOption_uid(String option_uid) {
		this.option_uid = option_uid;
	}
	
	public void setVote(int vote) {
		this.vote = vote;
		setParam("vote", vote);
	}


	@Override
	public String url() {
		// Keys outside 1 to 4 give the empty string.
		String url ="";
		if(key == FEEDID_OPERATING_GET || key == FEEDID_OPERATING_DELETE || key == FEEDID_OPERATING_PUT){
			url = "/feeds/" + getFeed_id();
		}else if(key == FEEDID_OPERATING_VOTE_POT){
			url = "/feeds/" + getFeed_id() + "/options" + "/" + getOption_uid();
		}
		return url;
	}

}
