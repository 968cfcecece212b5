/*
 * Keeps recent activities per student and product as a Gson JSON list under one MTAContext key.
 * save reads the list through getAll, drops the entry for the same topic, appends the new one and
 * trims from the front. As a result, entries run from oldest to newest, with at most five, and
 * save and getAll must build the key the same way, e.g. __USER_RECENT_ACTIVITY_42_7 for student
 * 42, product 7.
 */
package com.jalrerel.student.persona.handlers;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalrerel.student.common.MTAContext;
import com.jalrerel.student.persona.dto.RecentActivity;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class RecentActivityDataHandler {

	public static final String DATA_USER_RECENT_ACTIVITY = "__USER_RECENT_ACTIVITY_";

	public static void save(Context context, RecentActivity activity) {
		String key = DATA_USER_RECENT_ACTIVITY + activity.studentId + "_" + activity.productId;
		try {
			List<RecentActivity> activities = getAll(context, activity.studentId, activity.productId);
			if (activities == null)
				activities = new ArrayList<RecentActivity>();
			RecentActivity existed = null;
			// Only topicId is compared, so re-saving topic 3 in [1,2,3,4,5] moves it to the end:
			// [1,2,4,5,3].
			for (RecentActivity item : activities) {
				if (item.topicId == activity.topicId) {
					existed = item;
					break;
				}
			}
			if (existed != null)
				activities.remove(existed);
			activities.add(activity);
			// Keep only the five most recent entries
			while (activities.size() > 5) {
				// Adding topic 6 to [1,2,3,4,5] removes index 0, giving [2,3,4,5,6].
				activities.remove(0);
			}

			MTAContext.getInstance(context).set(key, new Gson().toJson(activities));
		} catch (Exception e) {
		}
	}

	public static List<RecentActivity> getAll(Context context, long studentId, long productId) {
		List<RecentActivity> list = new ArrayList<RecentActivity>();
		try {
			String key = DATA_USER_RECENT_ACTIVITY + studentId + "_" + productId;
			String json = MTAContext.getInstance(context).get(key);
			// Blank or missing JSON, or a parse exception, leaves the empty list; a stored JSON
			// null gives null, which save replaces with a new list.
			if (json != null && json.trim().length() > 0) {
				Type type = new TypeToken<List<RecentActivity>>() {
				}.getType();
				list = new Gson().fromJson(json, type);
			}
		} catch (Exception e) {
		}
		return list;
	}

}
