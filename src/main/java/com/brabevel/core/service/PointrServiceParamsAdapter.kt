/*
 * Turns PointrServiceParams into a flat JSON object of four fields and back. write emits every
 * field under the companion's keys and stores the target activity as its class name. read collects
 * every name/value pair into a map, whatever their order, and then builds the params from that
 * map. The String extension at the end parses JSON through the gson instance held by
 * PointrServiceParams.
 */
package com.brabevel.core.service

import android.app.Activity
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

/**
 * Writes all four fields of [PointrServiceParams]; the target activity goes by its class name.
 */
class PointrServiceParamsAdapter : TypeAdapter<PointrServiceParams>() {

    override fun write(writer: JsonWriter, params: PointrServiceParams) {
        writer.beginObject()
        writer.name(TITLE).value(params.title)
        writer.name(DESCRIPTION).value(params.description)
        writer.name(SMALL_ICON_RES).value(params.smallIconRes)
        // Class.getName gives the binary name, which Class.forName in read resolves again.
        writer.name(TARGET_ACTIVITY).value(params.targetActivity.name)
        writer.endObject()
    }

    /**
     * Needed because Class.forName returns Class<*>, and the cast to Class<out Activity> cannot be
     * checked for its type argument.
     */
    @Suppress("UNCHECKED_CAST")
    override fun read(reader: JsonReader): PointrServiceParams {
        val fields = mutableMapOf<String, String>()
        reader.beginObject()
        while (reader.hasNext()) {
            // Every value is read with nextString, which also takes the number that write gives
            // smallIconRes. For a repeated name, the last value wins.
            fields[reader.nextName()] = reader.nextString()
        }
        reader.endObject()
        // getValue throws NoSuchElementException if any of the four keys is missing.
        return PointrServiceParams(
            fields.getValue(TITLE),
            fields.getValue(DESCRIPTION),
            fields.getValue(SMALL_ICON_RES).toInt(),
            Class.forName(fields.getValue(TARGET_ACTIVITY)) as Class<out Activity>
        )
    }

    private companion object {
        const val TITLE = "title"
        const val DESCRIPTION = "description"
        const val SMALL_ICON_RES = "smallIconRes"
        const val TARGET_ACTIVITY = "targetActivity"
    }
}

fun String.deserializePointrServicesParams(): PointrServiceParams =
    PointrServiceParams.gson.fromJson(this, PointrServiceParams::class.java)
