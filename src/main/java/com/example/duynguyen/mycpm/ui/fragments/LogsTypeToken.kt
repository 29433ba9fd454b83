package com.example.duynguyen.mycpm.ui.fragments

import com.google.gson.reflect.TypeToken

import java.util.ArrayList

// Gson type token for a list of strings
internal class LogsTypeToken : TypeToken<ArrayList<String>>()
