/*
 * Keeps a debug-only log of network requests in a bounded buffer on a lazily created singleton.
 * recordRequest adds the URL, the HTTP status and the time in seconds. toArray returns the entries
 * as a list. Both lock the buffer, so reads and writes do not interleave.
 */
package com.zalratec.modal;

import com.utils.config.Config;

import app.common2.TimeUtil;
import app.util.CircularArray;

import java.util.List;

import okhttp3.Response;

public class Statistic {

	public static class NetRequestInfo {
		public String requestUrl;
		public int statuCode;
		public int time;
		public NetRequestInfo(String requestUrl, int statuCode, int time) {
			super();
			this.requestUrl = requestUrl;
			this.statuCode = statuCode;
			this.time = time;
		}

	}
	public static Statistic gIntstance = null;
	
	public static Statistic getInstance() {
		if (gIntstance == null) {
			gIntstance = new Statistic();
		}
		return gIntstance;
	}
	
	/**
	 * Created with 100 as its size; entries go in through addOverwrite.
	 */
	public CircularArray<NetRequestInfo> mNetRequestInfos = new CircularArray<Statistic.NetRequestInfo>(100);

	public void recordRequest(String url, Response response) {
		// Outside debug builds nothing is recorded and the buffer stays empty.
		if (!Config.debug) {
			return;
		}
		int time = TimeUtil.getCurrentSeconds();
		synchronized (mNetRequestInfos) {
			// -1 marks a request with no response object.
			int code = -1;
			if (response != null)
				code = response.code();
			mNetRequestInfos.addOverwrite(new NetRequestInfo(url, code, time));
		}
	}
	
	public List<NetRequestInfo> toArray() {
		synchronized (mNetRequestInfos) {
			return mNetRequestInfos.toList();
		}
	}
}
