package com.pririnix.sentinel

/** TEMPORARY (branch h3): lets engine/dpi and engine/mgmt compile until MainActivity.kt declares the activity. Remove at merge. */
class MainActivity : android.app.Activity()
