/*
 * Builds a task record by reading eight string fields from a JSON object when the task is
 * constructed.
 */
package com.example.duynguyen.mycpm.ui.retrofit.models

import org.json.JSONObject

class Task(objects:JSONObject) {
    /**
     * Each getString call throws JSONException if its key is missing, so one absent field makes
     * the whole construction fail.
     */
    var task_id : String = objects.getString("task_id")
    var user_id : String = objects.getString("user_id")
    var task : String = objects.getString("task")
    var date_added : String = objects.getString("date_added")
    var date_modified : String = objects.getString("date_modified")
    var week : String = objects.getString("week")
    var fullname : String = objects.getString("fullname")
    var groupname: String = objects.getString("groupname")
}
