/*
 * Keeps an in-memory record of page lifecycle marks and named events, with each entry stamped with
 * the current time when it is created. Callers use onPageStart and onPageEnd, or one of the three
 * event overloads; each one wraps its arguments in a Lifecycle or Event and appends it. Gson
 * converts the whole record to and from JSON, with the two public lists as its keys.
 */
package com.lordalia.analysis.model;

import android.content.Context;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Events and lifecycle records are appended in call order. Duplicates are kept and nothing is
 * removed here.
 */
public class EventModel {
	public ArrayList<Event> events = new ArrayList<EventModel.Event>();
	public ArrayList<Lifecycle> lifecycles = new ArrayList<EventModel.Lifecycle>();

	public static final class Lifecycle {
		public String name;
		public String type;
		public long time;

		public enum Type {
			page_start, page_end
		}

		/**
		 * time records when this object was built, which is when onPageStart or onPageEnd ran.
		 */
		public Lifecycle(String name, Type type) {
			this.name = name;
			// Stored as the enum name, "page_start" or "page_end".
			this.type = type.name();
			this.time = System.currentTimeMillis();
		}
	}

	public static final class Event {
		/**
		 * The constructor used sets type: 1 name only, 2 with value, 3 with value and map.
		 */
		public int type = 1;// 1代表无value，2代表带value，3代表带map
		public String name;
		public String value;
		public HashMap<String, String> map;
		public long time;

		/**
		 * type keeps its initializer value 1 here, while the other constructors overwrite it.
		 */
		public Event(String name) {
			this.name = name;
			this.time = System.currentTimeMillis();
		}

		public Event(String name, String value) {
			type = 2;
			this.name = name;
			this.value = value;
			this.time = System.currentTimeMillis();
		}

		public Event(String name, String value, HashMap<String, String> map) {
			type = 3;
			this.name = name;
			this.value = value;
			this.map = map;
			this.time = System.currentTimeMillis();
		}
	}

	/**
	 * The body is empty, so the two lists come only from their field initializers.
	 */
	public EventModel(Context context) {

	}

	public void onPageStart(String activity) {
		lifecycles.add(new Lifecycle(activity, Lifecycle.Type.page_start));
	}

	public void onPageEnd(String activity) {
		lifecycles.add(new Lifecycle(activity, Lifecycle.Type.page_end));
	}

	public void event(String event_name) {
		events.add(new Event(event_name));
	}

	public void event(String event_name, String event_value) {
		events.add(new Event(event_name, event_value));
	}

	/**
	 * The caller's map reference is stored as is, so changes made to it later show up in the
	 * serialized output.
	 */
	public void event(String event_name, String event_value,
			HashMap<String, String> attrMap) {
		events.add(new Event(event_name, event_value, attrMap));
	}

	/**
	 * Parses the text as given.
	 */
	public static EventModel getInstanceFromJson(String json) {
		Gson gson = new Gson();
		return gson.fromJson(json, EventModel.class);
	}

	/**
	 * Each call builds a new Gson and writes both lists with every entry they hold.
	 */
	public final String toJson() {
		Gson gson = new Gson();
		return gson.toJson(this);
	}

	public String toString() {
		return toJson();
	}

}
