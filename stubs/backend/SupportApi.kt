// Stand-in for the app's backend: the company projects and, under each project's own URL, its backup plans, image types and store check-ins.
package backend

import com.google.gson.JsonObject

/** The project whose URL path the request came under, when its api_key (if [keyed]) is the project's own. */
private fun project(req: Request, keyed: Boolean): JsonObject? = Backend.table("support_projects").map { it.asJsonObject }
        .find { it["code"].asString == req.project && (!keyed || it["api_key"].asString == req["api_key"]) }

fun supportApi() {
    Backend.route("getmyProject") { req ->
        ok(Backend.table("support_projects").map { it.asJsonObject }
                .filter { p -> p["members"].asJsonArray.any { it.asString == req["user_id"] } }
                .map { p ->
                    p["app"].asJsonObject.deepCopy().apply {
                        add("project", JsonObject().apply {
                            addProperty("url", System.getProperty("mycpm.baseUrl") + p["code"].asString + "/")
                            addProperty("api_key", p["api_key"].asString)
                        })
                    }
                })
    }

    Backend.route("get_image_type", keyed = false) { req ->
        val project = project(req, false)
        if (project == null) fail("Không tìm thấy dự án") else ok(project["image_types"])
    }

    Backend.route("get_plans", keyed = false) { req ->
        val project = project(req, true)
        if (project == null) fail("API key không hợp lệ") else ok(project["plans"], "Tải danh sách plan thành công")
    }

    Backend.route("check_in", keyed = false) { req ->
        val plan = project(req, true)?.get("plans")?.asJsonArray?.map { it.asJsonObject }
                ?.find { it["plan_id"].asString == req["plan_id"] && it["store_code"].asString == req["store_code"] }
        if (plan == null) fail("Không tìm thấy plan của cửa hàng này")
        else {
            Backend.table("support_checkins").add(JsonObject().apply {
                for (field in listOf("plan_id", "store_code", "user_id", "imei", "latitude", "longitude")) addProperty(field, req[field])
                addProperty("project", req.project)
            })
            plan.addProperty("plan_status", "2")
            ok(message = "Check-in thành công")
        }
    }
}
