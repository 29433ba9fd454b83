// Stand-in for the app's backend: the task list.
package backend

fun taskApi() {
    // The tasks of the user and of those who report to the user, each with its owner's name, and the groups they fall in.
    Backend.route("getTaskList") { req ->
        val tasks = Backend.table("tasks").map { it.asJsonObject }.mapNotNull { task ->
            val owner = Backend.user("user_id", task["user_id"].asString)
            if (owner == null || (owner["user_id"].asString != req["user_id"] && owner["direct_manager"].asString != req["user_id"])) null
            else task.deepCopy().apply { addProperty("fullname", owner["fullname"].asString) }
        }
        ok(tasks).apply { put("groups", tasks.map { it["groupname"].asString }.distinct()) }
    }
}
