/*
 * Holds one labeled key-value string triple. It is serializable, and data-class equality compares
 * all three.
 */
package com.example.duynguyen.mycpm.ui.retrofit.models

import java.io.Serializable

data class FieldsUpdatePlan(var label: String, var key: String, var value: String) :Serializable
