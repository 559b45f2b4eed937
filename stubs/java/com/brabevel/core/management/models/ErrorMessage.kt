// Stand-in for the positioning SDK's error report of a data load.
package com.brabevel.core.management.models

data class ErrorMessage(val message: String)
