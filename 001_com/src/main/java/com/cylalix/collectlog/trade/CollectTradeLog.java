/*
 * openTradeLog stamps a start time under a new id in opened; getTradeLog moves that id into logs
 * with the end time and a snapshot of RecentLog.entries. Both are synchronized on the instance, so
 * the counter and both maps stay consistent across threads. An id that is never closed stays in
 * opened.
 */
package com.cylalix.collectlog.trade;

import android.content.Context;

import com.cylalix.audio.driver.core.engine.util.RecentLog;
import com.cylalix.device.inter.AndroidDeviceApi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * Collects the log of each trade: openTradeLog starts one and gives its id, getTradeLog closes it
 * with the SDK version and the trade's error code and hands back the record (JSON text): the app,
 * the transport in use, the times and the device layer's last steps (the trace CustomLog keeps in
 * RecentLog). The newest MAX_LOGS records are kept; nothing is collected while collect is false.
 */
public class CollectTradeLog {
	public static final int MAX_LOGS = 10;

	public Context context;
	public AndroidDeviceApi deviceApi;
	/**
	 * Read only by openTradeLog, so trades opened before it is cleared can still be closed.
	 */
	public boolean collect;
	/** Open trades: id to start time. */
	public LinkedHashMap<String, String> opened = new LinkedHashMap<String, String>();
	/** Closed trades: id to record, oldest first. */
	public LinkedHashMap<String, String> logs = new LinkedHashMap<String, String>();
	private int count = 0;

	public CollectTradeLog(Context context, AndroidDeviceApi deviceApi, boolean collect) {
		this.context = context;
		this.deviceApi = deviceApi;
		this.collect = collect;
	}

	private static String now() {
		return new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());
	}

	/**
	 * Starts the log of a trade; returns its id, or null when not collecting.
	 */
	public synchronized String openTradeLog() {
		if (!collect) {
			return null;
		}
		String start = now();
		// ++count runs first, so the first id ends in 0001 and the 10000th in 0000; ids are
		// distinct only while fewer than 10000 trades open in the same second.
		String id = start + String.format(Locale.getDefault(), "%04d", ++count % 10000);
		opened.put(id, start);
		return id;
	}

	/**
	 * Closes the trade tradeLogId with its result and returns its record (again on later calls);
	 * null for an id never opened.
	 */
	public synchronized String getTradeLog(String sdkVersion, String errorCode, String tradeLogId) {
		if (tradeLogId == null) {
			return null;
		}
		// Later calls return the stored record unchanged, ignoring any new sdkVersion and
		// errorCode, until the id is evicted; after that they return null.
		if (logs.containsKey(tradeLogId)) {
			return logs.get(tradeLogId);
		}
		String start = opened.remove(tradeLogId);
		if (start == null) {
			return null;
		}
		JSONObject record = new JSONObject();
		try {
			record.put("id", tradeLogId);
			record.put("app", context.getPackageName());
			record.put("sdkVersion", sdkVersion);
			// With no deviceApi or no delegate, device is empty; otherwise it is the delegate's
			// simple class name.
			Object target = deviceApi == null ? null : deviceApi.getDelegate();
			record.put("device", target == null ? "" : target.getClass().getSimpleName());
			record.put("start", start);
			record.put("end", now());
			record.put("errorCode", errorCode == null ? "" : errorCode);
			ArrayList<String> trace;
			// The copy holds the list's own lock, so writers that lock the same list cannot change
			// it mid-copy.
			synchronized (RecentLog.entries) {
				trace = new ArrayList<String>(RecentLog.entries);
			}
			record.put("trace", new JSONArray(trace));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		logs.put(tradeLogId, record.toString());
		// Insertion order puts the oldest first: the 11th closed trade evicts the first, whose id
		// then gives null.
		while (logs.size() > MAX_LOGS) {
			logs.remove(logs.keySet().iterator().next());
		}
		return logs.get(tradeLogId);
	}
}
