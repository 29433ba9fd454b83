/*
 * Describes an app with store links, version details and nested version and project records.
 */
package com.example.duynguyen.mycpm.ui.retrofit.models

import java.io.Serializable
import java.util.ArrayList

/**
 * Java serialization of this class fails unless VersionLists and ProjectLists are serializable
 * too.
 */
data class AppList(var app_id: String, var name: String, var description: String,
                   var app_store: String, var play_store: String, var file: String,
                   var ver_description: String, var version: String, var image: String,
                   var download: String, var date_update: String,
                   var versions: ArrayList<VersionLists>, var project: ProjectLists): Serializable
