// Stand-in for the positioning SDK's server environments.
package com.brabevel.core.management.models

enum class PointrEnvironment { DEV, QA, PROD }
